package com.calvodor.av;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testkit.Host;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	@Test
	public void keepsSupportedRingtones() throws Exception {
		assertEquals(0, Host.login("alice", "alice123"));
		RKCloudAV.init(null);
		RKCloudAVManager av = RKCloudAVManager.getInstance();
		assertTrue(av.setOutCallRing("/sdcard/out.mp3"));
		assertEquals("/sdcard/out.mp3", av.getOutCallRing());
		assertTrue(av.setInCallRing("/sdcard/in.Ogg"));
		assertFalse(av.setInCallRing("/sdcard/in.txt"));
		assertFalse(av.setOutCallRing("ring"));
		assertEquals("/sdcard/in.Ogg", av.getInCallRing());
		assertEquals("/sdcard/out.mp3", av.getOutCallRing());
	}
}
