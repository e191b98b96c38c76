package com.calvodor.multiVoice;

import com.calvodor.multiVoice.interfaces.RKCloudMeetingRequestCallBack;
import com.calvodor.multiVoice.interfaces.RKCloudMeetingStateCallBack;

import java.util.List;
import java.util.Map;

/**
 * Meeting operations exposed through RKCloudMeeting.rkCloudMeetingManager, which is usable only
 * between RKCloudMeeting.init and unInit. dial takes the attendees as one String, while
 * inviteAttendees takes a List. The state callback passed to dial or joinMeeting also receives
 * later progress notifications, not just the first success or failure.
 */
public abstract class RKCloudMeetingManager {

    /**
     * 发起多方通话
     *
     * @param attendeeAccounts  需要进行通话的对象集合
     * @param callBack          发起呼叫操作回调所需的callBack，成功、失败之后，通话进度的的通知都要callBack进行回调(参数值详见{@link RKCloudMeetingStateCallBack}里的回调形参处)
     */
    public abstract void dial(final String attendeeAccounts, final RKCloudMeetingStateCallBack callBack);

    /**
     * 邀请与会者
     *
     * @param attendeeAccounts  需要进行通话的对象集合
     * @param extension         邀请人所处的临时会议id
     * @param callBack          邀请人操作回调所需的callBack，成功、失败之后的回调
     */
    public abstract void inviteAttendees(List<String> attendeeAccounts, final String extension,final RKCloudMeetingRequestCallBack callBack);

    /**
     * 接受邀请加入会议
     *
     * @param meetingInvitedInfoBean 放在{@link RKCloudMeetingInvitedInfoBean}类中的回调信息
     * @param callBack          操作回调所需的callBack，成功、失败之后的回调(参数值详见{@link RKCloudMeetingStateCallBack}里的回调形参处)
     */
    public abstract void joinMeeting(RKCloudMeetingInvitedInfoBean meetingInvitedInfoBean, final RKCloudMeetingStateCallBack callBack);


    /**
     * 设置mute
     *
     * @param mute          当前是否禁言
     */
    public abstract void mute(boolean mute);

    /**
     * 结束当前会议，挂断电话
     */
    public abstract void hangup();

    /**
     * 获取与会者信息列表
     *
     */
    public abstract Map<String, RKCloudMeetingUserBean> getAttendeeInfos();

    /**
     * 返回正在通话的会议详情相关资料(参数值详见{@link RKCloudMeetingInfo})
     *
     * @return 正在进行的会议信息, 如果为null, 表示当前没有正在进行的会议
     */
    public abstract RKCloudMeetingInfo getMeetingInfo();

    /**
     * 获取当前会议的时间
     *
     * @return 正在进行的会议时间
     */
    public abstract long getMeetingProgressTime();
}
