package com.calvodor.av.interfaces;

/**
 * 开放给开发者监听通话记录接口
 *
 */
public interface RKCloudAVNewCallCallBack {

	/**
	 * 新呼叫回调
	 * 
	 * @param hiscallNo
	 *            对方号码
	 * @param isincomming
	 *            true: 来电
	 *            <p>
	 *            false: 去电
	 */
	void onNewCall(String hiscallNo, boolean isincomming);

	/**
	 * 未接来电回调
	 * 
	 * @param hiscallNo
	 *            对方号码
	 * @param isincomming
	 *            true: 来电
	 *            <p>
	 *            false: 去电
	 * @param time
	 *            呼入时间
	 */
	void onMissedCall(String hiscallNo, boolean isincomming, long time);
}
