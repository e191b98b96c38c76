/*
 * Answers a call into the SDK, turns statistics on every 20 ms, checks that reports arrive and
 * repeat, then turns them off and requires the reports to stop.
 */
package com.zaldavia.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaldavia.jni.interfaces.RKCallStatisticalCallBack;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.StatsReport;

import testkit.Host;
import testkit.SipPeer;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
	@Test
	public void deliversStatisticsWhileEnabled() throws Exception {
		SipPeer bob = new SipPeer(Host.server(), "10002", "bob123");
		ZaldaViaJNI jni = ZaldaViaJNI.getInstance();
		bob.callInto(jni, new SipPeer.Events(), "10001", "alice123");
		final BlockingQueue<StatsReport[]> reports = new LinkedBlockingQueue<StatsReport[]>();
		jni.getStatisticalData(true, new RKCallStatisticalCallBack() {
			@Override
			public void onStatisticalDataReciver(StatsReport[] data) {
				reports.add(data);
			}
		}, 20);

		assertEquals("audio", Host.take(reports)[0].values[0].value);
		// A second report shows that delivery repeats and is not a single report.
		Host.take(reports);

		jni.getStatisticalData(false, null, 0);
		// reports already under way may still come, then none for 300 ms
		long end = System.currentTimeMillis() + 10000;
		// Each non-null poll drains one late report; the loop ends once 300 ms pass with nothing,
		// and fails if reports keep coming past 10 s.
		while (reports.poll(300, TimeUnit.MILLISECONDS) != null) {
			assertTrue("reports go on", System.currentTimeMillis() < end);
		}
	}
}
