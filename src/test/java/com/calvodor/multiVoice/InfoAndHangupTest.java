package com.calvodor.multiVoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Signalling;
import standin.StandInServer;
import testkit.Host;

/** Jobs 6 and 7: the meeting's info and progress time while in it; hanging up ends it (4,0) and empties it all. */
@RunWith(RobolectricTestRunner.class)
public class InfoAndHangupTest {
	@Test
	public void infoDuringTheMeetingThenHangupEndsIt() throws Exception {
		StandInServer server = Host.server();
		Meeting meeting = Meeting.login("alice", "alice123");
		RKCloudMeetingManager manager = RKCloudMeeting.rkCloudMeetingManager;
		assertNull(manager.getMeetingInfo());
		assertEquals(0, manager.getMeetingProgressTime());

		meeting.enter("room6");
		manager.inviteAttendees(Collections.singletonList("bob"), "ext-6", meeting);
		meeting.expect("ok");
		RKCloudMeetingInfo info = manager.getMeetingInfo();
		assertEquals(3, info.callState);
		assertEquals("ext-6", info.extension);
		Thread.sleep(1100);
		long progress = manager.getMeetingProgressTime();
		assertTrue(progress >= 1 && progress < 60);

		manager.hangup();
		meeting.await("state 4 0");
		assertTrue(manager.getAttendeeInfos().isEmpty());
		assertNull(manager.getMeetingInfo());
		assertTrue(server.signalling.members(Signalling.ROOM_PREFIX + "room6").isEmpty());
		RKCloudMeeting.unInit();
		assertNull(RKCloudMeeting.rkCloudMeetingManager);
	}
}
