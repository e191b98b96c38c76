/*
 * Carries a callee's call from the answer step onward, using the session held by callManager and
 * one flag, active. Event 31 dials the remote party through the native layer with an extra
 * call-info line in the SDP. Cancel, reject, answered-elsewhere and local-reject events set a
 * status code, clear active and hang up. Event 12 then pushes an AV_CALL_OTHER_FAIL reject only if
 * active is still true.
 */
package com.calvodor.av.callstate;

import com.calvodor.av.RKCloudAVCallLog;
import com.calvodor.av.RKCloudAVErrorCode;
import com.calvodor.av.message.CallAnswerMessage;
import com.calvodor.av.message.CallCancelMessage;
import com.calvodor.av.message.CallEvent;
import com.calvodor.av.message.CallRejectMessage;
import com.calvodor.av.message.CallSession;
import com.calvodor.av.session.AVManagerImpl;
import com.calvodor.av.session.CallManager;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;

import java.util.Locale;

/** 收到被叫消息
 * CalledState 
 */
public final class CalledState extends CallStateHandler {
	/** logTag */
	private String tag = getClass().getSimpleName();
	
	/** 是否有效 */
	private boolean active = true;
	
	public CalledState(CallManager callManager) {
		this.callManager = callManager;
	}

	@Override
	public final void handleMessage(CallEvent msg) {
		final CallManager callManager = this.callManager;
		CallSession currentSession = callManager.getSession();
		
		switch (msg.type) {
		case 12:
			// active is true from event 31 until a case below ends the call, so true here means no
			// cause was recorded; when false, event 12 does nothing.
			if (active) {
				AVManagerImpl.getInstance().pushCalleeRejectMessage(currentSession.number, currentSession.realCallId, RKCloudAVErrorCode.AV_CALL_OTHER_FAIL);
				return;
			}
			break;
		case 1:
			CallCancelMessage rmcMessage = (CallCancelMessage) msg.getParam("key_rmc_msg");
			RKCloudLog.d(tag, "----------onRMC--begin----------");
			
			// Only a cancel whose id matches realCallId ends this call; any other id is logged as
			// a missed call instead.
			if (rmcMessage.callId.equals(callManager.getSession().realCallId)) { //当前通话
				active = false;
				callManager.getSession().statusCode = RKCloudAVErrorCode.AV_CALLER_CANCEL;
				callManager.getJni().hangup(callManager.getSession().iaxNo);
			} else { //未接来电
				RKCloudAVCallLog item = new RKCloudAVCallLog();
				item.realCallId = rmcMessage.callId;
				item.callType = RKCloudAVCallLog.MISSED_CALL;
				item.number = rmcMessage.srcName;
				item.duration = 0;
				// time is multiplied by 1000L, so time 5 is stored as start 5000, while
				// onMissedCall below gets the unscaled value.
				item.start = rmcMessage.time * 1000L;
				item.realStart = 0L;
				item.isVideoCall = rmcMessage.isVideo;
				
				boolean result = AVManagerImpl.getInstance().saveCallLog(item);
				// No callback fires when saveCallLog returns false or no listener is set.
				if (result && AVManagerImpl.getInstance().newCallCallBack != null) {
					AVManagerImpl.getInstance().newCallCallBack.onMissedCall(rmcMessage.srcName, rmcMessage.isVideo, rmcMessage.time);
				}
			}
			RKCloudLog.d(tag, "----------onRMC--end----------");
			break;
		case 3:
			CallRejectMessage rjcMessage = (CallRejectMessage) msg.getParam("key_rjc_msg");
			RKCloudLog.d(tag, "----------onRJC--begin----------");
			
			// A reject for another call id is logged and dropped without touching active or the
			// native call.
			if (!rjcMessage.callId.equals(callManager.getSession().realCallId)) {
				RKCloudLog.d(tag, String.format("onRJC -- receive RJC, callId=%s, currCallId=%s", rjcMessage.callId, callManager.getSession().realCallId));
				return ;
			}
			active = false;
			callManager.getSession().statusCode = rjcMessage.cause;
			callManager.getJni().hangup(callManager.getSession().iaxNo);
			RKCloudLog.d(tag, "----------onRJC--end----------");
			break;
		case 5: {
			CallAnswerMessage asrMessage = (CallAnswerMessage)msg.getParam("key_rmc_asr");
			RKCloudLog.d(tag, "----------onASR--begin----------");
			
			if (!asrMessage.callId.equals(callManager.getSession().realCallId)) { 
				RKCloudLog.d(tag, String.format("onASR -- receive RJC, callId=%s, currCallId=%s", asrMessage.callId, callManager.getSession().realCallId));
				return ;
			}
			
			active = false;
			currentSession.statusCode = RKCloudAVErrorCode.AV_CALLEE_OTHER_PLATFORM_ANSWER;
			callManager.getJni().hangup(callManager.getSession().iaxNo); 
			RKCloudLog.d(tag, "----------onASR--end----------");
		} break;
		case 31:
			active = true;
			// sdp 后追加通话信息
			String sdpInfo = currentSession.statusInfo + String.format(Locale.US, "i={\\\"cid\\\":\\\"%s\\\",\\\"uid\\\":\\\"%s\\\"}\r\n", callManager.getSession().realCallId, RKCloud.getUid()); 
			// The handle returned by dail is stored as iaxNo, which every hang-up in this class
			// passes back to the native layer.
			currentSession.iaxNo = callManager.getJni().dail(currentSession.remoteName, 
					(currentSession.rs + ":" + currentSession.tcp),
					(RKCloud.getUid() + ":" + RKCloud.getPwd()), 
					currentSession.realCallId, 
					"", 
					sdpInfo);
			
			RKCloudLog.d(tag, String.format("answer--callerUid=%s,rs=%s,userinfo=%s,cid=%s, iaxno=%s", currentSession.remoteName, 
					currentSession.rs, (RKCloud.getUid() + ":******"), currentSession.realCallId, currentSession.iaxNo));
			break;
		case 32:
			active = false;
			// active is cleared before the reject is pushed, so a later event 12 adds no second
			// reject.
			currentSession.statusCode = RKCloudAVErrorCode.AV_CALLEE_REJECT;
			AVManagerImpl.getInstance().pushCalleeRejectMessage(currentSession.number, currentSession.realCallId, RKCloudAVErrorCode.AV_CALLEE_REJECT);
			callManager.getJni().hangup(callManager.getSession().iaxNo);
			break;
		default:
			break;
		}
	}
}
