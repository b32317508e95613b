package cn.jpush.im.android.common;

import java.util.LinkedList;

/** Work kept in arrival order until it can be processed. */
final class TaskQueue {
	volatile int queueLength;
	private final LinkedList<Object> queue = new LinkedList<Object>();

	synchronized void enqueue(Object task) {
		queue.add(task);
		queueLength = queue.size();
	}

	synchronized boolean hasNext() {
		return !queue.isEmpty();
	}

	synchronized Object dequeue() {
		Object task = queue.poll();
		queueLength = queue.size();
		return task;
	}

	synchronized void clear() {
		queue.clear();
		queueLength = 0;
	}
}
