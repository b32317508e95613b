/*
 * Represents a value produced once, with completion guarded by the task's own monitor. complete is
 * called by forResult at once, by call on the given executor, or by a parent task for a
 * continuation's next task. It wakes waitForCompletion and runs the queued continuations.
 * continueWith and continueWithTask each return a new task that completes from the continuation's
 * value or its thrown exception; for continueWithTask, the new task takes the outcome of the inner
 * task.
 */
package cn.jpush.im.android.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The result of some work that completes now or later, with a value or an error. Continuations run
 * on the thread that completes the task, or at once when it has already completed.
 */
public class Task<T> {
	public static final ExecutorService BACKGROUND_EXECUTOR = Executors.newCachedThreadPool();
	public static final Executor UI_EXECUTOR = new Executor() {
		@Override
		public void execute(Runnable command) {
			// A new Handler on the main looper is made for each command, so every command runs on
			// the main thread.
			new Handler(Looper.getMainLooper()).post(command);
		}
	};

	private boolean completed;
	private T result;
	private Exception error;
	/**
	 * complete sets this to null; after that, whenCompleted no longer queues a continuation and
	 * runs it directly.
	 */
	private List<Runnable> continuations = new ArrayList<Runnable>();

	public static <T> Task<T> forResult(T value) {
		Task<T> task = new Task<T>();
		task.complete(value, null);
		return task;
	}

	public static <T> Task<T> call(final Callable<T> callable, Executor executor) {
		final Task<T> task = new Task<T>();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					task.complete(callable.call(), null);
				} catch (Exception e) {
					// An exception from the callable completes the task with a null result and
					// that error instead of escaping into the executor.
					task.complete(null, e);
				}
			}
		});
		return task;
	}

	public static <T> Task<T> runAsync(Callable<T> callable) {
		return call(callable, BACKGROUND_EXECUTOR);
	}

	public synchronized boolean isCompleted() {
		return completed;
	}

	public synchronized T getResult() {
		return result;
	}

	public synchronized Exception getError() {
		return error;
	}

	public synchronized void waitForCompletion() throws InterruptedException {
		// The loop guards against spurious wakeups; the notifyAll in complete ends it.
		while (!completed) {
			wait();
		}
	}

	public <R> Task<R> continueWith(final Continuation<T, R> continuation) {
		final Task<R> next = new Task<R>();
		whenCompleted(new Runnable() {
			@Override
			public void run() {
				try {
					next.complete(continuation.then(Task.this), null);
				} catch (Exception e) {
					next.complete(null, e);
				}
			}
		});
		return next;
	}

	public <R> Task<R> continueWithTask(final Continuation<T, Task<R>> continuation) {
		final Task<R> next = new Task<R>();
		whenCompleted(new Runnable() {
			@Override
			public void run() {
				try {
					final Task<R> inner = continuation.then(Task.this);
					// A null inner task completes next at once, with a null result and no error.
					if (inner == null) {
						next.complete(null, null);
						return;
					}
					inner.whenCompleted(new Runnable() {
						@Override
						public void run() {
							next.complete(inner.getResult(), inner.getError());
						}
					});
				} catch (Exception e) {
					next.complete(null, e);
				}
			}
		});
		return next;
	}

	private void whenCompleted(Runnable continuation) {
		synchronized (this) {
			if (!completed) {
				continuations.add(continuation);
				return;
			}
		}
		// Runs outside the lock, so the continuation doesn't hold this task's monitor while it
		// works.
		continuation.run();
	}

	private void complete(T value, Exception e) {
		List<Runnable> pending;
		synchronized (this) {
			result = value;
			error = e;
			completed = true;
			notifyAll();
			pending = continuations;
			continuations = null;
		}
		// Continuations run after the lock is released, in the order they were added, on the
		// thread that called complete.
		for (Runnable continuation : pending) {
			continuation.run();
		}
	}
}
