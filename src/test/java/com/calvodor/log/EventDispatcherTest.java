/*
 * Checks that EventDispatcher runs queued tasks one at a time in queue order on its own named
 * thread. Tasks queued before startDispatcher wait for it to start. A task queued from inside a
 * running task goes behind those already queued, and an exception thrown by one task does not stop
 * the tasks after it.
 */
package com.calvodor.log;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testkit.Host;

@RunWith(RobolectricTestRunner.class)
public class EventDispatcherTest {
	@Test
	public void runsTasksInOrderAndSurvivesAFailingOne() throws Exception {
		final EventDispatcher worker = new EventDispatcher();
		final BlockingQueue<String> done = new LinkedBlockingQueue<String>();
		worker.setName("test_worker");
		worker.execute(new Runnable() {
			@Override
			public void run() {
				worker.execute(() -> done.add("inner"));
				done.add("outer");
				throw new IllegalStateException("fails");
			}
		});
		worker.execute(() -> done.add("second"));
		// Both tasks are queued before the dispatcher starts.
		worker.startDispatcher();
		assertEquals("outer", Host.take(done));
		assertEquals("second", Host.take(done));
		// "inner" was queued while "outer" ran, after "second" was already waiting, so it comes
		// last even though "outer" threw.
		assertEquals("inner", Host.take(done));
		worker.execute(() -> done.add(Thread.currentThread().getName()));
		// The task runs on the dispatcher's thread, named by setName.
		assertEquals("test_worker", Host.take(done));
		worker.stopDispatcher();
	}
}
