package com.calvodor.sdkbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.calvodor.sdkbase.interfaces.RKCloudFatalExceptionCallBack;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import testkit.Host;
import testkit.Peer;

/** Account faults end the login: a replaced session (1) and a banned account (2). */
@RunWith(RobolectricTestRunner.class)
public class AccountFaultTest {
	@Test
	public void replacedSessionAndBannedAccountAreFatal() throws Exception {
		StandInServer server = Host.server();
		final BlockingQueue<Integer> fatal = new LinkedBlockingQueue<Integer>();
		RKCloud.setOnRKCloudFatalExceptionCallBack(new RKCloudFatalExceptionCallBack() {
			@Override
			public void onRKCloudFatalException(int errorCode) {
				fatal.add(errorCode);
			}
		});
		assertEquals(0, Host.login("alice", "alice123"));
		new Peer(server, "alice", "alice123");
		// the push makes the SDK fetch with its old session
		server.queue(server.user("alice"), new JSONObject().put("type", "T"), 2);
		assertEquals(Integer.valueOf(1), Host.take(fatal));
		assertFalse(RKCloud.isSDKInitSuccess());

		assertEquals(0, Host.login("alice", "alice123"));
		// the login goes on after onSuccess (a fatal error before its end is not reported): let a
		// message round trip end first
		server.queue(server.user("alice"), new JSONObject().put("type", "T"), 2);
		Host.awaitAcked(server.user("alice"));
		server.ban("alice");
		server.queue(server.user("alice"), new JSONObject().put("type", "T"), 2);
		assertEquals(Integer.valueOf(2), Host.take(fatal));
		assertFalse(RKCloud.isSDKInitSuccess());
	}
}
