package com.calvodor.chat.interfaces;

/**
 * Outcome of an asynchronous chat request: progress, then success or failure.
 */
public interface RKCloudChatRequestCallBack {
    /**
     * 收到成功消息
     *
     * @param result 返回结果
     */
    void onSuccess(Object result);

    /**
     * 收到进度
     */
    void onProgress(int progress);

    /**
     * 收到失败消息
     */
    void onFailed(int errorCode, Object data);
}
