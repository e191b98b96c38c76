/*
 * Abstract base for meeting details: the two mode codes, the extension key identifying a meeting
 * and its current call state.
 */
package com.calvodor.multiVoice;

public abstract class RKCloudMeetingInfo {
    /**
     * 通话模式：多方通话
     */
    public static final String MEETING_TYPE_MUTLMEETING = "1";
    /**
     * 通话模式：对讲
     */
    public static String MEETING_TYPE_INTERCOM = "2";

    /**
     * 标记会议的唯一key
     */
    public String extension;
    /**
     * 标记在会话中当前的通话状态
     */
    public int callState;
}
