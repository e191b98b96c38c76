package com.calvodor.av;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The 45 s no-answer timers run on the state machine's own scheduler (real time): this test waits them out. */
@RunWith(RobolectricTestRunner.class)
public class NoAnswerTest {
	@Test
	public void endsUnansweredCallsAfter45Seconds() throws Exception {
		Calls calls = new Calls();
		JSONObject ncr = calls.dialBob(false);
		calls.ended(3007);
		assertEquals(ncr.getString("id"), calls.bob.await("RMC").getString("id"));

		String id = calls.bobCalls(false);
		calls.ended(3006);
		JSONObject rjc = calls.bob.await("RJC");
		assertEquals(id, rjc.getString("id"));
		assertEquals(3006, rjc.getInt("cause"));
	}
}
