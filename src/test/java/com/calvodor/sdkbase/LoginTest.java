package com.calvodor.sdkbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testkit.Host;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Test
	public void logsIn() throws Exception {
		assertEquals(0, Host.login("alice", "alice123"));
		assertTrue(RKCloud.isSDKInitSuccess());
		assertEquals("10001", RKCloud.getUid());
	}
}
