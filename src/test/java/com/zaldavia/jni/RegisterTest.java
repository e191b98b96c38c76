package com.zaldavia.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import testkit.Host;
import testkit.SipPeer;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
	@Test
	public void registersAndUnregisters() throws Exception {
		StandInServer server = Host.server();
		String address = server.host + ":" + server.signalling.port();
		ZaldaViaJNI jni = ZaldaViaJNI.getInstance();
		SipPeer.Events events = new SipPeer.Events();
		jni.initialize(events, RuntimeEnvironment.getApplication());

		int id = jni.register("call-1", "10001", "alice123", address);
		assertTrue(id >= 0);
		JSONObject reply = events.next(0);
		assertEquals(0, reply.getInt("reply"));
		assertEquals(id, reply.getInt("id"));
		assertEquals(id, jni.getCurrentCallno());

		jni.unregister(id);
		assertEquals(-1, jni.getCurrentCallno());

		// a wrong password is refused (the reply on the same connection also tells that the
		// server has handled the unregister)
		jni.initMediaServer(null, null, null);
		id = jni.register("call-2", "10001", "wrong", address);
		reply = events.next(0);
		assertEquals(1, reply.getInt("reply"));
		assertEquals(id, reply.getInt("id"));

		// no longer reachable: a dial to it ends at once
		SipPeer bob = new SipPeer(server, "10002", "bob123");
		int callNo = bob.jni.rk_dial("10001", bob.address, "v=0\r\n", 60);
		assertEquals(callNo, bob.events.next(1).getInt("callNo"));
	}
}
