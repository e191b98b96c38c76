package com.calvodor.av;

/**
 * 通话信息：RKCloudAVManager.getAVCallInfo 返回的当前通话快照
 */
public class RKCloudAVCallInfo {
	/** 对方帐号 */
	public String peerAccount;
	/** true 主叫 false 被叫 */
	public boolean isCaller;
	/** 通话状态，见 RKCloudAVCallState */
	public int callState;
	/** 通话开始时间（毫秒） */
	public long callStartTime;
	/** 对方接听时间（毫秒），未接听时为0 */
	public long callAnswerTime;
	/** 是否视频通话 */
	public boolean isVideoCall;
	/** 当前视频是否开启 */
	public boolean isCurrVideoOpen;
}
