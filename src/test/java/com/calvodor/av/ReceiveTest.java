/*
 * Answers bob's call, lets bob hang up, and checks the newest log entry for his account, the call
 * id and INCOMING_CALL.
 */
package com.calvodor.av;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {
	@Test
	public void receivesAndAnswersACall() throws Exception {
		Calls calls = new Calls();
		String id = calls.bobCalls(false);
		int bobCall = calls.aliceAnswers(id);
		// bob hangs up
		calls.bobSip.jni.rk_hangup(bobCall);
		// bob's hangup ends the call with reason 3000.
		calls.ended(3000);
		RKCloudAVCallLog log = calls.av.getAllCallLogs().get(0);
		assertEquals("bob", log.number);
		assertEquals(id, log.realCallId);
		assertEquals(RKCloudAVCallLog.INCOMING_CALL, log.callType);
	}
}
