/*
 * Builds text messages that exist only on this device, with the direction given by the caller and
 * a status that is always READED. The chat id and sender must be 1 to 50 characters and the
 * content 1 to 1024; otherwise the result is null.
 */
package com.calvodor.chat;

import android.text.TextUtils;

import com.calvodor.chat.util.ChatUtils;
import com.calvodor.sdkbase.RKCloudLog;

import java.util.Locale;

public class LocalMessage extends RKCloudChatBaseMessage {

	// 当前文字消息的类型
	public static final String TYPE = "LOCAL_TEXT";
	// Log的Tag
	private static final String TAG = LocalMessage.class.getSimpleName();

	@Override
	public String getType() {
		return TYPE;
	}

	/**
	 * 构造发送方向的本地文本消息
	 * 
	 * @param chatId
	 *            接收方Id
	 * @param content
	 *            消息内容
	 * @param sender
	 *            该消息的发送方
	 * @return {@link LocalMessage} 文本消息对象
	 */
	public static LocalMessage buildSendMsg(String chatId, String content, String sender) {
		// Here the sender comes from the caller rather than from the logged-in user name.
		return createMessage(chatId, content, sender, MSG_DIRECTION.SEND, MSG_STATUS.READED);
	}

	/**
	 * 构造接收到的本地文本消息
	 * 
	 * @param chatId
	 *            接收方Id
	 * @param content
	 *            消息内容
	 * @param sender
	 *            该消息的发送方
	 * @return {@link LocalMessage} 文本消息对象
	 */
	public static LocalMessage buildReceivedMsg(String chatId, String content, String sender) {
		return createMessage(chatId, content, sender, MSG_DIRECTION.RECEIVE, MSG_STATUS.READED);
	}

	private static LocalMessage createMessage(String chatId, String content, String sender, MSG_DIRECTION direction,
			MSG_STATUS status) {

		// Any failed check, including a null direction or status, yields null instead of a partly
		// filled message.
		if (TextUtils.isEmpty(chatId) || chatId.length() > 50 || TextUtils.isEmpty(content) || content.length() > 1024
				|| TextUtils.isEmpty(sender) || sender.length() > 50 || direction == null || status == null) {
			RKCloudLog.d(TAG, "buildMsg--params are error.");
			return null;
		}

		LocalMessage localMessage = new LocalMessage();

		localMessage.mMsgSerialNum = ChatUtils.generateMessageId();
		// A fixed locale keeps the lower-cased chat id the same on every device language.
		localMessage.mChatId = chatId.toLowerCase(Locale.US);
		localMessage.mDirection = direction;
		localMessage.mSender = sender;
		localMessage.mStatus = status;

		// mMsgTime is in seconds; mCreatedTime is in milliseconds.
		localMessage.mMsgTime = System.currentTimeMillis() / 1000;
		localMessage.mCreatedTime = System.currentTimeMillis();
		localMessage.mContent = content;

		return localMessage;
	}

}
