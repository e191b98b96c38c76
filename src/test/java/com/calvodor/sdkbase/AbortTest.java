package com.calvodor.sdkbase;

import static org.junit.Assert.assertNotEquals;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import testkit.Host;

/** RKCloud.abortHttpRequest aborts a request in flight. */
@RunWith(RobolectricTestRunner.class)
public class AbortTest {
	@Test
	public void abortedRequestDoesNotReportSuccess() throws Exception {
		StandInServer server = Host.server();
		// arrived tells the test the server holds the request; release lets the handler return
		// after the check, its 20 s cap stopping a never-released handler from blocking forever.
		final CountDownLatch arrived = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		// an endpoint that answers only when released: the request stays in flight
		server.register("slow", (call, reply) -> {
			arrived.countDown();
			release.await(20, TimeUnit.SECONDS);
		});
		Host.login("alice", "alice123");
		final BlockingQueue<Integer> codes = new LinkedBlockingQueue<Integer>();
		Request request = new Request(99, RKCloud.getAPIHost(), "/3.0/slow.do");
		request.requesterId = "slow-request";
		request.mHttpCallback = new HttpCallback() {
			@Override
			public void onThreadResponse(Result result) {
				codes.add(result.getResultCode());
			}

			@Override
			public void onThreadProgress(Progress progress) {
			}
		};
		RKCloud.chatRequest(request);
		// Aborting only once the request has reached the server makes sure it is in flight rather
		// than still queued.
		arrived.await(10, TimeUnit.SECONDS);
		new RKCloud().abortHttpRequest("slow-request");
		assertNotEquals(0, (int) Host.take(codes));
		release.countDown();
	}
}
