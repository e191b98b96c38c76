/*
 * Drives outgoing calls end to end against the test server: first an answered audio call to bob
 * and its outgoing log, then dials that end before connecting. Each step waits on state events the
 * SDK reports through Calls, so the order of the awaits follows the call's state sequence.
 */
package com.calvodor.av;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialTest {
	@Test
	public void placesAnAudioCall() throws Exception {
		Calls calls = new Calls();
		JSONObject ncr = calls.dialBob(false);
		assertEquals(calls.uid(), ncr.getString("src"));
		assertEquals("alice", ncr.getString("srcname"));
		assertEquals(0, ncr.getInt("isvideo"));
		// The offer must already carry ICE candidates, so gathering finished before the NCR was
		// sent.
		assertEquals(true, ncr.getString("sdp").startsWith("v=0") && ncr.getString("sdp").contains("a=candidate:"));
		calls.bobAnswers(ncr);
		calls.av.hangup();
		// Bob's signalling reports state 0 (free) once alice hangs up, before alice's own end
		// event is awaited.
		assertEquals(0, calls.bobSip.events.next(1).getInt("state"));
		calls.ended(3000);
		List<RKCloudAVCallLog> logs = calls.av.getAllCallLogs();
		assertEquals(1, logs.size());
		assertEquals("bob", logs.get(0).number);
		assertEquals(RKCloudAVCallLog.OUTGOING_CALL, logs.get(0).callType);

		// myself, then an offline callee
		calls.av.dial("ALICE", false, calls);
		// Dialing one's own account, even in another case, ends with reason 3001.
		calls.await("5,3001");
		calls.av.dial("carol", false, calls);
		calls.await("1,3000");
		calls.ended(3003);

		// a server without an ICE host (getRs.do lacks "ice") ends the dial with 3009
		calls.server.config.setProperty("ice", "");
		calls.av.dial("bob", false, calls);
		calls.await("1,3000");
		calls.await("5,3009");
		// Drops the override, so the server config is back as it was before the empty "ice" was
		// set.
		calls.server.config.remove("ice");
	}
}
