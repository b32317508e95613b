/*
 * Task.continueWith and continueWithTask call then with the finished task; an exception it throws
 * becomes the next task's error.
 */
package cn.jpush.im.android.tasks;

/** What runs once a task has completed; its value becomes the next task's result. */
public interface Continuation<T, R> {
	R then(Task<T> task) throws Exception;
}
