/*
 * Carries only a group id from a "GUP" payload. ChatMessage.parse throws on an empty id, so a
 * parsed instance always has a non-empty groupId.
 */
package com.calvodor.chat.message;

public final class GroupUpdateMessage extends ChatMessage {
    public String groupId;

    @Override
    public final String getType() {
        return "GUP";
    }

    @Override
    public final String toString() {
        StringBuffer sb = new StringBuffer("GUP" + "[");
        sb.append("groupId=").append(groupId);
        sb.append("]");
        return sb.toString();
    }

}
