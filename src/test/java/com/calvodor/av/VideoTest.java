package com.calvodor.av;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.calvodor.av.message.VideoQuality;
import com.calvodor.av.session.AVManagerImpl;
import com.zaldavia.jni.ZaldaViaJNI;
import com.zaldavia.jni.call.CallManager;
import com.zaldavia.jni.call.CallState;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.SurfaceViewRenderer;

import testkit.Host;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
	@Test
	public void makesAVideoCall() throws Exception {
		Calls calls = new Calls();
		JSONObject ncr = calls.dialBob(true);
		assertEquals(1, ncr.getInt("isvideo"));
		assertTrue(ncr.getString("sdp").contains("m=video"));
		assertTrue(calls.av.getLocalRenderer() instanceof SurfaceViewRenderer);
		assertTrue(calls.av.getRemoteRenderer() instanceof SurfaceViewRenderer);
		int bobCall = calls.bobAnswers(ncr);
		calls.await("11,3000");

		// alice's video off, on and off again reaches bob as control values 4, 2, 4 (his states 13, 12)
		calls.av.stopVideo();
		assertEquals(4, controlValue(calls));
		calls.av.startVideo();
		assertEquals(2, controlValue(calls));
		assertTrue(calls.av.getAVCallInfo().isCurrVideoOpen);
		calls.av.stopVideo();
		assertEquals(4, controlValue(calls));

		// bob's video on and off: alice gets 12 and 13
		calls.bobSip.jni.rk_send_text(bobCall, calls.uid(), "", "{\\\"type\\\":1,\\\"value\\\":2,\\\"time\\\":1}");
		calls.await("12,3000");
		calls.bobSip.jni.rk_send_text(bobCall, calls.uid(), "", "{\\\"type\\\":1,\\\"value\\\":4,\\\"time\\\":2}");
		calls.await("13,3000");

		calls.av.setVideoQuality(VideoQuality.VIDEO_QUALITY_HIGH);
		CallState media = ((CallManager) ZaldaViaJNI.getInstance()).getState();
		assertEquals(1280, media.videoWidth);
		assertEquals(720, media.videoHeight);
		assertEquals(15, media.videoRate);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		calls.av.setOrientation(true);
		calls.av.setCamera(0);

		calls.av.hangup();
		calls.ended(3000);
		assertEquals(true, calls.av.getAllCallLogs().get(0).isVideoCall);

		// bob calls with video: while alice's SDK waits for the main thread to create the video
		// views, the main thread asks for call info and gets it (should it hang, a watchdog lets
		// the SDK go on after five seconds, and the test fails)
		calls.bobDials(true);
		Host.until("no video setup", () -> AVManagerImpl.getInstance().renderLatch.getCount() != 0);
		CountDownLatch views = AVManagerImpl.getInstance().renderLatch;
		Thread watchdog = new Thread(() -> {
			try {
				Thread.sleep(5000);
				views.countDown();
			} catch (InterruptedException e) {
				// answered in time
			}
		});
		watchdog.start();
		assertEquals("bob", calls.av.getAVCallInfo().peerAccount);
		assertTrue(watchdog.isAlive());
		watchdog.interrupt();
		calls.await("3,3000");
		calls.av.hangup();
		calls.ended(3004);
	}

	private static int controlValue(Calls calls) throws Exception {
		return new JSONObject(calls.bobSip.events.next(2).getString("info")).getInt("value");
	}
}
