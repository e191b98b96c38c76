package com.zaldavia.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaldavia.jni.call.CallManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.EglBase;

import testkit.Host;
import testkit.SipPeer;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
	@Test
	public void callsBetweenTwoRegistrations() throws Exception {
		SipPeer bob = new SipPeer(Host.server(), "10002", "bob123");
		ZaldaViaJNI jni = ZaldaViaJNI.getInstance();
		SipPeer.Events events = new SipPeer.Events();

		// bob dials in; the SDK answers (activity 4 on both sides) and hangs up
		int callNo = bob.callInto(jni, events, "10001", "alice123");
		jni.hangup(callNo);
		assertEquals(0, bob.events.next(1).getInt("state"));
		assertEquals(0, events.next(1).getInt("activity"));
		assertEquals(-1, jni.getCurrentCallno());

		// the SDK dials bob with its offer and the call id; bob answers, then hangs up
		EglBase firstCall = ((CallManager) jni).getState().eglBase;
		jni.initMediaServer(null, null, null);
		// initMediaServer for the second call must release the EGL context the first call used.
		assertTrue(firstCall.released); // the last call's EGL context is not left behind
		jni.register("call-2", "10001", "alice123", bob.address);
		assertEquals(0, events.next(0).getInt("reply"));
		jni.createOffer(true);
		String offer = events.nextText(100);
		assertTrue(offer.startsWith("v=0\r\n") && offer.contains("m=video") && offer.contains("\r\na=candidate:"));
		// The signal is the offer plus an i= line holding the call id and uid as JSON with escaped
		// quotes; bob receives it with the escapes removed.
		String signal = offer + "i={\\\"cid\\\":\\\"call-2\\\",\\\"uid\\\":\\\"10001\\\"}\r\n";
		callNo = jni.dail("10002", bob.address, "10001:alice123", "call-2", "", signal);
		JSONObject ring = bob.events.next(1);
		assertEquals(2, ring.getInt("state"));
		assertEquals(signal.replace("\\\"", "\""), ring.getString("info"));
		bob.jni.rk_answer(ring.getInt("callNo"), "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n");
		JSONObject answered = events.next(1);
		assertEquals(4, answered.getInt("activity"));
		assertEquals(callNo, answered.getInt("callNo"));
		bob.jni.rk_hangup(ring.getInt("callNo"));
		assertEquals(0, events.next(1).getInt("activity"));
		assertEquals(-1, jni.getCurrentCallno());
	}
}
