package com.calvodor.multiVoice;

import static org.junit.Assert.assertEquals;

import com.zaldavia.jni.ZaldaViaJNI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import testkit.Host;
import testkit.SipPeer;

/** Job 1: dialling a meeting: its parameter and busy rules (a call: 8, a meeting: 9), a hangup before the room is known (4, 0), then states 1, 2, 3. */
@RunWith(RobolectricTestRunner.class)
public class DialTest {
	@Test
	public void badRoomAndBusyEndAtOnceThenDialReachesTheMeeting() throws Exception {
		StandInServer server = Host.server();
		Meeting meeting = Meeting.login("alice", "alice123");
		RKCloudMeetingManager manager = RKCloudMeeting.rkCloudMeetingManager;
		manager.dial("", meeting);
		meeting.expect("state 4 3");
		manager.dial("r123456789r123456789r123456789r123456789r123456789x", meeting);
		meeting.expect("state 4 3");

		// an AV call on the native layer: the meeting cannot start
		SipPeer bob = new SipPeer(server, server.user("bob").uid, "bob123");
		SipPeer.Events avEvents = new SipPeer.Events();
		int callNo = bob.callInto(ZaldaViaJNI.getInstance(), avEvents, server.user("alice").uid, "alice123");
		manager.dial("room1", meeting);
		meeting.expect("state 4 8");
		ZaldaViaJNI.getInstance().hangup(callNo);
		assertEquals(0, avEvents.next(1).getInt("activity"));

		// hung up while the room request is pending (the native layer still reports to the AV call's listener)
		manager.dial("room1", meeting);
		meeting.expect("state 1 4000");
		manager.hangup();
		meeting.expect("state 4 0");
		Host.until("meeting info still there after 10 s", () -> manager.getMeetingInfo() == null);

		manager.dial("room1", meeting);
		meeting.expect("state 1 4000");
		meeting.expect("state 2 0");
		meeting.expect("state 3 4000");
		meeting.expect("member alice 1");
		manager.dial("room1", meeting);
		meeting.expect("state 4 9");
		assertEquals(1, server.signalling.members(standin.Signalling.ROOM_PREFIX + "room1").size());
	}
}
