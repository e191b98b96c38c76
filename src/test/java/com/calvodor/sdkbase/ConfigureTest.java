/*
 * Turns debug mode off and on and checks that log lines reach the log callback only when it is on,
 * that a warning is also appended to a per-day file under the app's external data folder, and that
 * a remote-log broadcast, whose receiver login registers, is logged with the level and tag it
 * carries.
 */
package com.calvodor.sdkbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import com.calvodor.sdkbase.interfaces.RKCloudLogCallBack;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import testkit.Host;

/** Configuring the SDK: debug mode and the log callback. */
@RunWith(RobolectricTestRunner.class)
public class ConfigureTest {
	@Test
	public void debugModeSendsLogLinesToTheCallbackAndTheDayFile() throws Exception {
		// The day file is read back from external storage below, so the storage is reported as
		// mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		RKCloud.setRKCloudLogCallBack(new RKCloudLogCallBack() {
			@Override
			public void onLog(int level, String tag, String msg) {
				lines.add(level + " " + tag + " " + msg);
			}
		});
		RKCloud.setDebugMode(false);
		assertFalse(RKCloud.getDebugMode());
		RKCloudLog.d("LoginTest", "not logged");
		assertTrue(lines.isEmpty());

		RKCloud.setDebugMode(true);
		assertTrue(RKCloud.getDebugMode());
		assertEquals(0, Host.login("alice", "alice123"));
		RKCloudLog.w("LoginTest", "written");
		String line;
		// Login may log lines of its own first, so lines are taken until the one written here
		// turns up.
		do {
			line = Host.take(lines);
		} while (!line.contains("written"));
		assertTrue(line.startsWith(Log.WARN + " LoginTest "));
		// The file name is the current date as yyyy-MM-dd in Locale.US, so the test reads the file
		// of the day it runs on.
		File log = new File(Environment.getExternalStorageDirectory(), "Android/data/"
				+ RuntimeEnvironment.getApplication().getPackageName() + "/com.calvodor.foundation.sdk/log/"
				+ new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + ".log");
		assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("written"));

		// the remote-log receiver that login registers logs what it is sent
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("action_remote_log")
				.putExtra("remote_log_key_level", Log.ERROR).putExtra("remote_log_key_tag", "Remote")
				.putExtra("remote_log_key_content", "from afar"));
		// The broadcast is delivered on the main looper, which the test idles here so the receiver
		// runs before the lines are read.
		shadowOf(Looper.getMainLooper()).idle();
		do {
			line = Host.take(lines);
		} while (!line.contains("from afar"));
		assertEquals(Log.ERROR + " Remote from afar", line);
	}
}
