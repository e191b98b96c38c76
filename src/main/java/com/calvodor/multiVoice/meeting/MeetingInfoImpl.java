package com.calvodor.multiVoice.meeting;

import com.calvodor.multiVoice.RKCloudMeetingInfo;

/**
 * The meeting info that MeetingManagerImpl.getMeetingInfo returns.
 */
final class MeetingInfoImpl extends RKCloudMeetingInfo {
}
