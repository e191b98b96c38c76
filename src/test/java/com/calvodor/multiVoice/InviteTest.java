package com.calvodor.multiVoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import testkit.Host;
import testkit.Peer;

/**
 * Jobs 4 and 5: inviting (its rules, the INV message the invitee gets) and joining from an
 * invitation, which ends (4,3): the meeting id is hidden (its key stays blank).
 */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {
	@Test
	public void inviteReachesTheInviteeAndJoiningFromItEndsInParamError() throws Exception {
		StandInServer server = Host.server();
		Peer bob = new Peer(server, "bob", "bob123");
		Meeting meeting = Meeting.login("alice", "alice123");
		RKCloudMeetingManager manager = RKCloudMeeting.rkCloudMeetingManager;
		manager.inviteAttendees(Collections.singletonList("bob"), "ext-4", meeting);
		meeting.expect("failed 4001");

		meeting.enter("room4");
		manager.inviteAttendees(Collections.singletonList("Alice"), "ext-4", meeting);
		meeting.expect("failed 3");
		manager.inviteAttendees(Arrays.asList("bob", " "), "ext-4", meeting);
		meeting.expect("failed 3");
		manager.inviteAttendees(Collections.singletonList("nobody"), "ext-4", meeting);
		meeting.expect("failed 1");
		manager.inviteAttendees(Collections.singletonList(" Bob"), "ext-4", meeting);
		meeting.expect("ok");
		JSONObject inv = bob.await("INV");
		assertEquals("ext-4", inv.getString("extension"));
		assertEquals("alice", inv.getString("srcname"));
		assertFalse(inv.has("meetingid"));

		// bob invites alice with the same text: her invite callback gets it
		for (String field : new String[] { "sl", "ptype", "src", "srcname" }) {
			inv.remove(field);
		}
		bob.call("pushMessage", "dest", "alice", "type", "INV", "ptype", "3", "text", inv.toString());
		meeting.expect("invited ext-4 null");
		manager.joinMeeting(meeting.invitations.get(0), meeting);
		meeting.expect("state 4 3");
		manager.joinMeeting(null, meeting);
		meeting.expect("state 4 3");
	}
}
