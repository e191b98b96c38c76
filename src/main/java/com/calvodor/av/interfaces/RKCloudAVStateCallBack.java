package com.calvodor.av.interfaces;

/**
 * 音视频通话状态回调接口
 */
public interface RKCloudAVStateCallBack {
	/**
	 * @param state 通话状态，见 RKCloudAVCallState
	 * @param reason 原因码，见 RKCloudAVErrorCode
	 */
	void onStateCallBack(int state, int reason);
}
