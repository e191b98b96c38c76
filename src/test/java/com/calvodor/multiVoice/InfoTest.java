/*
 * Checks what the meeting manager reports across a call: no info and a progress time of 0 while
 * idle, still 0 while the dial is only at state 1, then, once in the meeting and synced, info
 * holding state 3 and the extension of the last successful invitation, plus a progress time in
 * seconds.
 */
package com.calvodor.multiVoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6: the meeting's info (state, extension) and progress time while in it; none when idle, no time while dialing. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {
	@Test
	public void infoAndProgressDuringTheMeetingNoneWhenIdle() throws Exception {
		Meeting meeting = Meeting.login("alice", "alice123");
		RKCloudMeetingManager manager = RKCloudMeeting.rkCloudMeetingManager;
		assertNull(manager.getMeetingInfo());
		assertEquals(0, manager.getMeetingProgressTime());

		manager.dial("room6", meeting);
		meeting.expect("state 1 4000");
		assertEquals(0, manager.getMeetingProgressTime()); // not in the meeting yet
		meeting.await("state 3 4000");
		meeting.await("sync");
		manager.inviteAttendees(Collections.singletonList("bob"), "ext-6", meeting);
		meeting.expect("ok");
		RKCloudMeetingInfo info = manager.getMeetingInfo();
		assertEquals(3, info.callState);
		assertEquals("ext-6", info.extension);
		// After 1.1 s the count must be at least 1 yet under 60, which a count in milliseconds
		// (about 1100) would fail.
		Thread.sleep(1100);
		long progress = manager.getMeetingProgressTime();
		assertTrue(progress >= 1 && progress < 60);
	}
}
