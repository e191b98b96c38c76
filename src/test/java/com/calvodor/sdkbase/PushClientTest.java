/*
 * Logs in with a ptype 2 message callback and a fatal-error callback, checks that a queued message
 * arrives over the push connection, that after the connection is dropped a message is fetched only
 * once the keep-alive alarm reconnects, and that when another login has taken the session the
 * reconnect ends in fatal error 1 and the SDK is no longer initialised.
 */
package com.calvodor.sdkbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.calvodor.sdkbase.interfaces.RKCloudFatalExceptionCallBack;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import testkit.Host;
import testkit.Peer;

/** The push client: a dropped connection reconnects on its alarm; a refused session is fatal. */
@RunWith(RobolectricTestRunner.class)
public class PushClientTest {
	@Test
	public void reconnectsAfterADropAndReportsARefusedSession() throws Exception {
		StandInServer server = Host.server();
		StandInServer.User alice = server.user("alice");
		final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		RKCloud.setMessageCallBack(2, new RKCloud.MessageCallBack() {
			@Override
			public void onMessageReceive(ArrayList<String> msgs) {
				received.addAll(msgs);
			}
		});
		final BlockingQueue<Integer> fatal = new LinkedBlockingQueue<Integer>();
		RKCloud.setOnRKCloudFatalExceptionCallBack(new RKCloudFatalExceptionCallBack() {
			@Override
			public void onRKCloudFatalException(int errorCode) {
				fatal.add(errorCode);
			}
		});
		assertEquals(0, Host.login("alice", "alice123"));
		server.queue(alice, new JSONObject().put("type", "T").put("n", 1), 2);
		// Taking the first message shows the push connection is up before it is dropped.
		Host.take(received);

		// dropped: nothing is pushed until the keep-alive alarm reconnects (and fetches)
		Host.dropPush(alice);
		server.queue(alice, new JSONObject().put("type", "T").put("n", 2), 2);
		Host.fireKeepAliveAlarm();
		// n 2 proves the message queued while disconnected is the one fetched after the reconnect.
		assertEquals(2, new JSONObject(Host.take(received)).getInt("n"));

		// the same user logged in elsewhere: the reconnect is refused
		new Peer(server, "alice", "alice123");
		Host.dropPush(alice);
		Host.fireKeepAliveAlarm();
		assertEquals(Integer.valueOf(1), Host.take(fatal));
		assertFalse(RKCloud.isSDKInitSuccess());
	}
}
