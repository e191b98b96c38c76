package com.calvodor.sdkbase;

import static org.junit.Assert.assertEquals;

import com.calvodor.sdkbase.interfaces.RKCloudReceivedUserDefinedMsgCallBack;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import testkit.Host;
import testkit.Peer;

/** User-defined messages from the app's back end: one, and several in one fetch. */
@RunWith(RobolectricTestRunner.class)
public class UserDefinedMsgTest {
	@Test
	public void oneMessageComesAsFieldsSeveralAsJson() throws Exception {
		StandInServer server = Host.server();
		final BlockingQueue<String> got = new LinkedBlockingQueue<String>();
		RKCloud.setOnRKCloudReceivedUserDefinedMsgCallBack(new RKCloudReceivedUserDefinedMsgCallBack() {
			@Override
			public void onReceivedUserDefinedMsg(String sender, String content, long time) {
				// The time is recorded only as whether it is positive, so a line reads like
				// "shop:three:true".
				got.add(sender + ":" + content + ":" + (time > 0));
			}

			@Override
			public void onReceivedUserDefinedMsgs(String json) {
				got.add(json);
			}
		});
		String key = server.config.getProperty("appkey");
		// Both are posted before login so that the login's first fetch finds them together.
		Peer.post(server, "pushUserMsg", "key", key, "from", "shop", "to", "alice", "content", "one");
		Peer.post(server, "pushUserMsg", "key", key, "from", "shop", "to", "alice", "content", "two");
		assertEquals(0, Host.login("alice", "alice123"));
		JSONArray both = new JSONArray(Host.take(got));
		assertEquals(2, both.length());
		assertEquals("shop", both.getJSONObject(0).getString("sender"));
		assertEquals("two", both.getJSONObject(1).getString("content"));
		// Waiting for the acknowledgement lets the first fetch finish, so the third message comes
		// in a fetch of its own.
		Host.awaitAcked(server.user("alice"));

		Peer.post(server, "pushUserMsg", "key", key, "from", "shop", "to", "alice", "content", "three");
		assertEquals("shop:three:true", Host.take(got));
	}
}
