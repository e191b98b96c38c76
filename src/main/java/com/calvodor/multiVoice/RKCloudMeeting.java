/*
 * Static entry point for multi-party voice meetings: init publishes the manager, registers the
 * invite callback and routes MULTIVOICE messages to MeetingManagerImpl's shared instance, and
 * unInit resets that instance and clears the field. rkCloudMeetingManager stays null until init
 * runs.
 */
package com.calvodor.multiVoice;

import com.calvodor.multiVoice.meeting.MeetingManagerImpl;
import com.calvodor.multiVoice.interfaces.RKCloudMeetingInviteCallBack;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudModelType;

public class RKCloudMeeting {
    private RKCloudMeeting(){

    }

    /**
     * 多方电话会议接口
     */
    public static RKCloudMeetingManager rkCloudMeetingManager = null;

    public static void init(RKCloudMeetingInviteCallBack inviteCallBack) {
        rkCloudMeetingManager = MeetingManagerImpl.getInstance();
        MeetingManagerImpl.getSharedInstance().setInviteCallback(inviteCallBack);
        // 3：多方会议的消息类型
        RKCloud.setMessageCallBack(RKCloudModelType.MULTIVOICE, MeetingManagerImpl.getSharedInstance());
    }

    /**
     * Does nothing when init never ran or unInit already cleared the manager.
     */
    public static void unInit() {
        if (rkCloudMeetingManager != null) {
           MeetingManagerImpl.getSharedInstance().reset();
            rkCloudMeetingManager = null;
        }
    }
}
