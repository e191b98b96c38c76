package com.calvodor.av;

/**
 * SDK 为应用提供的音视频状态码
 *
 */
public class RKCloudAVCallState
{
	// 待机状态
	public static final int AV_CALL_STATE_IDLE = 0;
	// 准备状态
    public static final int AV_CALL_STATE_PREPARING = 1;
    // 拨出
    public static final int AV_CALL_STATE_RINGBACK = 2;
    // 振铃中
    public static final int AV_CALL_STATE_RINGIN = 3;
    // 开始语音
    public static final int AV_CALL_STATE_ANSWER = 4;
    // 挂断
    public static final int AV_CALL_STATE_HANGUP = 5;
    // 正在等待对方回应
    public static final int AV_CALL_STATE_CONNECTING = 6;
    // 开始音视频初始化
    public static final int AV_CALL_STATE_VIDEO_INIT = 11;
    // 开始视频
    public static final int AV_CALL_STATE_VIDEO_START = 12;
    // 关闭视频
    public static final int AV_CALL_STATE_VIDEO_STOP = 13;
    // 非法接收方
    public static final int AV_CALL_STATE_ILLEGAL_RECEIVER = 14;
}
