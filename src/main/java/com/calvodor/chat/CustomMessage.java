/*
 * Builds custom messages whose content format the sender and receiver agree on. buildMsg makes an
 * outgoing message from the current user, and buildReceivedMsg fills one from incoming fields.
 * Each builder logs and returns null when its checks fail.
 */
package com.calvodor.chat;

import android.text.TextUtils;

import com.calvodor.chat.util.ChatUtils;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;

import java.util.Locale;

/**
 * CustomMessage表示自定义的消息类型，继承自{@link RKCloudChatBaseMessage}，由于自定义的类型具体内容格式不确定，因此发送者和接收者双方约束自定义的类型格式，开发者设定内容格式，内容的长度限制在1k之内。
 *
 */
public class CustomMessage extends RKCloudChatBaseMessage {
    private static final String TAG = CustomMessage.class.getSimpleName();

	/**
	 * 消息类型
	 */
	public static final String TYPE = "CUSTOM";
	
	/**
	 * @see RKCloudChatBaseMessage#getType()
	 */
	@Override
	public String getType() {
		return TYPE;
	}

    /**
     * 创建发出去的自定义消息
     * @param chatId 不允许为空，不能超过50个字符
     * @param content 不能为空，不能超过1k字符
     * @return CustomMessage 实例
     */
	public static CustomMessage buildMsg (String chatId, String content) {
	    String sender = RKCloud.getUserName();
	    
		// Content is limited to 1024 characters as counted by String.length, not bytes, and the
		// sender must be a non-empty current user name.
		if (TextUtils.isEmpty(chatId) || chatId.length() > 50 || TextUtils.isEmpty(content) || content.length() > 1024 || TextUtils.isEmpty(sender)) {
			RKCloudLog.d(TAG, "buildMsg--params are error.");
			return null;
		}

        CustomMessage msg = new CustomMessage();
        msg.mMsgSerialNum = ChatUtils.generateMessageId();
        // Only this outgoing builder lower-cases the chat id; buildReceivedMsg stores the id as
        // given.
        msg.mChatId = chatId.toLowerCase(Locale.US);
        msg.mDirection = MSG_DIRECTION.SEND;
        msg.mSender = sender;
        msg.mStatus = MSG_STATUS.SEND_SENDING;
        msg.mMsgTime = System.currentTimeMillis() / 1000;
        msg.mCreatedTime = System.currentTimeMillis();
        msg.mContent = content;

        return msg;
    }
	
    /**
     * 创建接收到的自定义消息
     * @param chatId 不允许为空
     * @param sender 不允许为空
     * @param msgSerialNum 不允许为空
     * @param content 消息的内容
     * @param msgTime 消息的时间
     * @return CustomMessage实例
     */
	public static CustomMessage buildReceivedMsg (String chatId, String sender, String msgSerialNum, String content, long msgTime) {
		// Incoming messages are checked only for empty fields; neither the chat id length nor the
		// content length is limited here.
		if (TextUtils.isEmpty(chatId) || TextUtils.isEmpty(sender) || TextUtils.isEmpty(msgSerialNum) || TextUtils.isEmpty(content)) {
                RKCloudLog.d(TAG, "buildReceivedMsg--params are error.");
                return null;
            }

            CustomMessage msg = new CustomMessage();
            msg.mMsgSerialNum = msgSerialNum;
            msg.mChatId = chatId;
            msg.mSender = sender;
            // 根据发送者确定该消息的方向
            if (sender.equalsIgnoreCase(RKCloud.getUserName())) {
                msg.mDirection = MSG_DIRECTION.SEND;
                msg.mStatus = MSG_STATUS.READED;
            } else {
                msg.mDirection = MSG_DIRECTION.RECEIVE;
                msg.mStatus = MSG_STATUS.RECEIVE_RECEIVED;
            }
            // A zero or negative msgTime is replaced by the current time in seconds.
            msg.mMsgTime = msgTime > 0 ? msgTime : System.currentTimeMillis() / 1000;
            msg.mContent = content;

        return msg;
	}
}
