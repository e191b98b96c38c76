/*
 * Holds a group ownership-transfer notice filled from a "TRG" payload. toString prints its fields
 * for logging.
 */
package com.calvodor.chat.message;

/**
 * 群主转移message
 */
public final class GroupTransferMessage extends ChatMessage {

    /**
     * Read from "gid". ChatMessage.parse does not check it, so it can be "".
     */
    public String groupId;

    // 发送者用户名称
    public String sender;

    /**
     * Set from "owner".
     */
    public String groupCreator;

    public long time;

    @Override
    public final String getType() {
        return "TRG";
    }

    @Override
    public final String toString() {
        // Prints the fields in a fixed order for logging.
        StringBuffer sb = new StringBuffer("TRG" + "[");
        sb.append("groupId=").append(groupId).append(", ");
        sb.append("groupCreater=").append(groupCreator).append(", ");
        sb.append(", time=").append(time).append(", ");
        sb.append("sender=").append(sender);
        sb.append("]");
        return sb.toString();
    }
}
