/*
 * Builds tip messages, such as group join or leave notices, as outgoing messages from the current
 * user that start in the READED state rather than sending. Input is checked against the same
 * length limits as text messages, and any failure logs and yields null.
 */
package com.calvodor.chat;

import android.text.TextUtils;

import com.calvodor.chat.util.ChatUtils;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;

public class TipMessage extends RKCloudChatBaseMessage {
	
	private final static String logTag = TipMessage.class.getSimpleName();

	public static final String TYPE = "TIP";
	
	public static final String FLAG_JOIN_GROUP = "JOIN_EVENT";
	public static final String FLAG_LEAVE_GROUP = "LEAVE_EVENT";

	@Override
	public String getType() {
		
		return TYPE;
	}
	
	/**
	 * 会话提示消息构建接口
	 * 
	 * @param chatId
	 * 			会话ID
	 * @param content
	 * 			消息内容(比如：TipMessage.FLAG_JOIN_GROUP表示加入群聊)
	 * @param msgTime
	 * 			消息时间
	 * @return
	 * 			提示类型会话消息
	 */
	public static TipMessage buildMsg(String chatId, String content, long msgTime) {

		String sender = RKCloud.getUserName();

		if (TextUtils.isEmpty(chatId) || chatId.length() > 50 || TextUtils.isEmpty(content) || content.length() > 1024 || TextUtils.isEmpty(sender)) {

			RKCloudLog.d(logTag, "buildMsg--params are error.");

			return null;
		}

		TipMessage message = new TipMessage();
		message.mMsgSerialNum = ChatUtils.generateMessageId();
		message.mChatId = chatId;
		message.mDirection = MSG_DIRECTION.SEND;
		message.mSender = sender;
		message.mStatus = MSG_STATUS.READED;
		// msgTime is stored exactly as given, with no fallback for zero, and the chat ID keeps its
		// original case here.
		message.mMsgTime = msgTime;
		message.mCreatedTime = System.currentTimeMillis();
		message.mContent = content;

		return message; 
	}
}
