/*
 * Stand-in for the Xiaomi push SDK's PushMessageReceiver (com.xiaomi.mipush.sdk), which is not
 * served for a desktop JVM. Plain: it hands the intents it receives to the callbacks below; no
 * push service is behind it. Not packaged in the SDK's jar.
 */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
	/** Intent extra holding a MiPushMessage (pass-through or clicked notification). */
	public static final String EXTRA_MESSAGE = "mipush_message";
	/** Intent extra holding a MiPushCommandMessage (register result). */
	public static final String EXTRA_COMMAND = "mipush_command";
	/** Extra flag: the message was a notification the user clicked. */
	public static final String EXTRA_CLICKED = "mipush_clicked";

	public abstract void onReceiveMessage(Context context, MiPushMessage message);

	public abstract void onReceiveRegisterResult(Context context, MiPushCommandMessage message);

	public void onNotificationMessageClicked(Context context, MiPushMessage message) {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		MiPushCommandMessage command = (MiPushCommandMessage) intent.getSerializableExtra(EXTRA_COMMAND);
		if (command != null) {
			onReceiveRegisterResult(context, command);
			return;
		}
		MiPushMessage message = (MiPushMessage) intent.getSerializableExtra(EXTRA_MESSAGE);
		if (message == null) {
			return;
		}
		if (intent.getBooleanExtra(EXTRA_CLICKED, false)) {
			onNotificationMessageClicked(context, message);
		} else {
			onReceiveMessage(context, message);
		}
	}
}
