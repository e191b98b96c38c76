/*
 * Receives callbacks from the push channel that SdkSession.init registers and routes them into the
 * session. Plain messages go to MessageDispatcher, while a message equal to "NMN" and each
 * reconnect make apiClient fetch pending messages. A rejected push authentication tears the
 * session down through SdkSession.handleFatalError.
 */
package com.calvodor.sdkbase.message;

import com.calvodor.android.lps.ConnectState;
import com.calvodor.android.lps.RKPushMessageListener;
import com.calvodor.sdkbase.RKCloudLog;
import com.calvodor.sdkbase.ResponseCode;

final class PushListener implements RKPushMessageListener {
	
	@Override
	public final void onReciveMessage(String lpsUrl, String message) {
		RKCloudLog.d(SdkSession.TAG, "onReciveMessage---begin---received type = "
				+ lpsUrl + ", message = " + message);
		
		// Until the session is READY every incoming message is dropped, "NMN" included, because
		// apiClient may not exist yet.
		if(!SdkSession.isInitialized()) {
			RKCloudLog.w(SdkSession.TAG, "onReciveMessage type = " +
					lpsUrl + ", but sdk not init sucess so do nothing.");
			return;
		}
		
		else if(message.equals("NMN")) {
			if(SdkSession.isInitialized()) {
				// A message equal to "NMN" is never dispatched; it only makes the server fetch
				// run.
				RKCloudLog.d(SdkSession.TAG, "onReciveMessage--received NMN, and call getMmessage()");
				
				// 收到NMN通知，调用getMessages来获取最新的通知
				SdkSession.apiClient.fetchMessages();
			} else {
				RKCloudLog.w(SdkSession.TAG, "onReciveMessage--received NMN, but RKCloud is uninit, so ingore.");
			}
			return;
		} 
		
		// Any other message text is handed to MessageDispatcher.
		MessageDispatcher.getInstance();
		MessageDispatcher.dispatchMessage(message);
		
		RKCloudLog.d(SdkSession.TAG, "onReciveMessage---end---received  type = "
				+ lpsUrl + ", message = " + message);
	}

	@Override
	public final void onReciveAuthResult(String lpsUrl, boolean result) {
		RKCloudLog.i(SdkSession.TAG, "onReciveAuthResult result : " + result);
		// A rejected push login is treated as an invalid session, so unInit runs and the fatal
		// callback, if set, receives 1.
		if(!result) {
			SdkSession.handleFatalError(ResponseCode.INVALID_SESSION);
		}
	}

	@Override
	public final void onConnectionChange(String lpsUrl, ConnectState state) {
		RKCloudLog.i(SdkSession.TAG, "onConnectionChange state : " + state);
		// Only a change to CONNECTED while READY triggers a fetch; all other states are just
		// logged.
		if(ConnectState.CONNECTED == state) {
			if(!SdkSession.isInitialized()) {
				RKCloudLog.w(SdkSession.TAG, "onConnectionChange notify, but not init; so  just return.");
				return;
			}
			
			SdkSession.apiClient.fetchMessages();
		}
	}

}
