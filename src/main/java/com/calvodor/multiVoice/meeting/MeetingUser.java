package com.calvodor.multiVoice.meeting;

import com.calvodor.multiVoice.RKCloudMeetingUserBean;

/**
 * <p>
 * 开发者无需关心此类
 * </p>
 * 多人通话中与会用户信息
 * 
 */
public final class MeetingUser extends RKCloudMeetingUserBean {
	// 与会状态
	public int state = 0;

	// 用户id
	public String uid;

	// 与会角色
	public int role;
}
