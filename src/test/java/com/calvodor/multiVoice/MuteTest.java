/*
 * Enters a room as alice, then mutes and unmutes herself, checking each time that the member
 * callback reports her state (4 muted, 3 unmuted) and that the attendee map's mute flag follows
 * it.
 */
package com.calvodor.multiVoice;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3: muting myself comes back from the conference as my member state 4, unmuting as 3. */
@RunWith(RobolectricTestRunner.class)
public class MuteTest {
	@Test
	public void muteAndUnmuteComeBackAsMyMemberState() throws Exception {
		Meeting meeting = Meeting.login("alice", "alice123");
		meeting.enter("room3");
		RKCloudMeeting.rkCloudMeetingManager.mute(true);
		// expect, not await: the member line must be the very next callback.
		meeting.expect("member alice 4");
		assertTrue(RKCloudMeeting.rkCloudMeetingManager.getAttendeeInfos().get("alice").isMute());
		RKCloudMeeting.rkCloudMeetingManager.mute(false);
		meeting.expect("member alice 3");
		assertFalse(RKCloudMeeting.rkCloudMeetingManager.getAttendeeInfos().get("alice").isMute());
	}
}
