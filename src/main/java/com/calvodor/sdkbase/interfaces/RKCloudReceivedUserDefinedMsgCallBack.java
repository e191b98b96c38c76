/*
 * Delivers app-defined messages either singly, with the sender and time, or batched as JSON text.
 */
package com.calvodor.sdkbase.interfaces;

/**
 * 用户自定义消息回调
 */
public interface RKCloudReceivedUserDefinedMsgCallBack {
	void onReceivedUserDefinedMsg(String sender, String content, long time);

	void onReceivedUserDefinedMsgs(String json);
}
