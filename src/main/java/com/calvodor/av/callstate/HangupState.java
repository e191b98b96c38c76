/*
 * Reacts only to event 32 by hanging up the native call with the session's iaxNo; every other
 * event is ignored.
 */
package com.calvodor.av.callstate;

import com.calvodor.av.message.CallEvent;
import com.calvodor.av.session.CallManager;

/** 发送挂断请求状态
 * HangupState 
 */
public final class HangupState extends CallStateHandler{
	public HangupState(CallManager callManager) {
		this.callManager = callManager;
	}

	@Override
	public final void handleMessage(CallEvent msg) {
		final CallManager callManager = this.callManager;
		
		switch (msg.type) {
		case 32:
			//挂断
			callManager.getJni().hangup(callManager.getSession().iaxNo);
			break;
		default:
			break;
		}
	}
}
