package com.calvodor.multiVoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Signalling;
import standin.StandInServer;
import testkit.Host;
import testkit.SipPeer;

/** Job 7: hanging up ends the meeting (4,0), empties the member list, the others hear I left; then unInit. */
@RunWith(RobolectricTestRunner.class)
public class HangupTest {
	@Test
	public void hangupEndsTheMeetingAndEmptiesTheList() throws Exception {
		StandInServer server = Host.server();
		SipPeer bob = new SipPeer(server, server.user("bob").uid, "bob123");
		MembersTest.join(bob, "room7");
		Meeting meeting = Meeting.login("alice", "alice123");
		meeting.enter("room7");
		RKCloudMeetingManager manager = RKCloudMeeting.rkCloudMeetingManager;
		assertEquals(2, manager.getAttendeeInfos().size());

		manager.hangup();
		meeting.await("state 4 0");
		assertTrue(manager.getAttendeeInfos().isEmpty());
		// the state is posted before the SDK's thread returns to idle
		Host.until("meeting info still there after 10 s", () -> manager.getMeetingInfo() == null);
		assertEquals("bob", server.signalling.members(Signalling.ROOM_PREFIX + "room7").get(0).name);
		bob.events.nextText(4); // alice's join
		assertEquals("CNF MEMBER " + server.user("alice").uid + " 0 alice 2", bob.events.next(4).getString("info"));
		RKCloudMeeting.unInit();
		assertNull(RKCloudMeeting.rkCloudMeetingManager);
	}
}
