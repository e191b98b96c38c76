/*
 * Static facade that forwards tagged log messages to CloudLogger while holding the class lock for
 * each call; error is sent at warn level.
 */
package com.calvodor.android.lps.log;

import com.calvodor.log.CloudLogger;

public final class Logger {

	public synchronized static void info(String tag,String info){
		CloudLogger.info(tag, info);
	}

	public synchronized static void error(String tag,String info){
		CloudLogger.warn(tag, info);
	}

	public synchronized static void log(int priority,String tag,String info, Throwable t) {
		CloudLogger.logAtWithThrowable(priority, tag, info, t);
	}
	
	public synchronized static void log(int priority,String tag,String info) {
		log(priority,tag,info,null);
	}
}
