package com.calvodor.multiVoice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One meeting invitation (an "INV" message): the meeting id and the inviter's extension.
 */
public class RKCloudMeetingInvitedInfoBean {

    private String meetingId;
    private String extension;

    /**
     * Returns null when the text is not JSON; a missing field reads as null.
     */
    public static RKCloudMeetingInvitedInfoBean parseJson(String json) {
        try {
            JSONObject object = new JSONObject(json);
            RKCloudMeetingInvitedInfoBean bean = new RKCloudMeetingInvitedInfoBean();
            bean.meetingId = object.has("meetingid") ? object.getString("meetingid") : null;
            bean.extension = object.has("extension") ? object.getString("extension") : null;
            return bean;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * 会议id
     */
    public String getMeetingId() {
        return meetingId;
    }

    /**
     * 邀请人所处的临时会议id
     */
    public String getExtension() {
        return extension;
    }
}
