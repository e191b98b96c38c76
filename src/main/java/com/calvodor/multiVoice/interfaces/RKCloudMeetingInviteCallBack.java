/*
 * A single-method callback that delivers meeting invitations in a batch.
 */
package com.calvodor.multiVoice.interfaces;

import com.calvodor.multiVoice.RKCloudMeetingInvitedInfoBean;

import java.util.List;

/**
 * 收到多方会议邀请的回调，由应用实现
 */
public interface RKCloudMeetingInviteCallBack {
    /**
     * Takes a list, so one call may carry several invitations.
     */
    void onInviteToMeeting(List<RKCloudMeetingInvitedInfoBean> invitedInfos);
}
