/*
 * Sends business-layer log calls to CloudLogger, with one static method per level plus one that
 * takes the level as an argument. setRKCloudLogCallBack hands a callback to CloudLogger.
 */
package com.calvodor.sdkbase;

import com.calvodor.log.CloudLogger;
import com.calvodor.sdkbase.interfaces.RKCloudLogCallBack;

/**
 * 业务层的日志统一交给SDK处理
 *
 */
public class RKCloudLog {
	
    /**
     * 设置日志回调接口
     *
     */
    public static void setRKCloudLogCallBack(RKCloudLogCallBack rkCloudLogCallBack){
    	CloudLogger.setCallBack(rkCloudLogCallBack);
    }

    /**
     * 打印日志等级是VERBOSE
     *
     */
	public synchronized static void v(String tag, String msg) {
		// Every logging method here synchronizes on the RKCloudLog class, so calls from different
		// threads reach CloudLogger one at a time.
		CloudLogger.verbose(tag, msg);
	}

	/**
	 * 打印日志等级是DEBUG
	 *
	 */
	public synchronized static void d(String tag, String msg) {
		CloudLogger.debug(tag, msg);
	}

	/**
	 * 打印日志等级是INFO
	 *
	 */
	public synchronized static void i(String tag, String msg) {
		CloudLogger.info(tag, msg);
	}

	/**
	 * 打印日志等级是ERROR
	 *
	 */
	public synchronized static void e(String tag, String msg){
		CloudLogger.error(tag, msg);
	}

	/**
	 * 打印日志等级是WARN
	 *
	 */
	public synchronized static void w(String tag, String msg){
		CloudLogger.warn(tag, msg);
	}

	/**
	 * 打印日志等级
	 *
	 */
	public synchronized static void log(int asLevel, String tag, String msg){
		// asLevel is passed to CloudLogger.logAt unchanged, and its range is not checked here.
		CloudLogger.logAt(asLevel, tag, msg);
	}
}
