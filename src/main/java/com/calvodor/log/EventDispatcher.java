package com.calvodor.log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The SDK's own worker thread: tasks given to execute run one after another, in the order given,
 * on this one thread. A task posted from inside a task runs after it; a task that throws is logged
 * and the thread goes on with the next one.
 */
public final class EventDispatcher extends Thread {
	private static final String TAG = "EventDispatcher";

	private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<Runnable>();
	private volatile boolean running = false;

	public EventDispatcher() {
		setDaemon(true);
	}

	/**
	 * Starts the thread; tasks executed before this wait until then.
	 */
	public void startDispatcher() {
		running = true;
		start();
	}

	/**
	 * Ends the thread after the task now running; tasks still queued are dropped.
	 */
	public void stopDispatcher() {
		running = false;
		tasks.clear();
		interrupt();
	}

	public void execute(Runnable task) {
		if (task != null) {
			tasks.add(task);
		}
	}

	@Override
	public void run() {
		while (running) {
			Runnable task;
			try {
				task = tasks.take();
			} catch (InterruptedException e) {
				return;
			}
			try {
				task.run();
			} catch (Throwable e) {
				CloudLogger.error(TAG, "task failed on " + getName() + ": " + e);
			}
		}
	}
}
