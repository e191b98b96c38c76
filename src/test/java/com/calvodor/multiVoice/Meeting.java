package com.calvodor.multiVoice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calvodor.multiVoice.interfaces.RKCloudMeetingInviteCallBack;
import com.calvodor.multiVoice.interfaces.RKCloudMeetingRequestCallBack;
import com.calvodor.multiVoice.interfaces.RKCloudMeetingStateCallBack;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import testkit.Host;

/** The app's side of a meeting test: logs in, inits meetings and records every callback as a line. */
final class Meeting implements RKCloudMeetingStateCallBack, RKCloudMeetingInviteCallBack, RKCloudMeetingRequestCallBack {
	final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	final List<RKCloudMeetingInvitedInfoBean> invitations = new ArrayList<RKCloudMeetingInvitedInfoBean>();

	/** Logs in as the user and inits meetings with this recorder as the invite callback. */
	static Meeting login(String user, String password) throws Exception {
		assertEquals(0, Host.login(user, password));
		Meeting meeting = new Meeting();
		RKCloudMeeting.init(meeting);
		return meeting;
	}

	/** Dials the room and waits until in the meeting and the member list is synced. */
	void enter(String room) throws Exception {
		RKCloudMeeting.rkCloudMeetingManager.dial(room, this);
		expect("state 1 4000");
		await("state 3 4000");
		await("sync");
	}

	/** The next recorded line within ten seconds, idling the main looper (advancing its clock) meanwhile. */
	String next() throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			String event = events.poll(50, TimeUnit.MILLISECONDS);
			if (event != null) {
				return event;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		throw new AssertionError("no callback within 10 s");
	}

	void expect(String event) throws InterruptedException {
		assertEquals(event, next());
	}

	/** Skips other lines up to the given one. */
	void await(String event) throws InterruptedException {
		List<String> seen = new ArrayList<String>();
		String line;
		while (!event.equals(line = next())) {
			seen.add(line);
			if (seen.size() > 20) {
				throw new AssertionError("no " + event + "; saw " + seen);
			}
		}
	}

	@Override
	public void onCallStateCallback(int state, int reason) {
		events.add("state " + state + " " + reason);
	}

	@Override
	public void onConfMemberStateChangeCallBack(String account, int state) {
		events.add("member " + account + " " + state);
	}

	@Override
	public void onConfStateSYNCallBack() {
		events.add("sync");
	}

	@Override
	public void onInviteToMeeting(List<RKCloudMeetingInvitedInfoBean> infos) {
		invitations.addAll(infos);
		events.add("invited " + infos.get(0).getExtension() + " " + infos.get(0).getMeetingId());
	}

	@Override
	public void onSuccess(Object result) {
		events.add("ok");
	}

	@Override
	public void onFailed(int code) {
		events.add("failed " + code);
	}
}
