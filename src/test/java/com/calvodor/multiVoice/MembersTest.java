package com.calvodor.multiVoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Signalling;
import standin.StandInServer;
import testkit.Host;
import testkit.SipPeer;

/** Job 2: the member list: filled by the sync from getMeetingInfo.do, then kept by the CNF events and the next sync. */
@RunWith(RobolectricTestRunner.class)
public class MembersTest {
	/** Another member: registers and dials the room directly at the stand-in; returns its call number. */
	static int join(SipPeer peer, String room) throws Exception {
		int callNo = peer.jni.rk_dial(Signalling.ROOM_PREFIX + room, peer.address, "v=0\r\n", 60);
		assertEquals(4, peer.events.next(1).getInt("state"));
		assertTrue(peer.events.next(4).getString("info").endsWith(" 1"));
		return callNo;
	}

	@Test
	public void syncFillsTheListAndJoinMuteLeaveKeepIt() throws Exception {
		StandInServer server = Host.server();
		String bobUid = server.user("bob").uid;
		SipPeer bob = new SipPeer(server, bobUid, "bob123");
		int bobCall = join(bob, "room2");
		bob.jni.rk_send_text(bobCall, "", "", "CNF MUTE " + bobUid);
		assertEquals("CNF MEMBER " + bobUid + " 0 bob 4", bob.events.next(4).getString("info"));

		Meeting meeting = Meeting.login("alice", "alice123");
		meeting.enter("room2");
		Map<String, RKCloudMeetingUserBean> members = RKCloudMeeting.rkCloudMeetingManager.getAttendeeInfos();
		assertEquals(2, members.size());
		assertTrue(members.get("bob").isMute());
		assertFalse(members.get("alice").isMute());

		SipPeer carol = new SipPeer(server, server.user("carol").uid, "carol123");
		int carolCall = join(carol, "room2");
		meeting.expect("member carol 1");
		assertFalse(RKCloudMeeting.rkCloudMeetingManager.getAttendeeInfos().get("carol").isMute());
		carol.jni.rk_send_text(carolCall, "", "", "CNF MUTE " + server.user("carol").uid);
		meeting.expect("member carol 4");
		assertTrue(RKCloudMeeting.rkCloudMeetingManager.getAttendeeInfos().get("carol").isMute());
		carol.jni.rk_hangup(carolCall);
		meeting.expect("member carol 2");
		assertEquals(members.keySet(), RKCloudMeeting.rkCloudMeetingManager.getAttendeeInfos().keySet());

		// the next sync, five minutes on, stores the server's member states also for members already stored
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		meeting.await("sync");
		assertEquals(3, storedState("alice"));
		assertEquals(4, storedState("bob"));
	}

	/** The member state that the SDK's member table holds for the account (its role column). */
	private static int storedState(String account) {
		String path = RuntimeEnvironment.getApplication().getDatabasePath("rkcloud_mutlimeeting_users").getPath();
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
				Cursor row = db.rawQuery("SELECT role FROM mutlimeeting_users WHERE account=?", new String[] {account})) {
			assertTrue(row.moveToFirst());
			return row.getInt(0);
		}
	}
}
