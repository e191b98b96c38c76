/*
 * Checks the Xiaomi push path: the app id and key are kept in SdkConfig with the id as key, a
 * register command delivered to RKMipushReceiver makes the SDK upload its register id to the
 * server, a pass-through message makes it fetch queued messages when the push connection is gone,
 * and a clicked notification starts the app's main activity.
 */
package com.calvodor.sdkbase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.calvodor.sdkbase.config.SdkConfig;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import testkit.Host;

/** Xiaomi push: app id/key kept, the register id uploaded, a pass-through fetches, a click opens the app. */
@RunWith(RobolectricTestRunner.class)
public class XiaomiPushTest {
	@Test
	public void registerIdIsUploadedAndPushesFetchOrOpenTheApp() throws Exception {
		RKCloud.setMiPushAppIdAndAppKey("mi-app-id", "mi-app-key");
		assertEquals("mi-app-key", SdkConfig.get("mi-app-id"));

		StandInServer server = Host.server();
		final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		RKCloud.setMessageCallBack(2, new RKCloud.MessageCallBack() {
			@Override
			public void onMessageReceive(ArrayList<String> msgs) {
				received.addAll(msgs);
			}
		});
		assertEquals(0, Host.login("alice", "alice123"));
		RKMipushReceiver receiver = new RKMipushReceiver();
		// A register command carrying the register id reg-1.
		receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent().putExtra(PushMessageReceiver.EXTRA_COMMAND,
				new MiPushCommandMessage("register", Arrays.asList("reg-1"), 0)));
		// The server's stored id is polled every 50 ms for up to 10 s, since the upload may end
		// after onReceive returns.
		long end = System.currentTimeMillis() + 10000;
		while (!"reg-1".equals(server.user("alice").mid) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals("reg-1", server.user("alice").mid);

		// no push connection: the pass-through message is what makes the SDK fetch
		server.dropPush(server.user("alice"));
		server.queue(server.user("alice"), new JSONObject().put("type", "T").put("n", 7), 2);
		receiver.onReceive(RuntimeEnvironment.getApplication(),
				new Intent().putExtra(PushMessageReceiver.EXTRA_MESSAGE, new MiPushMessage("new message")));
		// Getting n 7 shows the pass-through message alone made the SDK fetch, as no push
		// connection was left to deliver it.
		assertEquals(7, new JSONObject(Host.take(received)).getInt("n"));

		receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent()
				.putExtra(PushMessageReceiver.EXTRA_MESSAGE, new MiPushMessage("tap")).putExtra(PushMessageReceiver.EXTRA_CLICKED, true));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, started.getAction());
		// The started intent may name the demo app's package directly or through its component, so
		// either is accepted.
		assertEquals("com.calvodor.demo", started.getPackage() != null ? started.getPackage() : started.getComponent().getPackageName());
	}
}
