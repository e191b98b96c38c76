package com.calvodor.multiVoice.interfaces;

/**
 * 会议状态回调，由应用实现
 */
public interface RKCloudMeetingStateCallBack {
    /**
     * 通话状态：1 呼叫中，5 加入中，2 已拨出，3 会议中，4 已结束；reason 为原因码
     */
    void onCallStateCallback(int state, int reason);

    /**
     * 与会者状态：1 加入，2 退出，3 取消静音，4 静音
     */
    void onConfMemberStateChangeCallBack(String account, int state);

    /**
     * 与会者列表已同步
     */
    void onConfStateSYNCallBack();
}
