package com.calvodor.av;

/**
 * 音视频通话记录
 * 
 */
public class RKCloudAVCallLog {
	
	/**
	 * 未接来电
	 */
	public final static int MISSED_CALL = 1;
	/**
	 * 去电
	 */
	public final static int OUTGOING_CALL = 2;
	/**
	 * 来电
	 */
	public final static int INCOMING_CALL = 3;
	
	
	/**
	 * This is the local row id from the call_id column, not realCallId. All fields are public and
	 * filled directly by CallLogManager.
	 */
	public long calllogId;
	public String realCallId;
	public String number;
	/**
	 * Holds one of MISSED_CALL, OUTGOING_CALL or INCOMING_CALL. addCallLog rejects values of zero
	 * or less.
	 */
	public int callType;
	public boolean isVideoCall;
	/**
	 * addCallLog requires start > 0. realStart is stored only when it is greater than zero.
	 */
	public long start;
	public long realStart;
	/**
	 * Negative values are rejected by addCallLog. Zero is not written to the column.
	 */
	public int duration;
	
	/**
	 * 获取通话记录id
	 * @return 通话记录id
	 */
	public long getCallId(){
		return calllogId;
	}
	
	/**
	 * 获取通话对方帐号
	 * @return 通话对方帐号
	 */
	public String getOtherAccount(){
		return number;
	}
	
	/**
	 * 返回是否为视频通话
	 * @return true 为视频通话 false 为语音通话
	 */
	public boolean isVideoCall(){
		return isVideoCall;
	}
	
	/**
	 * 获取通话记录类型 {@link #OUTGOING_CALL}，{@link #INCOMING_CALL}，{@link #MISSED_CALL}
	 * @return 通话记录类型 {@link #OUTGOING_CALL}，{@link #INCOMING_CALL}，{@link #MISSED_CALL}
	 */
	public int getCallType(){
		return callType;
	}

	/**
	 * 获取通话开始时间
	 * @return 通话开始时间
	 */
	public long getCallStartTime(){
		return start;
	}
	
	/**
	 * 获取通话时长
	 * @return 通话时长
	 */
	public int getCallDuration(){
		return duration;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("CallLog[callId=").append(calllogId);
		sb.append(", realCallId=").append(realCallId);
		sb.append(", number=").append(number);
		sb.append(", callType=").append(callType);
		sb.append(", isVideoCall=").append(isVideoCall);
		sb.append(", start=").append(start);
		sb.append(", realStart=").append(realStart);
		sb.append(", duration=").append(duration);
		sb.append("]");
		
		return sb.toString();
	}
}
