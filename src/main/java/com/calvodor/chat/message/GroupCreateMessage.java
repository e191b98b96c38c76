/*
 * Holds a group-creation notice filled from a "CMG" payload: group id and name, member total,
 * creator name, description and mask.
 */
package com.calvodor.chat.message;

public final class GroupCreateMessage extends ChatMessage {
    public long time;

    public String sender;

    public String groupId;

    public String groupName;

    /**
     * Read from the payload's "total".
     */
    public int groupUserCounts;

    public String description;

    /**
     * When ChatMessage.parse fills the object and the payload has no "mask", this becomes 0. The
     * -1 default stays only when parse does not fill the object.
     */
    public int mask = -1;

    @Override
    public final String getType() {
        return "CMG";
    }

    @Override
    public final String toString() {
        // Leaves out mask.
        StringBuffer sb = new StringBuffer("CMG" + "[");
        sb.append("groupId=").append(groupId).append(", ");
        sb.append("groupName=").append(groupName).append(", ");
        sb.append("groupUserCounts=").append(groupUserCounts).append(", ");
        sb.append("time=").append(time).append(", ");
        sb.append("sender=").append(sender).append(", ");
        sb.append("groupDescription=").append(description);
        sb.append("]");
        return sb.toString();
    }
}
