package com.calvodor.av;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testkit.Peer;

@RunWith(RobolectricTestRunner.class)
public class EndTest {
	@Test
	public void endsCalls() throws Exception {
		Calls calls = new Calls();
		// alice rejects while ringing
		String id = calls.bobCalls(false);
		// A hangup while an incoming call rings ends it with 3004 and sends bob an RJC carrying
		// the call id and that cause.
		calls.av.hangup();
		calls.ended(3004);
		JSONObject rjc = calls.bob.await("RJC");
		assertEquals(id, rjc.getString("id"));
		assertEquals(3004, rjc.getInt("cause"));

		// bob cancels before alice answers
		id = calls.bobCalls(false);
		// bob's cancel is an RMC push (ptype 2) whose text names the call id.
		calls.bob.call("pushMessage", "dest", "alice", "type", "RMC", "ptype", "2",
				"text", new JSONObject().put("type", "RMC").put("id", id).put("time", 1).toString());
		calls.ended(3008);

		// alice cancels before bob answers
		JSONObject ncr = calls.dialBob(false);
		calls.av.hangup();
		calls.ended(3008);
		// Cancelling her own unanswered dial sends bob an RMC with the NCR's id.
		assertEquals(ncr.getString("id"), calls.bob.await("RMC").getString("id"));

		// a second call while talking is rejected (3005) and reported as missed
		int bobCall = calls.bobAnswers(calls.dialBob(false));
		Peer carol = new Peer(calls.server, "carol", "carol123");
		// carol's newCall while alice talks is refused with cause 3005. It also comes back as a
		// missed-call callback and as a MISSED_CALL first log entry.
		carol.call("newCall", "dest", "alice", "id", "carol-1", "isvideo", "0", "sdp", "v=0\r\n");
		calls.await("missed:carol");
		assertEquals(3005, carol.await("RJC").getInt("cause"));
		assertEquals(RKCloudAVCallLog.MISSED_CALL, calls.av.getAllCallLogs().get(0).callType);
		calls.bobSip.jni.rk_hangup(bobCall);
		calls.ended(3000);
	}
}
