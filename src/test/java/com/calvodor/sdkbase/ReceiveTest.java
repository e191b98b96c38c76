package com.calvodor.sdkbase;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import testkit.Host;

/** Messages queued for the user reach the callback of their ptype and are acknowledged. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {
	@Test
	public void queuedMessagesReachTheirPtypeCallbackAndAreAcknowledged() throws Exception {
		StandInServer server = Host.server();
		StandInServer.User alice = server.user("alice");
		final BlockingQueue<ArrayList<String>> lists = new LinkedBlockingQueue<ArrayList<String>>();
		RKCloud.setMessageCallBack(2, new RKCloud.MessageCallBack() {
			@Override
			public void onMessageReceive(ArrayList<String> msgs) {
				lists.add(new ArrayList<String>(msgs));
			}
		});
		// queued while alice is away: fetched together after login, more than one fetch holds
		for (int i = 0; i < 300; i++) {
			server.queue(alice, new JSONObject().put("type", "T").put("n", i), 2);
		}
		assertEquals(0, Host.login("alice", "alice123"));
		ArrayList<String> first = Host.take(lists);
		assertEquals(256, first.size());
		assertEquals(0, new JSONObject(first.get(0)).getInt("n"));
		assertEquals(44, Host.take(lists).size());
		Host.awaitAcked(alice);

		// pushed "NMN", fetched, delivered and acknowledged
		server.queue(alice, new JSONObject().put("type", "T").put("n", 300), 2);
		assertEquals(300, new JSONObject(Host.take(lists).get(0)).getInt("n"));
		Host.awaitAcked(alice);
	}
}
