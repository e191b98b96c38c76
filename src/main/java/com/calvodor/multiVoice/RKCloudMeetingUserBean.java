/*
 * Mutable holder for one attendee's account and mute flag; a new bean starts unmuted with a null
 * account.
 */
package com.calvodor.multiVoice;

public class RKCloudMeetingUserBean {

    /**
     * Package-private, so code in this package can read the fields without the getters.
     */
    String attendeeAccount;
    boolean mute;

    public RKCloudMeetingUserBean() {
        mute = false;
    }

    public void setAttendeeAccount(String attendeeAccount) {
        this.attendeeAccount = attendeeAccount;
    }

    /**
     * 用户账号
     */
    public String getAttendeeAccount() {
        return attendeeAccount;
    }

    /**
     * 当前用户是否已mute
     */
    public boolean isMute() {
        return mute;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }
}
