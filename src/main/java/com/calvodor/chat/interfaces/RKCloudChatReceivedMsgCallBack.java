/*
 * Callbacks through which received chat messages reach the caller: one message with its single or
 * group chat, several messages grouped by chat, or the id of a message that has changed.
 */
package com.calvodor.chat.interfaces;

import com.calvodor.chat.RKCloudChatBaseChat;
import com.calvodor.chat.RKCloudChatBaseMessage;

import java.util.List;
import java.util.Map;

public interface RKCloudChatReceivedMsgCallBack {
	/**
	 * 接收到新消息
	 * @param classify 单聊或群聊
	 */
	void onReceivedMsg(RKCloudChatBaseChat classify,RKCloudChatBaseMessage message);
	
	/**
	 * 接收到多条新消息，按会话分组
	 */
	void onReceivedMsgs(Map<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>> receivedMessageList);

	/**
	 * 消息发生了变化
	 */
	void onMsgHasChanged(String messageId);
}
