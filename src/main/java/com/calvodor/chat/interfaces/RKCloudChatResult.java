package com.calvodor.chat.interfaces;

/**
 * Result of an asynchronous chat query, e.g. the messages of RKCloudChatMessageManager.queryChatMsgs.
 */
public interface RKCloudChatResult<T> {
	/**
	 * 查询结果
	 */
	void onResult(T result);
}
