/*
 * Carries an incoming call from ringing through registration until the connecting state takes
 * over. Event 0 turns on the speaker, marks the call RINGIN, plays a sound and arms the answer
 * timer. Event 4 arms the registration timer and registers with the native layer, and event 10
 * delivers the result, answering with the stored remote SDP on success. Event 31 cancels both
 * timers and hands itself to CALLED_CONNECTING. The events that end the call set statusCode, clear
 * active and hang up; if active is still true, event 12 pushes an AV_CALL_OTHER_FAIL reject.
 */
package com.calvodor.av.callstate;

import android.content.Context;
import android.media.AudioManager;

import com.calvodor.av.RKCloudAVCallLog;
import com.calvodor.av.RKCloudAVCallState;
import com.calvodor.av.RKCloudAVErrorCode;
import com.calvodor.av.message.CallAnswerMessage;
import com.calvodor.av.message.CallCancelMessage;
import com.calvodor.av.message.CallEvent;
import com.calvodor.av.message.CallRejectMessage;
import com.calvodor.av.message.CallSession;
import com.calvodor.av.ringtone.RingtonePlayer;
import com.calvodor.av.session.AVManagerImpl;
import com.calvodor.av.session.CallManager;
import com.calvodor.av.session.CallState;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;

import java.util.concurrent.ScheduledFuture;

public class RegisteringState extends CallStateHandler{
	/** logTag */
	private final static String LOG_TAG = RegisteringState.class.getSimpleName();

	/** 是否有效 */
	private boolean active = true;
	
	public RegisteringState(CallManager callManager) {
		this.callManager = callManager;
	}
	
	/**
	 * Both timers are armed in handleMessage and stopped by cancelTimers; their tasks post events
	 * 20 and 21 back through callManager.
	 */
	private ScheduledFuture<?> registerTimer;
	private ScheduledFuture<?> waitingAnswerTimer;

	@Override
	public final void handleMessage(CallEvent msg) {
		final CallManager callManager = this.callManager;
		
		CallSession currentSession = callManager.getSession();
		switch (msg.type) {
		case 0:
			//设置外放功能
			AudioManager audioManager = (AudioManager) RKCloud.getContext().getSystemService(Context.AUDIO_SERVICE);
			// The speaker is switched on before applyAudioRouting runs with the session's video
			// flag.
			audioManager.setSpeakerphoneOn(true);
			
			AVManagerImpl.getInstance().callState = RKCloudAVCallState.AV_CALL_STATE_RINGIN;
			RingtonePlayer.getInstance().playSound(2);
			AVManagerImpl.getInstance().applyAudioRouting(currentSession.isVideo);
			
			// Delay 45 through callManager.schedule; waitingAnswerTimerTask then posts event 21,
			// which ends the call as AV_CALLEE_NO_ANSWER.
			waitingAnswerTimer = callManager.schedule(waitingAnswerTimerTask, 45);
			break;
		case 1:
			CallCancelMessage rmcMessage = (CallCancelMessage) msg.getParam("key_rmc_msg");
			RKCloudLog.d(LOG_TAG, "----------onRMC--begin----------");
			
			if (rmcMessage.callId.equals(callManager.getSession().realCallId)) { //当前通话
				// Only a cancel for the current call stops the timers; a cancel with another id is
				// stored as a missed call with start = time * 1000.
				cancelTimers();
				active = false;
				callManager.getSession().statusCode = RKCloudAVErrorCode.AV_CALLER_CANCEL;
				callManager.getJni().hangup(callManager.getSession().iaxNo);
			} else { //未接来电
				RKCloudAVCallLog item = new RKCloudAVCallLog();
				item.realCallId = rmcMessage.callId;
				item.callType = RKCloudAVCallLog.MISSED_CALL;
				item.number = rmcMessage.srcName;
				item.duration = 0;
				item.start = rmcMessage.time * 1000L;
				item.realStart = 0L;
				item.isVideoCall = rmcMessage.isVideo;

				boolean result = AVManagerImpl.getInstance().saveCallLog(item);
				if (result && AVManagerImpl.getInstance().newCallCallBack != null) {
					AVManagerImpl.getInstance().newCallCallBack.onMissedCall(rmcMessage.srcName, rmcMessage.isVideo, rmcMessage.time);
				}
			}
			
			RKCloudLog.d(LOG_TAG, "----------onRMC--end----------");
			break;
		case 3:
			CallRejectMessage rjcMessage = (CallRejectMessage) msg.getParam("key_rjc_msg");
			RKCloudLog.d(LOG_TAG, "----------onRJC--begin----------");
			if (!rjcMessage.callId.equals(callManager.getSession().realCallId)) {
				RKCloudLog.d(LOG_TAG, String.format("onRJC -- receive RJC, callId=%s, currCallId=%s", rjcMessage.callId, callManager.getSession().realCallId));
				return ;
			}
			cancelTimers();
			active = false;

			callManager.getSession().statusCode = rjcMessage.cause;
			callManager.getJni().hangup(callManager.getSession().iaxNo);

			RKCloudLog.d(LOG_TAG, "----------onRJC--end----------");
			break;
		case 5: {
			CallAnswerMessage asrMessage = (CallAnswerMessage)msg.getParam("key_rmc_asr");
			RKCloudLog.d(LOG_TAG, "----------onASR--begin----------");
			
			if (!asrMessage.callId.equals(callManager.getSession().realCallId)) {
				RKCloudLog.d(LOG_TAG, String.format("onASR -- receive RJC, callId=%s, currCallId=%s", asrMessage.callId, callManager.getSession().realCallId));
				return ;
			}
			
			cancelTimers();
			active = false;
			// The status depends on the global call state: RINGIN gives
			// AV_CALLEE_OTHER_PLATFORM_ANSWER, anything else gives -10000.
			if (AVManagerImpl.getInstance().callState == RKCloudAVCallState.AV_CALL_STATE_RINGIN) {
				currentSession.statusCode = RKCloudAVErrorCode.AV_CALLEE_OTHER_PLATFORM_ANSWER;
			} else {
				currentSession.statusCode = -10000;
			}
			
			callManager.getJni().hangup(callManager.getSession().iaxNo); 
			RKCloudLog.d(LOG_TAG, "----------onASR--end----------");
		} break;
		case 10:
			if (registerTimer != null) {
				// 注册计时器结束
				registerTimer.cancel(false);
				registerTimer = null;
			}
			
			boolean result = (Boolean)msg.getParam("key_register_event");
			if (result) { //注册成功
				if (currentSession.isVideo) {
					AVManagerImpl.getInstance().createVideoViews();
				}
				
				// The answer is built from the remote SDP stored in session.sdp.
				callManager.getJni().createAnswer(currentSession.sdp); //接听
			} else { //注册失败
				currentSession.statusCode = -10000;
				active = false;
				callManager.getJni().hangup(currentSession.iaxNo);
			}
			break;
		case 12:
			cancelTimers();
			// active is true only if no case has recorded a cause, so a failure reject is pushed
			// and nothing else happens.
			if (active) {
				AVManagerImpl.getInstance().pushCalleeRejectMessage(currentSession.number, currentSession.realCallId, RKCloudAVErrorCode.AV_CALL_OTHER_FAIL);
				return;
			}
			break;
		case 11:
			cancelTimers();
			break;
		case 32:
			cancelTimers();
			currentSession.statusCode = RKCloudAVErrorCode.AV_CALLEE_REJECT;
			active = false;
			AVManagerImpl.getInstance().pushCalleeRejectMessage(currentSession.number, currentSession.realCallId, RKCloudAVErrorCode.AV_CALLEE_REJECT);
			callManager.getJni().hangup(currentSession.iaxNo);
			break;
		case 4:
			//开启注册计时器
			active = true;
			// active is reset on each registration, so a later event 12 reports failure unless
			// another case clears it first; the register target is rs and tcp joined by a colon.
			registerTimer = callManager.schedule(registerTimerTask, 15);

			currentSession.registerId = callManager.getJni().register(currentSession.realCallId, 
					RKCloud.getUid(), RKCloud.getPwd(), (currentSession.rs + ":" + currentSession.tcp));
			break;
		case 20:
			currentSession.statusCode = -10000;
			active = false;
			callManager.getJni().hangup(currentSession.iaxNo);
			break;
		case 21: //超时
			// Posted by waitingAnswerTimerTask; unlike case 20, it also pushes a callee reject
			// carrying AV_CALLEE_NO_ANSWER.
			currentSession.statusCode = RKCloudAVErrorCode.AV_CALLEE_NO_ANSWER;
			active = false;
			AVManagerImpl.getInstance().pushCalleeRejectMessage(currentSession.number, currentSession.realCallId, RKCloudAVErrorCode.AV_CALLEE_NO_ANSWER);

			callManager.getJni().hangup(currentSession.iaxNo);
			break;
		case 31:
			// 切换到被叫连接状态并交由其处理该事件
			cancelTimers();
			// The same event is dispatched again after the state switch, so the handler for
			// CALLED_CONNECTING processes it.
			callManager.setState(CallState.CALLED_CONNECTING);
			callManager.dispatchEvent(msg);
			break;
		default:
			break;
		}
	}
	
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

	/** 注册超时runnable */
	private Runnable registerTimerTask = new Runnable() {
		// Posts event 20, which case 20 turns into a -10000 status and a hang-up.
		@Override
		public final void run() {
			RKCloudLog.d(LOG_TAG, "--registerTimerTask wake up--");
			CallEvent msg = new CallEvent();
			msg.type = 20;
			callManager.postEvent(msg);
		}
	};
	
	/**
	 * Fires after the answer delay armed in case 0 and posts event 21.
	 */
	private Runnable waitingAnswerTimerTask = new Runnable() {
		@Override
		public final void run() {
			RKCloudLog.d(LOG_TAG, "--waitingAnswerTimerTask wake up--");
			CallEvent msg = new CallEvent();
			msg.type = 21;
			callManager.postEvent(msg);
		}
	};
}
