/*
 * Message revocation with wire code "MSR". ChatMessage.parse hands it the whole JSON object, and
 * that caller sets serialNumber once this method returns. All fields are private and set only by
 * parse, and getRevokedId is the only field exposed.
 */
package com.calvodor.chat.message;

import org.json.JSONObject;

/**
 * 撤销消息Message
 */
public final class MessageRevokeMessage extends ChatMessage {

    /**
     * 消息id
     */
    private String messageId;

    /**
     * 被撤销消息id
     */
    private String revokedId;

    /**
     * 消息发送者userId
     */
    private String srcUid;
    
    /**
     * 发送者名称
     */
    private String srcName;

    /**
     * 发送时间
     */
    private long time;

    /**
     * 解析JSON串
     */
    public static MessageRevokeMessage parse(JSONObject jsonMsg) {
        // Uses the lenient getters, so absent keys give "" or 0. Nothing is validated and no
        // exception is thrown for missing fields.
        MessageRevokeMessage msg = new MessageRevokeMessage();
        msg.messageId = ChatMessage.getString(jsonMsg, "id");
        // The id of the earlier message being withdrawn, which is different from this message's
        // own "id".
        msg.revokedId = ChatMessage.getString(jsonMsg, "revokeid");
        msg.srcUid = ChatMessage.getString(jsonMsg, "src");
        msg.srcName = ChatMessage.getString(jsonMsg, "srcname");
        msg.time = ChatMessage.getLong(jsonMsg, "time");
        return msg;
    }

    /**
     * 获取消息类型
     */
    @Override
    public String getType() {
        return "MSR";
    }

    /**
     * Returns "" when the payload had no "revokeid".
     */
    public String getRevokedId() {
        return revokedId;
    }

    @Override
    public String toString() {
        // Prints every field, then the type code, for logging.
        StringBuffer sb = new StringBuffer("MSR" + "[");
        sb.append("mId=").append(messageId).append(", ");
        sb.append("mRevokedId=").append(revokedId).append(", ");
        sb.append("mSrcUid=").append(srcUid).append(", ");
        sb.append("mSrcName=").append(srcName).append(", ");
        sb.append("mTime=").append(time).append(", ");
        sb.append("TYPE=" + "MSR").append("]");
        return sb.toString();
    }
}
