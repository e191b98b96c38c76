/*
 * Reads the call snapshot of an answered outgoing call, toggles mute against Android's microphone
 * flag, and checks that the snapshot is gone after hangup.
 */
package com.calvodor.av;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MuteTest {
	@Test
	public void mutesAndTellsTheCallInfo() throws Exception {
		Calls calls = new Calls();
		// With no call, getAVCallInfo returns null.
		assertNull(calls.av.getAVCallInfo());
		// Taken before dialling, so it is a lower bound for callStartTime.
		long before = System.currentTimeMillis();
		calls.bobAnswers(calls.dialBob(false));

		RKCloudAVCallInfo info = calls.av.getAVCallInfo();
		assertEquals("bob", info.peerAccount);
		assertTrue(info.isCaller);
		assertEquals(4, info.callState);
		assertTrue(info.callStartTime >= before && info.callAnswerTime >= info.callStartTime);
		assertFalse(info.isVideoCall || info.isCurrVideoOpen);

		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// mute shows on AudioManager.isMicrophoneMute.
		calls.av.mute(true);
		assertTrue(audio.isMicrophoneMute());
		calls.av.mute(false);
		assertFalse(audio.isMicrophoneMute());

		calls.av.hangup();
		calls.ended(3000);
		// ended already waited for the snapshot to clear.
		assertNull(calls.av.getAVCallInfo());
	}
}
