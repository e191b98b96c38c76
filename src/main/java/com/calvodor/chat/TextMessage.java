/*
 * Builds plain-text chat messages in two ways: buildMsg for text the current user sends, and
 * buildReceivedMsg for incoming text that already has a serial number and sender. Both builders
 * log and return null on bad input, lowercase the chat ID and record mMsgTime in seconds.
 * buildReceivedMsg passes the mention list through setAtUser, which filters it.
 */
package com.calvodor.chat;

import android.text.TextUtils;

import com.calvodor.chat.util.ChatUtils;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**纯文字会话消息**/
public class TextMessage extends RKCloudChatBaseMessage {
	
	private static final String logTag = TextMessage.class.getSimpleName();
	
	public static final String TYPE = "TEXT";
	
	@Override
	public String getType() {
		
		return TYPE;
	}
	
	/**
	 * 是否为草稿消息
	 */
	public boolean isDraftMsg() {
		
		return mIsDraft;
	}
	
	/**设置@用户信息，可通过构建一个JSONArray来设置，或传入"all"
	 * e.g
	 * 	 JSONArray array = new JSONArray();
	 *   array.put("aaaa");
	 *   array.put("bbbb");
	 *   textMessage.setAtUser(array.toString());
	 * **/
	public void setAtUser(String atUser) {
		
		try {
			if(!TextUtils.isEmpty(atUser)) {
				
				// Only "all" or a non-empty JSON array is stored. "[]" is ignored and malformed
				// JSON throws into the catch, so in those cases, and for null or empty input, the
				// previous mAtUser stays.
				if(!"all".equals(atUser) && (new JSONArray(atUser)).length() <= 0) {
					
					return;
				}
				
				this.mAtUser = atUser;
			}
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
	}
	
	/**获取@用户信息**/
	public String getAtUser() {
		
		return mAtUser;
	}
	
	/**
	 * 用来构建用户发送的消息
	 * @param chatId
	 * 			会话ID
	 * @param content
	 * 			消息内容
	 * @return
	 * 			文本类型会话消息
	 */
	public static TextMessage buildMsg(String chatId, String content) {

		String sender = RKCloud.getUserName();

		// Limits are a chat ID of 1–50 characters, content of 1–1024 characters and a non-empty
		// current user name; for example, a 1025-character text returns null.
		if (TextUtils.isEmpty(chatId) || chatId.length() > 50 || TextUtils.isEmpty(content) || content.length() > 1024 || TextUtils.isEmpty(sender)) {

			RKCloudLog.d(logTag, "buildMsg--params are error.");

			return null;
		}

		TextMessage message = new TextMessage();
		message.mMsgSerialNum = ChatUtils.generateMessageId();
		message.mChatId = chatId.toLowerCase(Locale.US);
		message.mDirection = MSG_DIRECTION.SEND;
		message.mSender = sender;
		message.mStatus = MSG_STATUS.SEND_SENDING;
		// Message time is in whole seconds, while mCreatedTime below is in milliseconds.
		message.mMsgTime = System.currentTimeMillis() / 1000;
		message.mCreatedTime = System.currentTimeMillis();
		message.mContent = content;

		return message; 
	}

	/**
	 * 构建收到的文本会话消息（不能用来构建用户发送的消息）
	 * 
	 * @param chatId
	 * 			会话ID
	 * @param sender
	 * 			发送者ID
	 * @param msgSerialNum
	 * 			消息序列号
	 * @param content
	 * 			消息内容
	 * @param atUser
	 * 			被@的用户id
	 * @param msgTime
	 * 			消息发送时间
	 * @return
	 * 			文本会话消息
	 */
	public static TextMessage buildReceivedMsg(String chatId, String sender, String msgSerialNum, String content, String atUser, long msgTime) {

		if (TextUtils.isEmpty(chatId) || TextUtils.isEmpty(sender) || TextUtils.isEmpty(msgSerialNum) ||  TextUtils.isEmpty(content)) {

			RKCloudLog.d(logTag, "buildReceivedMsg--params are error.");

			return null;
		}

		TextMessage message = new TextMessage();
		message.mMsgSerialNum = msgSerialNum;
		message.mChatId = chatId.toLowerCase(Locale.US);
		message.mSender = sender;
		
		// 如果sender等于当前用户，方向为SEND，状态为READED
		if (sender.equalsIgnoreCase(RKCloud.getUserName())) {
			
			message.mDirection = MSG_DIRECTION.SEND;
			message.mStatus = MSG_STATUS.READED;
			
		} else {
			
			message.mDirection = MSG_DIRECTION.RECEIVE;
			message.mStatus = MSG_STATUS.RECEIVE_RECEIVED;
		}
		
		message.setAtUser(atUser);
		// A non-positive msgTime, such as 0, falls back to the current time in seconds.
		message.mMsgTime = msgTime > 0 ? msgTime : System.currentTimeMillis() / 1000;
		message.mContent = content;

		return message;
	}
}
