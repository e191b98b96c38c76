package com.calvodor.av;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calvodor.av.interfaces.RKCloudAVNewCallCallBack;
import com.calvodor.av.interfaces.RKCloudAVStateCallBack;
import com.calvodor.sdkbase.RKCloud;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import standin.StandInServer;
import testkit.Host;
import testkit.Peer;
import testkit.SipPeer;

/** The SDK logged in as alice with RKCloudAV, and bob played through the stand-in (HTTP and signalling). */
final class Calls implements RKCloudAVStateCallBack, RKCloudAVNewCallCallBack {
	final StandInServer server;
	final Peer bob;
	final SipPeer bobSip;
	final RKCloudAVManager av;
	/** States as "state,reason"; new and missed calls as "new:peer,video" and "missed:peer". */
	final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

	Calls() throws Exception {
		assertEquals(0, Host.login("alice", "alice123"));
		server = Host.server;
		RKCloudAV.init(this);
		RKCloudAV.setRKCloudAVStateCallBack(this);
		av = RKCloudAVManager.getInstance();
		bob = new Peer(server, "bob", "bob123");
		bobSip = new SipPeer(server, bob.uid, "bob123");
	}

	@Override
	public void onStateCallBack(int state, int reason) {
		events.add(state + "," + reason);
	}

	@Override
	public void onNewCall(String peer, boolean video) {
		events.add("new:" + peer + "," + video);
	}

	@Override
	public void onMissedCall(String peer, boolean video, long time) {
		events.add("missed:" + peer);
	}

	/** Idles the main looper until the event comes (ten seconds at most); earlier events are dropped. */
	void await(String event) throws InterruptedException {
		await(event, 10);
	}

	void await(String event, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		List<String> seen = new ArrayList<String>();
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			String next = events.poll(20, TimeUnit.MILLISECONDS);
			if (event.equals(next)) {
				return;
			}
			if (next != null) {
				seen.add(next);
			}
		}
		throw new AssertionError("no " + event + "; saw " + seen);
	}

	/** Awaits the end of a call (state 5 with the reason) and the state machine back in idle. */
	void ended(int reason) throws InterruptedException {
		await("5," + reason, 60);
		long end = System.currentTimeMillis() + 10000;
		while (av.getAVCallInfo() != null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
	}

	/** alice dials bob; returns bob's NCR once alice reports ringback (2). */
	JSONObject dialBob(boolean video) throws Exception {
		av.dial("bob", video, this);
		await("1,3000");
		await("2,3000");
		return bob.await("NCR");
	}

	/** bob answers as the AV callee does: he dials alice with his SDP and the call id; alice answers. */
	int bobAnswers(JSONObject ncr) throws Exception {
		String signal = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\ni={\\\"cid\\\":\\\"" + ncr.getString("id")
				+ "\\\",\\\"uid\\\":\\\"" + bob.uid + "\\\"}\r\n";
		int callNo = bobSip.jni.rk_dial(ncr.getString("src"), bobSip.address, signal, 60);
		assertEquals(4, bobSip.events.next(1).getInt("state"));
		await("4,3000");
		return callNo;
	}

	/** bob calls alice (newCall.do with his offer); returns the call id once alice rings (3). */
	String bobCalls(boolean video) throws Exception {
		String id = bobDials(video);
		await("new:bob," + video);
		await("3,3000");
		// ringing starts once the answer SDP is gathered
		Host.until("not ringing", () -> av.getAVCallInfo() != null && av.getAVCallInfo().callState == 3);
		return id;
	}

	/** bob's newCall.do with his offer; returns the call id at once. */
	String bobDials(boolean video) throws Exception {
		String id = "call-" + System.nanoTime();
		String sdp = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n" + (video ? "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n" : "");
		JSONObject rs = bob.call("getRs", "dest", "alice");
		assertEquals(0, bob.call("newCall", "dest", "alice", "id", id, "isvideo", video ? "1" : "0", "sdp", sdp,
				"rs", rs.getString("rs"), "tcp", rs.getString("tcp"), "ice", rs.getString("ice"),
				"authnm", rs.getString("authnm"), "authpwd", rs.getString("authpwd")).getInt("errcode"));
		return id;
	}

	/** alice answers bob's call: she dials bob with her answer and the call id; bob answers. */
	int aliceAnswers(String id) throws Exception {
		av.answer();
		JSONObject ring = bobSip.events.next(1);
		assertEquals(2, ring.getInt("state"));
		String info = ring.getString("info");
		assertEquals(true, info.startsWith("v=0") && info.contains("\"cid\":\"" + id + "\""));
		bobSip.jni.rk_answer(ring.getInt("callNo"), " ");
		await("4,3000");
		return ring.getInt("callNo");
	}

	String uid() {
		return RKCloud.getUid();
	}
}
