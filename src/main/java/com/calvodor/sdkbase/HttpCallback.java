/*
 * Callback a Request carries to receive its final Result and its transfer Progress updates.
 */
package com.calvodor.sdkbase;

/**
 * Http请求结果回调
 */
public interface HttpCallback {
	void onThreadResponse(Result result);

	void onThreadProgress(Progress progress);
}
