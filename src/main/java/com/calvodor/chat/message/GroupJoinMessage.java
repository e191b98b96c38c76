/*
 * Holds a group-join notice filled from a "JMG" payload. ChatMessage.parse rejects a missing or
 * empty group id, so a parsed instance always has one.
 */
package com.calvodor.chat.message;

public final class GroupJoinMessage extends ChatMessage {

    public String groupId = null;

    /**
     * Taken from "total" with optInt, so it is 0 when absent.
     */
    public int groupUserCount = 0;

    /**
     * Set from "srcname".
     */
    public String inviter = null;

    /**
     * The raw "join" string as received; it is not split into separate users.
     */
    public String invitees = null;

    public long time = 0L;

    @Override
    public final String getType() {
        return "JMG";
    }

    @Override
    public final String toString() {
        // The label in the output is spelled exactly as written here.
        StringBuffer sb = new StringBuffer("JMG" + "[");
        sb.append("groupId=").append(groupId).append(", ");
        sb.append("gourpUserCount=").append(groupUserCount).append(", ");
        sb.append("inviter=").append(inviter).append(", ");
        sb.append("invitees=").append(invitees).append(", ");
        sb.append("time=").append(time);
        sb.append("]");
        return sb.toString();
    }
}
