/*
 * Holds one group chat message filled by ChatMessage.parse from a "GMG" payload. msgType decides
 * which content fields carry values, and toString prints most fields for logging.
 */
package com.calvodor.chat.message;

public final class GroupChatMessage extends ChatMessage {
    /**
     * Package-private and set from "src"; toString leaves it out.
     */
    String senderId;

    /**
     * Set from the payload's "id".
     */
    public String msgSerialNum;

    public String groupId;

    public String sender;

    public long time;

    /**
     * The uppercased mime type. TEXT and CUSTOM fill content; IMAGE, AUDIO, VIDEO and FILE fill
     * the file fields.
     */
    public String msgType;

    public String extension;

    public String content;

    /**
     * Set only for file-based types and otherwise left at 0; fileSize and fileName follow the same
     * rule.
     */
    public long fileId;

    public long fileSize;

    public String fileName;

    /**
     * Filled only for AUDIO and VIDEO.
     */
    public int duration;

    // 缩略图fileId
    public long thumbFileId;

    /**
     * Read from "remind" only for TEXT messages.
     */
    public String reminder;

    @Override
    public final String getType() {
        return "GMG";
    }

    @Override
    public final String toString() {
        // Leaves out senderId and reminder.
        StringBuffer sb = new StringBuffer("GMG" + "[");
        sb.append("groupId=").append(groupId).append(", ");
        sb.append("msgSerialNum=").append(msgSerialNum).append(", ");
        sb.append("sender=").append(sender).append(", ");
        sb.append("time=").append(time).append(", ");
        sb.append("msgType=").append(msgType).append(", ");
        sb.append("extension=").append(extension).append(", ");
        sb.append("content=").append(content).append(", ");
        sb.append("fileId=").append(fileId).append(", ");
        sb.append("thumbFileId=").append(thumbFileId).append(", ");
        sb.append("fileSize=").append(fileSize).append(", ");
        sb.append("fileName=").append(fileName).append(", ");
        sb.append("duration=").append(duration);
        sb.append("]");
        return sb.toString();
    }
}
