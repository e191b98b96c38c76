/*
 * Integer codes stored in Request.type to tell core SDK requests apart. Result carries the same
 * code back to the callback.
 */
package com.calvodor.sdkbase.message;

/**
 * SDK核心请求类型
 */
public final class RequestKinds {
	public static final int GET_PROFILE = 1; // 获取用户配置
	public static final int GET_PROFILE_WITH_MID = 2; // 获取用户配置（带小米注册id）
	public static final int ACK_MESSAGE = 3; // 确认消息
	public static final int GET_MESSAGE = 4; // 获取消息
}
