/*
 * A callback with two outcomes: an untyped result or an error code.
 */
package com.calvodor.multiVoice.interfaces;

/**
 * 会议请求操作（如邀请与会者）的结果回调，由应用实现
 */
public interface RKCloudMeetingRequestCallBack {
    void onSuccess(Object result);

    void onFailed(int errorCode);
}
