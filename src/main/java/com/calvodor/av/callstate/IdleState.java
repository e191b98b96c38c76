package com.calvodor.av.callstate;

import com.calvodor.av.message.CallEvent;
import com.calvodor.av.session.CallManager;

/** 空闲状态
 * IdleState: late or stray events find no call and are ignored. It does not hang up the native
 * layer, which meetings share.
 */
public final class IdleState extends CallStateHandler {
	public IdleState(CallManager callManager) {
		this.callManager = callManager;
	}

	@Override
	public final void handleMessage(CallEvent msg) {
	}
}
