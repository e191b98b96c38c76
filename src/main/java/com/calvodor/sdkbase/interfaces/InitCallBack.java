/*
 * Reports the outcome of SDK initialization: success, or failure with an integer error code.
 */
package com.calvodor.sdkbase.interfaces;

/**
 * SDK初始化结果回调
 */
public interface InitCallBack {
	void onSuccess();

	void onFail(int errorCode);
}
