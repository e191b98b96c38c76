package com.calvodor.sdkbase;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import testkit.Host;
import testkit.Peer;

/** A second start of the app: init with the session stored by the first one. */
@RunWith(RobolectricTestRunner.class)
public class OfflineLoginTest {
	@Test
	public void logsInOfflineWithTheStoredSessionThenRefreshes() throws Exception {
		StandInServer server = Host.server();
		Peer earlierRun = new Peer(server, "alice", "alice123");
		store(server, earlierRun);

		assertEquals(0, Host.login("alice", "alice123"));
		assertEquals(earlierRun.uid, RKCloud.getUid());
		assertEquals(earlierRun.session, server.user("alice").session);
		long end = System.currentTimeMillis() + 10000;
		while (RKCloud.getMaxNumOfCreateGroups() != 3 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(3, RKCloud.getMaxNumOfCreateGroups());

		// the next start logs in with another account: bob's own login, not alice's stored session
		server.queue(server.user("alice"), new JSONObject().put("type", "T"), 2);
		Host.awaitAcked(server.user("alice"));
		RKCloud.unInit();
		store(server, earlierRun);
		assertEquals(0, Host.login("bob", "bob123"));
		assertEquals(server.user("bob").uid, RKCloud.getUid());
	}

	/** What the first run of the app left in the SDK's storage (limits differ from the server's). */
	private static void store(StandInServer server, Peer earlierRun) {
		RuntimeEnvironment.getApplication().getSharedPreferences("rkcloud_sdk_storage", Context.MODE_PRIVATE).edit()
				.putString("key_user_session", earlierRun.session).putString("key_user_name", "alice")
				.putString("key_user_pwd", "alice123").putString("key_user_uid", earlierRun.uid)
				.putString("key_api_host", server.host + ":" + server.httpPort())
				.putString("key_user_lps", server.host + ":" + server.pushPort()).putInt("key_user_group_max", 7)
				.commit();
	}
}
