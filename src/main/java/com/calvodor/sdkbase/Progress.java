/*
 * One progress update: the request type, requester id and percentage, which
 * HttpClients.parseResponse sends each time the value changes.
 */
package com.calvodor.sdkbase;

/**
 * 上传或下载进度
 */
public class Progress {
	public int type;
	public String requesterId;
	/** 进度值 0..100 */
	public int value;

	public Progress(int type, String requesterId, int value) {
		this.type = type;
		this.requesterId = requesterId;
		this.value = value;
	}
}
