package com.calvodor.av.session;

/** 音视频模块的请求类型（与核心的 RequestKinds 分开） */
public final class AVConstants
{
	public static final int MODULE = 201; // pushMessage.do
	public static final int NEW_CALL_REQUEST = 202; // newCall.do
	public static final int GET_RS_REQUEST = 203; // getRs.do
}
