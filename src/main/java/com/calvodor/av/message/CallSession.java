/*
 * Mutable record of the current call, shared by CallManager and the state handlers through
 * getSession(). CallManager writes iaxNo, talkStartTime, playTone and statusInfo from native
 * events. It reads direction, statusCode, startTime and talkStartTime to build the call log on
 * hangup. reset() returns part of the record to its idle values.
 */
package com.calvodor.av.message;

import com.calvodor.av.RKCloudAVErrorCode;

/** 通话session 相关信息保存 */
public final class CallSession
{
	public int iaxNo = -1; // 当前呼叫标识ID
	public String sessionKey = null;
	public String realCallId = null; // 当前通话的Call Id
	public String remoteName = null;
	public String number = null; // 呼叫的号码
	public boolean playTone = true; // 是否播放铃声
	public boolean speakerOn = false; // 扬声器是否开启
	public boolean isVideo = false; // 是否是视频呼叫
	/**
	 * CallManager writes a call log and reports the hangup state only when this is greater than 0.
	 */
	public int statusCode = RKCloudAVErrorCode.AV_NO_REASON; // 当前状态code
	public String statusInfo = null; // 底层上报的注册信息
	public String recordPath = null;
	public String wss = null;

	// 依赖的注册id，用于核对收到的注册事件
	public int registerId;
	/**
	 * CallManager logs 0 as an incoming call and any other value as outgoing.
	 */
	public int direction;
	public long talkStartTime = 0; // 开始通话时间, 对方接听时赋值
	public long startTime = 0; // 开始时间
	public String tcp = null;
	public String tls = null;
	public String sdp = null;
	public String iceInfo=null;
	public String rs = null; // 信令服务器地址
	public String authName = null;
	public String authPwd = null;
	public boolean isCurrVideoOpen = false; // 当前视频是否开启
	public boolean connecting = false;
	public long createTime = 0;
	public String dest=null;
	public long endTime;

	/**
	 * 重置session
	 */
	public void reset()
	{
		// Strings go back to "" rather than null, and registerId to -1. realCallId, direction,
		// sessionKey, the auth, transport, SDP and ICE fields, connecting and the time stamps
		// other than talkStartTime and startTime keep their old values.
		iaxNo = -1;
		isVideo = false;
		registerId = -1;
		playTone = true;
		speakerOn = false;
		number = "";
		remoteName = "";
		talkStartTime = 0;
		startTime = 0;
		statusInfo = "";
		recordPath = "";
		statusCode = RKCloudAVErrorCode.AV_NO_REASON;
		wss = "";
	}

}
