package com.calvodor.android.lps;

/**
 * 推送消息侦听
 */
public interface RKPushMessageListener {
	/** 收到推送的一行消息 */
	void onReciveMessage(String lpsUrl, String message);

	/** 鉴权结果 */
	void onReciveAuthResult(String lpsUrl, boolean result);

	/** 连接状态变化 */
	void onConnectionChange(String lpsUrl, ConnectState state);
}
