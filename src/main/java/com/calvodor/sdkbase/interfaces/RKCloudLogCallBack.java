/*
 * Receives each log line with its level and tag, so the app can route SDK logging.
 */
package com.calvodor.sdkbase.interfaces;

/**
 * 日志回调
 */
public interface RKCloudLogCallBack {
	void onLog(int level, String tag, String msg);
}
