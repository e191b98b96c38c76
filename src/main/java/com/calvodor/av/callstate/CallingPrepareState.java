/*
 * Drives the caller side from looking up the callee to waiting for an answer. Event 30 queries
 * getRs.do, and a good reply fills the session's server, ICE and auth fields, initialises the
 * media server, arms a registration timer and registers with the native layer. Event 10 brings the
 * registration result and, on success, asks the native layer for an offer. Event 0 posts
 * newCall.do with the fields that reply stored and the SDP held in statusInfo, so it needs case 30
 * to have run first. The two timers post events 20 and 21 back through callManager, and each
 * failure, reject, cancel or timeout sets statusCode before hanging up.
 */
package com.calvodor.av.callstate;

import com.calvodor.av.RKCloudAVCallState;
import com.calvodor.av.RKCloudAVErrorCode;
import com.calvodor.av.message.CallEvent;
import com.calvodor.av.message.CallRejectMessage;
import com.calvodor.av.message.CallSession;
import com.calvodor.av.session.AVConstants;
import com.calvodor.av.session.AVManagerImpl;
import com.calvodor.av.session.CallManager;
import com.calvodor.av.session.CallState;
import com.calvodor.sdkbase.HttpCallback;
import com.calvodor.sdkbase.Progress;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;
import com.calvodor.sdkbase.Request;
import com.calvodor.sdkbase.Result;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;

/** 主叫发消息准备状态
 * CallingPrepareState 
 */
public final class CallingPrepareState extends CallStateHandler {
	/** logTag */
	String tag = getClass().getSimpleName();

	/**
	 * Registration timeout armed in the getRs reply; stopped when event 10 arrives or by
	 * cancelTimers.
	 */
	ScheduledFuture<?> registerTimer;
	/**
	 * Answer timeout armed after newCall succeeds; stopped by cancelTimers.
	 */
	ScheduledFuture<?> waitingAnswerTimer;
	
	/**
	 * cancel(false) lets a task that is already running finish, and nulling each field makes a
	 * second call a no-op.
	 */
	private void cancelTimers() {
		if (registerTimer != null) {
			registerTimer.cancel(false);
			registerTimer = null;
		}
		
		if (waitingAnswerTimer != null) {
			waitingAnswerTimer.cancel(false);
			waitingAnswerTimer = null;
		}
	}
	
	public CallingPrepareState(CallManager callManager) {
		this.callManager = callManager;
	}

	@Override
	public final void handleMessage(CallEvent msg) {
		final CallManager callManager = this.callManager;
		
		switch (msg.type) {
		case 0: { //发送主叫请求
			// callState becomes RINGBACK before the request is sent, so a cancel under event 32
			// pushes the caller reject even while newCall is still pending.
			AVManagerImpl.getInstance().callState = RKCloudAVCallState.AV_CALL_STATE_RINGBACK;
			String sdp = callManager.getSession().statusInfo;
			RKCloudLog.d(tag, "----------newCall--begin----------");
			// The rs, ice, auth and transport fields sent here are the ones the getRs reply in
			// case 30 wrote into the session.
			Request request = new Request(AVConstants.NEW_CALL_REQUEST, RKCloud.getAPIHost(), "/3.0/newCall.do");
			request.params = new HashMap<>();
			request.params.put("rs", callManager.getSession().rs);
			request.params.put("dest", callManager.getSession().number);
			request.params.put("id", callManager.getSession().realCallId);
			request.params.put("isvideo", callManager.getSession().isVideo ? "1" : "0");
			request.params.put("ice", callManager.getSession().iceInfo);
			request.params.put("authnm", callManager.getSession().authName);
			request.params.put("wss", callManager.getSession().wss);
			request.params.put("tcp", callManager.getSession().tcp);
			request.params.put("tls", callManager.getSession().tls);
			request.params.put("authpwd", callManager.getSession().authPwd);
			request.params.put("sdp", sdp);
			
			//发送主叫请求
			request.mHttpCallback = new HttpCallback() {
				@Override
				public void onThreadResponse(Result res) {
					// Runs under the lock that the handlers and the hang-up hold. As with getRs, a
					// response after the call has left CALLING_PREPARE is dropped; one that comes
					// before the hang-up arms a timer that event 12 then cancels.
					synchronized (callManager) {
						if (CallState.CALLING_PREPARE != callManager.getState()) {
							RKCloudLog.i(tag, "recive newCall result, but current state : " + callManager.getState());
							return;
						}
						if (res.getResultCode() == 0) { // 发送成功
							RKCloudLog.d(tag, "newCall--send sucess.");
						
							AVManagerImpl.getInstance().sendStateMessage(RKCloudAVCallState.AV_CALL_STATE_RINGBACK, RKCloudAVErrorCode.AV_NO_REASON);
						
							//启动呼叫超时
							waitingAnswerTimer = callManager.schedule(waitingAnswerTimerTask, 45);
							return;
						}
						// Result code 1006 sets statusCode 5; any other nonzero code falls through
						// to AV_CALL_OTHER_FAIL.
						if (1006 == res.getResultCode()) {
							callManager.getSession().statusCode = 5;
							callManager.getJni().hangup(-1);
							return;
						}
						RKCloudLog.d(tag, "newCall--send failed, errorcode=" + res.getResultCode());
						callManager.getSession().statusCode = RKCloudAVErrorCode.AV_CALL_OTHER_FAIL;
						callManager.getJni().hangup(-1);
					}
				}

				@Override
				public void onThreadProgress(Progress progress) {

				}
			};

			RKCloud.avRequest(request);
			RKCloudLog.d(tag, "----------newCall--end----------");
		} break;
		case 10:
			// The pending registration timeout is stopped whether registration succeeded or
			// failed, because a result has arrived.
			if (registerTimer != null) {
				// 注册计时器结束
				registerTimer.cancel(false);
				registerTimer = null;
			}
			
			// Expects a Boolean under key_register_event; unboxing a missing value throws
			// NullPointerException.
			boolean result = (Boolean)msg.getParam("key_register_event");
			if (result) { //注册成功
				if (callManager.getSession().isVideo) {
					AVManagerImpl.getInstance().createVideoViews();
				}

				// Video views are created before the offer for video calls; the offer itself comes
				// from the native layer.
				callManager.getJni().createOffer(callManager.getSession().isVideo);
			} else { //注册失败
				callManager.getSession().statusCode = RKCloudAVErrorCode.AV_CALL_OTHER_FAIL;
				callManager.getJni().hangup(-1);
			}
			break;
		case 2:
			CallRejectMessage rjcMessage = (CallRejectMessage) msg.getParam("key_rjc_msg");
			RKCloudLog.d(tag, "----------onRJC--begin----------");

			// A reject for another call id is ignored and leaves both timers running.
			if (!rjcMessage.callId.equals(callManager.getSession().realCallId)) {
				RKCloudLog.d(tag, String.format("onRJC -- receive RJC, callId=%s, currCallId=%s", rjcMessage.callId, callManager.getSession().realCallId));
				return ;
			}

			cancelTimers();
			callManager.getSession().statusCode = rjcMessage.cause;
			callManager.getJni().hangup(callManager.getSession().iaxNo);
			RKCloudLog.d(tag, "----------onRJC--end----------");
			break;
		case 11:
		// Events 11 and 12 only stop both timers; no status is set and no hang-up is made here.
		case 12: {
			cancelTimers();
		} break;
		case 32: {
			cancelTimers();
			
			callManager.getSession().statusCode = RKCloudAVErrorCode.AV_CALLER_CANCEL;
			// The caller reject is pushed only when callState is RINGBACK, which case 0 sets;
			// otherwise the cancel just hangs up.
			if (RKCloudAVCallState.AV_CALL_STATE_RINGBACK == AVManagerImpl.getInstance().callState) {
				AVManagerImpl.getInstance().pushCallerRejectMessage(callManager.getSession().number, callManager.getSession().realCallId);
			}

			//挂断
			callManager.getJni().hangup(callManager.getSession().iaxNo);
		} break;
		case 20:
			// Posted by registerTimerTask when no registration result arrived in time.
			callManager.getSession().statusCode = RKCloudAVErrorCode.AV_CALL_OTHER_FAIL;
			callManager.getJni().hangup(-1);
			break;
		case 30: {
			RKCloudLog.d(tag, "----------getRs--begin----------");
			Request request = new Request(AVConstants.GET_RS_REQUEST, RKCloud.getAPIHost(), "/3.0/getRs.do");
			request.params = new HashMap<>();
			request.params.put("dest", callManager.getSession().number);
			
			request.mHttpCallback = new HttpCallback() {
				@Override
				public void onThreadResponse(Result res) {
					// A reply that arrives after the call has left CALLING_PREPARE is discarded.
					if (CallState.CALLING_PREPARE != callManager.getState()) {
						RKCloudLog.i(tag, "recive get rs result, but current state : " + callManager.getState());
						return;
					}
					if (res.getResultCode() == 0) {
						try {
							JSONObject json = new JSONObject(res.getJsonResult());
							// status arrives as a string; a missing status counts as 0, which ends
							// the call as AV_CALLEE_UNLINE.
							int status = json.has("status") ? Integer.parseInt(json.getString("status")) : 0;
							RKCloudLog.d(tag, "----------mCallIdmCallIdmCallIdmCallIdmCallId---------->" + callManager.getSession().realCallId);
							if (status == 0) {
								callManager.getSession().statusCode = RKCloudAVErrorCode.AV_CALLEE_UNLINE;
								callManager.getJni().hangup(-1);
								return;
							}
							CallSession session = callManager.getSession();
							// rs falls back to an empty string and tcp, wss and tls to optString's
							// default, but ice, authnm and authpwd use getString, so if any is
							// missing a JSONException ends the call as AV_CALL_OTHER_FAIL.
							session.rs = json.has("rs") ? json.getString("rs") : "";
							session.tcp = json.optString("tcp");
							session.wss = json.optString("wss");
							session.tls = json.optString("tls");
							session.iceInfo = json.getString("ice");
							session.authName = json.getString("authnm");
							session.authPwd = json.getString("authpwd");
							// The timer is armed before register, so a registration that never
							// reports still posts event 20; the target joins rs and tcp with a
							// colon, e.g. rs "a" and tcp "80" give "a:80".
							callManager.getJni().initMediaServer(session.iceInfo, session.authName, session.authPwd);
							
							//开启注册计时器
							registerTimer = callManager.schedule(registerTimerTask, 15);
							//向平台注册
							session.registerId = callManager.getJni().register(session.realCallId, 
									RKCloud.getUid(), RKCloud.getPwd(), (session.rs + ":" + session.tcp));
							// The password is replaced with asterisks in the log.
							RKCloudLog.d(tag, String.format("getRs--register info: username=%s, useruid=%s, pwd=%s, callId=%s, rs=%s, regid=%s",
									RKCloud.getUserName(), RKCloud.getUid(), "******", session.realCallId, session.rs, session.registerId));
							return;
						} catch (JSONException e) {
							e.printStackTrace();
							callManager.getSession().statusCode = RKCloudAVErrorCode.AV_CALL_OTHER_FAIL;
							callManager.getJni().hangup(-1);
							return;
						}
					}
					// Any nonzero getRs result code ends the call as AV_CALL_OTHER_FAIL.
					callManager.getSession().statusCode = RKCloudAVErrorCode.AV_CALL_OTHER_FAIL;
					callManager.getJni().hangup(-1);
				}

				@Override
				public void onThreadProgress(Progress progress) {

				}
			};
			
			RKCloud.multiVoiceRequest(request);
			RKCloudLog.d(tag, "----------getRs--end----------");
		} break;
		case 21: //无人接听
			cancelTimers();
			
			AVManagerImpl.getInstance().pushCallerRejectMessage(callManager.getSession().number, callManager.getSession().realCallId);
			callManager.getSession().statusCode = RKCloudAVErrorCode.AV_CALLEE_ANSWER_TIMEOUT;
			
			//挂断
			callManager.getJni().hangup(callManager.getSession().iaxNo);
			break;
		default:
			break;
		}
	}

	/**
	 * Posts event 20 instead of acting directly, so the timeout goes through handleMessage case
	 * 20.
	 */
	Runnable registerTimerTask = new Runnable() {
		@Override
		public final void run() {
			RKCloudLog.d(tag, "--registerTimerTask wake up--");
			CallEvent msg = new CallEvent();
			msg.type = 20;
			callManager.postEvent(msg);
		}
	};
	
	/**
	 * Posts event 21, which case 21 turns into a caller reject and a hang-up with
	 * AV_CALLEE_ANSWER_TIMEOUT.
	 */
	Runnable waitingAnswerTimerTask = new Runnable() {
		@Override
		public final void run() {
			RKCloudLog.d(tag, "--waitingAnswerTimerTask wake up--");
			CallEvent msg = new CallEvent();
			msg.type = 21;
			callManager.postEvent(msg);
		}
	};
}
