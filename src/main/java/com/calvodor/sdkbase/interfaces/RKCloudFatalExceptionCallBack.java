/*
 * Notifies the app of an account-level fatal condition as an integer code.
 */
package com.calvodor.sdkbase.interfaces;

/**
 * 系统级异常回调：1 帐号在其它地方登录，2 帐号被禁用
 */
public interface RKCloudFatalExceptionCallBack {
	void onRKCloudFatalException(int errorCode);
}
