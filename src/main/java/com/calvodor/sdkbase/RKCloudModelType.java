package com.calvodor.sdkbase;

/**
 * 异步请求类型
 * 
 */

public class RKCloudModelType {
	public static final int PPM = 0;// pim请求
	public static final int CHAT = 1; // 聊天请求
	public static final int AV = 2; // 视频请求
	public static final int MULTIVOICE = 3; // 多人会议请求
}
