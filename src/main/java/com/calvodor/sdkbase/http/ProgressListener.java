/*
 * Receives the cumulative byte count that MultipartUploadEntity has written so far.
 */
package com.calvodor.sdkbase.http;

/**
 * 上传进度侦听
 */
public interface ProgressListener {
	void onProgress(long transferredBytes);
}
