package com.calvodor.sdkbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import testkit.Host;

/** Logging in with the profile the server gives, and out again. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Test
	public void logsInWithTheProfileAndOutAgain() throws Exception {
		StandInServer server = Host.server();
		assertEquals(3, Host.login("", "alice123"));
		assertEquals(RKCloudBaseErrorCode.BASE_ACCOUNT_PW_ERROR, Host.login("alice", "wrong"));
		assertFalse(RKCloud.isSDKInitSuccess());

		// "Alice" logs in as alice: the user name the SDK reports below is the lowercase one.
		assertEquals(0, Host.login("Alice", "alice123"));
		assertTrue(RKCloud.isSDKInitSuccess());
		assertEquals(server.user("alice").uid, RKCloud.getUid());
		assertEquals("alice", RKCloud.getUserName());
		assertEquals(server.httpPort(), RKCloud.getAPIHost().getPort());
		assertEquals(3, RKCloud.getMaxNumOfCreateGroups());
		assertEquals(5, RKCloud.getMaxNumOfGroupUsers());
		assertEquals(1048576, RKCloud.getMediaMmsMaxSize());
		assertEquals(120, RKCloud.getRevokeMessageTimeout());
		assertTrue(RKCloud.isSupportHistoryMessage());

		// the login's own follow-up work (push connection, first fetch) ends before the logout
		server.queue(server.user("alice"), new JSONObject().put("type", "T"), 2);
		Host.awaitAcked(server.user("alice"));
		RKCloud.unInit();
		assertFalse(RKCloud.isSDKInitSuccess());
		// Bob's uid and name now replace alice's.
		assertEquals(0, Host.login("bob", "bob123"));
		assertEquals(server.user("bob").uid, RKCloud.getUid());
		assertEquals("bob", RKCloud.getUserName());
	}
}
