/*
 * Handles push events. Clicking a notification launches the app's main activity. A received push
 * message makes apiClient fetch messages from the server. A register result hands the registration
 * id, or null on failure, to SdkSession.
 */
package com.calvodor.sdkbase;

import android.content.Context;
import android.content.Intent;

import com.calvodor.sdkbase.message.SdkSession;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class RKMipushReceiver extends PushMessageReceiver {
	private String tag = this.getClass().getSimpleName();
	
	@Override
	public void onNotificationMessageClicked(Context context,
			MiPushMessage message) {
		super.onNotificationMessageClicked(context, message);
		
		// 通知消息被点击
		Intent mainIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The receiver's context is not an Activity, so Android requires FLAG_ACTIVITY_NEW_TASK to
		// start an activity from it.
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(mainIntent);
	}

	@Override
	public void onReceiveMessage(Context context, MiPushMessage message) {
		// The push payload is only logged; the messages themselves come from the fetch below.
		RKCloudLog.i(tag, "onReceiveMessage is called. " + message.toString());
		
		// sdk消息接收方法，需要被调用
		SdkSession.apiClient.fetchMessages();
	}
	
	@Override
	public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
		String command = message.getCommand();
		// Other command results are ignored.
		if ("register".equals(command)) {
			
			List<String> arguments = message.getCommandArguments();
			// The first command argument is taken as the registration id, and it is null when
			// there are no arguments.
			String regId = (arguments != null && arguments.size() > 0) ? arguments.get(0) : null;
			
			// A result code of 0 means registration succeeded. On failure, null is passed so
			// SdkSession records that there is no token.
			boolean isSuccess = (message.getResultCode() == 0L);
			if (isSuccess) {
				SdkSession.onPushTokenReceived(regId);
			} else {
				SdkSession.onPushTokenReceived(null);
			}
		}
	}

}
