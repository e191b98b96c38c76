/*
 * Builds request ids from the current user id, the current time and a rolling sequence number,
 * under a class-wide lock so each call advances the sequence exactly once.
 */
package com.calvodor.multiVoice.crypto;

import com.calvodor.sdkbase.RKCloud;

import java.util.Locale;

/**
 * 
 * 请求id生成器
 * 
 */
public final class RequestIdGenerator {
	private static int counter = 0; // 请求序号, 范围[0, 99]循环

	/**
	 * 获取下一个请求id, 该方法已经实现了同步锁
	 * 
	 * @return 生成的请求id
	 */
	public static synchronized String nextRequestId() {
		// The increment comes first, so the first id uses 1; after 99 the counter wraps to 0.
		if(++counter >= 100){
			counter = 0;
		}
		
		String nextRequestId = "";
		if(counter < 10){
			String format = "";
			nextRequestId = String.format(Locale.US, format, RKCloud.getUid(), System.currentTimeMillis(), counter);
		}else{
			String format = "";
			nextRequestId = String.format(Locale.US, format, RKCloud.getUid(), System.currentTimeMillis(), counter);
		}

		return nextRequestId;
	}
}
