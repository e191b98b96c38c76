/*
 * Holds a group-leave notice filled from an "LMG" payload. ChatMessage.parse rejects an empty
 * group id.
 */
package com.calvodor.chat.message;

public final class GroupLeaveMessage extends ChatMessage {
    public String groupId = null;// 群组id

    public int groupUserCount = 0;

    /**
     * Package-private and set from "srcname".
     */
    String opeUser = null;// 操作对象

    /**
     * The raw "leave" string as received.
     */
    public String leaver = null;// 舍弃的群组成员

    public long time = 0L;// 发送时间

    /**
     * When ChatMessage.parse fills the object and the payload has no "ltype", this becomes 0
     * rather than -1.
     */
    public int leaveType = -1;

    @Override
    public final String getType() {
        return "LMG";
    }

    @Override
    public final String toString() {
        StringBuffer sb = new StringBuffer("LMG" + "[");
        sb.append("groupId=").append(groupId).append(", ");
        sb.append("groupUserCount=").append(groupUserCount).append(", ");
        sb.append("opeUser=").append(opeUser).append(", ");
        sb.append("leaver=").append(leaver).append(", ");
        sb.append("leaveType=").append(leaveType).append(", ");
        sb.append("time=").append(time);
        sb.append("]");
        return sb.toString();
    }
}
