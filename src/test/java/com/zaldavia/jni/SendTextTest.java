/*
 * Registers the SDK's ZaldaViaJNI and answers a call dialled from the SipPeer bob, then checks
 * in-call texts in both directions. The SDK's audio state is watched through statistics requested
 * every 20 ms, each report reduced to one level string. Bob's texts with value 4 and 2 must each
 * come to the SDK as an event 4, and these texts must also switch the level the statistics show.
 */
package com.zaldavia.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaldavia.jni.interfaces.RKCallStatisticalCallBack;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.StatsReport;

import testkit.Host;
import testkit.SipPeer;

@RunWith(RobolectricTestRunner.class)
public class SendTextTest {
	@Test
	public void controlTextReachesThePeer() throws Exception {
		SipPeer bob = new SipPeer(Host.server(), "10002", "bob123");
		ZaldaViaJNI jni = ZaldaViaJNI.getInstance();
		SipPeer.Events events = new SipPeer.Events();
		int callNo = bob.callInto(jni, events, "10001", "alice123");
		final BlockingQueue<String> audioLevels = new LinkedBlockingQueue<String>();
		jni.getStatisticalData(true, new RKCallStatisticalCallBack() {
			@Override
			public void onStatisticalDataReciver(StatsReport[] reports) {
				// Keeps only the second value of the first report, the level string that
				// awaitLevel compares against "1" or "0".
				audioLevels.add(reports[0].values[1].value);
			}
		}, 20);

		// the SDK's text reaches bob verbatim
		jni.SendText(callNo, "{\\\"type\\\":1,\\\"value\\\":2,\\\"time\\\":1}");
		JSONObject text = bob.events.next(2);
		assertEquals(2, new JSONObject(text.getString("info")).getInt("value"));

		// bob's value 4 closes the SDK's audio and comes as event 4; a resent text is dropped
		int bobCall = text.getInt("callNo");
		String close = "{\\\"type\\\":1,\\\"value\\\":4,\\\"time\\\":2}";
		bob.jni.rk_send_text(bobCall, "10001", "", close);
		JSONObject control = events.next(4);
		assertEquals(1, control.getInt("type"));
		assertEquals(4, control.getInt("value"));
		assertEquals(callNo, control.getInt("callNo"));
		// Reports made before the close took effect still show "1", so levels are skipped until a
		// "0" comes.
		awaitLevel(audioLevels, "0");
		// The event 4 this resent text might raise has the same type as the one awaited next, so
		// had it come through, the assertion that follows would see value 4 instead of 2.
		bob.jni.rk_send_text(bobCall, "10001", "", close);
		// value 2 opens it again
		bob.jni.rk_send_text(bobCall, "10001", "", "{\\\"type\\\":1,\\\"value\\\":2,\\\"time\\\":3}");
		assertEquals(2, events.next(4).getInt("value"));
		awaitLevel(audioLevels, "1");
	}

	/**
	 * Each take waits up to 10 s on its own; the overall 10 s limit is only checked after a report
	 * with another level, so a silent queue fails inside Host.take instead.
	 */
	private static void awaitLevel(BlockingQueue<String> levels, String level) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!level.equals(Host.take(levels))) {
			assertTrue("no audio level " + level, System.currentTimeMillis() < end);
		}
	}
}
