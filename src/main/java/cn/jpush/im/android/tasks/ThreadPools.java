/*
 * Offers one factory, whose pool runs at most three tasks at a time and queues any others until a
 * thread is free.
 */
package cn.jpush.im.android.tasks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Thread pools for the library's network work. */
public final class ThreadPools {
	private ThreadPools() {
	}

	/** A pool of three threads: downloads run side by side, the rest wait their turn. */
	public static ExecutorService create() {
		return Executors.newFixedThreadPool(3);
	}
}
