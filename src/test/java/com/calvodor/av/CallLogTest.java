/*
 * Checks that RKCloudAV keeps one log per call and deletes logs by id, by account and all at once.
 * Four calls to offline callees build the history. The newest log comes first, account matching
 * ignores case, and ids restart from 1 once the table is emptied.
 */
package com.calvodor.av;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallLogTest {
	@Test
	public void keepsAndDeletesCallLogs() throws Exception {
		Calls calls = new Calls();
		for (String callee : new String[] { "carol", "dave", "carol", "dave" }) {
			offlineCall(calls, callee);
		}
		List<RKCloudAVCallLog> logs = calls.av.getAllCallLogs();
		assertEquals(4, logs.size());
		// Newest first: the fourth call went to dave.
		assertEquals("dave", logs.get(0).number);

		assertTrue(calls.av.delCallLogById(logs.get(0).calllogId));
		assertEquals(3, calls.av.getAllCallLogs().size());
		// Deleting by "CAROL" removes both carol logs, leaving 3 - 2 = 1.
		assertTrue(calls.av.delCallLogByAccount("CAROL"));
		logs = calls.av.getAllCallLogs();
		assertEquals(1, logs.size());
		assertEquals("dave", logs.get(0).number);

		assertTrue(calls.av.delAllCallLog());
		assertEquals(0, calls.av.getAllCallLogs().size());
		// the ids start again
		offlineCall(calls, "carol");
		assertEquals(1, calls.av.getAllCallLogs().get(0).calllogId);
	}

	private static void offlineCall(Calls calls, String callee) throws Exception {
		calls.av.dial(callee, false, calls);
		// 3003 is the end reason the offline-callee dials in DialTest also wait for.
		calls.ended(3003);
	}
}
