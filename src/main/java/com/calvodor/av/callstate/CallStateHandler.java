/*
 * Base for per-state handlers: each keeps a CallManager and handles every CallEvent.
 */
package com.calvodor.av.callstate;

import com.calvodor.av.message.CallEvent;
import com.calvodor.av.session.CallManager;

/** 状态处理基类：每个 CallState 一个处理者 */
public abstract class CallStateHandler {
	protected CallManager callManager;

	public abstract void handleMessage(CallEvent msg);
}
