/*
 * Static logger that, while enabled, adds the calling method and line number to each message,
 * prints it to logcat, passes it to an optional callback, and appends a timestamped UTF-8 line to
 * a per-day file. The enable flag, the context, the open stream, the open flag and the current
 * file date are static and shared by every caller. A context must be set before anything reaches a
 * file. The file is opened on the first write and switched when the date changes. Files dated ten
 * or more days back are deleted when an existing log directory is opened.
 */
package com.calvodor.log;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.calvodor.sdkbase.interfaces.RKCloudLogCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.nio.channels.FileLock;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * sdk内部使用的日志系统
 *
 */
public final class CloudLogger {

	// 日志文件的可用句柄
	private static FileOutputStream fileStream = null;
	// 当前文件是否启用了
	private static boolean fileOpened = false;
	// 上下文
	private static Context context = null;
	// 是否启用日志
	private static boolean enable = false;
	// 当前日记文件的日期
	private static String currentFileDate = null;

	// 回调
	private static RKCloudLogCallBack callBack = null;
	
    /**
     * A null argument stops forwarding; otherwise the callback gets the logcat level, the tag and
     * the message, already prefixed with the caller location.
     */
    public static void setCallBack(RKCloudLogCallBack logCallBack)
    {
    	callBack = logCallBack;
    }
    
	/**
	 * When false, the five level methods return before doing anything, and writeBytes skips the
	 * file on every path.
	 */
	public static void setEnabled(boolean enabled) {
		enable = enabled;
	}

	/**
	 * 设置日志系统的上下文
	 *
	 * @param ctx
	 */
	public static void setContext(Context ctx) {
		// Only the package name is read from the context, to build the log directory; until it is
		// set, messages still reach logcat but no file is written.
		context = ctx;
	}

	/**
	 * 记录一个logCat级别是verbose的日志
	 *
	 * @param tagString
	 * @param message
	 */
	public static void verbose(String tagString, String message) {
		if (!enable) {
			return;
		}
		// Builds, for example, "onCreate[42] : started" from the method and line that called this
		// level method.
		message = getCallerLocation() + " : " + message;
		// The file gets the line before logcat and the callback do, so a callback that throws
		// cannot lose the file line.
		writeFormattedLog(tagString, message);
		Log.v(tagString, message);
		
		//回调通知客户
		if(callBack != null)
		{
			callBack.onLog(Log.VERBOSE, tagString, message);
		}
	}

	/**
	 * 记录一个logCat级别是debug的日志
	 *
	 * @param tagString
	 * @param message
	 */
	public static void debug(String tagString, String message) {
		if (!enable) {
			return;
		}
		message = getCallerLocation() + " : " + message;
		writeFormattedLog(tagString, message);
		Log.d(tagString, message);
		
		//回调通知客户
		if(callBack != null)
		{
			callBack.onLog(Log.DEBUG, tagString, message);
		}
	}

	/**
	 * 记录一个logCat级别是info的日志
	 *
	 * @param tagString
	 * @param message
	 */
	public static void info(String tagString, String message) {
		if (!enable) {
			return;
		}
		message = getCallerLocation() + " : " + message;
		writeFormattedLog(tagString, message);
		Log.i(tagString, message);
		
		//回调通知客户
		if(callBack != null)
		{
			callBack.onLog(Log.INFO, tagString, message);
		}
	}

	/**
	 * 记录一个logCat级别是error的日志
	 *
	 * @param tagString
	 * @param message
	 */
	public static void error(String tagString, String message) {
		if (!enable) {
			return;
		}
		message = getCallerLocation() + " : " + message;
		writeFormattedLog(tagString, message);
		Log.e(tagString, message);
		
		//回调通知客户
		if(callBack != null)
		{
			callBack.onLog(Log.ERROR, tagString, message);
		}
	}
	
	/**
	 * Handy function to get a loggable stack trace from a Throwable
	 * @param tr An exception to log
	 */
	private static String getStackTraceString(Throwable tr) {
	    // A null throwable adds nothing to the message.
	    if (tr == null) {
	        return "";
	    }
	    Throwable t = tr;
	    while (t != null) {
	        // If any exception in the cause chain is an UnknownHostException, the whole trace is
	        // dropped and nothing is added to the message.
	        if (t instanceof UnknownHostException) {
	            return "";
	        }
	        t = t.getCause();
	    }

	    // printStackTrace also prints the causes; the text is appended directly after the message
	    // with no separator.
	    StringWriter sw = new StringWriter();
	    PrintWriter pw = new PrintWriter(sw);
	    tr.printStackTrace(pw);
	    pw.flush();
	    return sw.toString();
	}
	/**
	 * 记录一个logCat级别是warn的日志
	 *
	 * @param tagString
	 * @param message
	 */
	public static void warn(String tagString, String message) {
		if (!enable) {
			return;
		}
		message = getCallerLocation() + " : " + message;
		writeFormattedLog(tagString, message);
		Log.w(tagString, message);
		
		//回调通知客户
		if(callBack != null)
		{
			callBack.onLog(Log.WARN, tagString, message);
		}
	}

	/**
	 * 记录一个log级别的日志
	 *
	 * @param level
	 * @param tagString
	 * @param message
	 */
	public static void logAt(int level, String tagString, String message) {
		// No stack trace is added, so this is the same as the level methods apart from the missing
		// caller prefix and the free choice of level.
		logAtWithThrowable(level, tagString, message, null);
	}

	/**
	 * 记录一个log级别的日志
	 *
	 * @param level
	 * @param tagString
	 * @param message
	 * @param throwable
	 */
	public static void logAtWithThrowable(int level, String tagString, String message, Throwable throwable) {
		// The trace is added to the message itself, so the file line, logcat and the callback all
		// carry it.
		if (throwable != null) {
			message += getStackTraceString(throwable);
		}
		// Unlike the level methods, this runs even when logging is disabled; writeBytes then drops
		// the line because it checks enable itself.
		String format = String.format("[%s] (%s): %s\n", //
				timeFormat.get().format(new Date()),//
				tagString,//
				message);
		writeLine(format);

		// Levels are the logcat constants; any other value, such as Log.ASSERT, falls to the
		// default branch and is printed at debug.
		switch (level) {
		case Log.VERBOSE:
			if (enable) {
				if (throwable == null) {
					Log.v(tagString, message);
				} else {
					Log.v(tagString, message, throwable);
				}
			}
			break;
		case Log.DEBUG:
			if (enable) {
				if (throwable == null) {
					Log.d(tagString, message);
				} else {
					Log.d(tagString, message, throwable);
				}
			}
			break;
		case Log.INFO:
			if (enable) {
				if (throwable == null) {
					Log.i(tagString, message);
				} else {
					Log.i(tagString, message, throwable);
				}
			}
			break;
		case Log.WARN:
			if (enable) {
				if (throwable == null) {
					Log.w(tagString, message);
				} else {
					Log.w(tagString, message, throwable);
				}
			}
			break;
		case Log.ERROR:
			if (enable) {
				if (throwable == null) {
					Log.e(tagString, message);
				} else {
					Log.e(tagString, message, throwable);
				}
			}
			break;
		default:
			if (enable) {
				if (throwable == null) {
					Log.d(tagString, message);
				} else {
					Log.d(tagString, message, throwable);
				}
			}
			break;
		}
		
		//回调通知客户
		if(callBack != null)
		{
			// This call is not gated by enable, so the callback receives messages even while
			// logging is disabled, with the level value unchanged.
			callBack.onLog(level, tagString, message);
		}
	}

	/**
	 * 格式化输出日志，写日志文件
	 *
	 * @param tag
	 * @param message
	 */
	private static void writeFormattedLog(String tag, String message) {
		// 格式化字符串
		String format = String.format("[%s] (%s): %s\n", //
				timeFormat.get().format(new Date()),//
				tag,//
				message);
		// 写日志
		writeLine(format);
	}

	// -----------------------------日志写入文件相关----------------------------------
	private static ThreadLocal<DateFormat> timeFormat = new ThreadLocal<DateFormat>() {

		@Override
		protected DateFormat initialValue() {
			// Gives the per-line timestamp (month-day and time with milliseconds); each thread
			// gets its own instance because SimpleDateFormat keeps mutable state.
			return new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
		}

	};
	// 写日志的日期格式
	private static ThreadLocal<DateFormat> dateFormat = new ThreadLocal<DateFormat>() {

		@Override
		protected DateFormat initialValue() {
			// This text is both the log file name and the value compared against currentFileDate
			// to detect a new day.
			return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		}

	};

	/**
	 * 写一行到日志文件中
	 *
	 * @param line
	 */
	private static void writeLine(String line) {
		try {
			// UTF-8 must be supported by every Java platform, so the catch below is not expected
			// to run.
			byte[] bytes = line.getBytes("UTF-8");
			writeBytes(bytes);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 写数据到日志文件，数据一定为可转换的文本
	 */
	private static synchronized void writeBytes(byte[] bytes) {
		// 如果支持高级日志文件记录，则执行
		if (enable && (context != null)) {
			// 判断文件是否启动句柄了，如果已经成功了则不再尝试
			if (!fileOpened) {
				// The open is attempted again on each call until it succeeds, because fileOpened
				// stays false after any failure.
				try {
					String path = "";
					// Uses external storage when it is mounted and the system root directory
					// otherwise.
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						path = Environment.getExternalStorageDirectory()
								.getAbsolutePath();
					} else {
						path = Environment.getRootDirectory().getAbsolutePath();
					}
					// 读取日志的目录
					File logDirectory = new File(String.format(
							"%s/Android/data/%s/com.calvodor.foundation.sdk/log/",
							path, context.getPackageName()));

					// Old logs are cleared only when the directory already exists; if mkdirs
					// fails, the line is dropped and the next call tries again.
					if (!logDirectory.exists()) {
						// 创建日志存储目录
						if (!logDirectory.mkdirs()) {
							// 创建日志目录时，失败
							return;
						}
					} else {
						// 删除陈旧的日志文件
						deleteExpiredLogs(logDirectory);
					}

					// 读取当前日志文件
					String cDate = dateFormat.get().format(
							System.currentTimeMillis());
					// The name is the date plus ".log", for example "yyyy-MM-dd.log" filled with
					// today.
					File logFile = new File(String.format("%s/%s%s.log",
							logDirectory.getAbsolutePath(), "", cDate));
					// The stream is opened in append mode, so reopening on the same day continues
					// the same file.
					if (logFile.exists() || logFile.createNewFile()) {
						currentFileDate = cDate;
						fileStream = new FileOutputStream(logFile, true);
						fileOpened = true;
					}
				} catch (Exception e) {
					// 无所谓，继续输出，不记录日志文件
				}
			}

			// 写文件操作
			FileOutputStream fStream = fileStream;
			// A null stream here means the open failed above, and the else branch clears
			// fileOpened.
			if (fStream != null) {
				// 如果已经是第二天，则切换到新的日志文件
				String cDate = dateFormat.get().format(
						System.currentTimeMillis());
				// On a new day, the old file is closed and this method runs again; that second
				// call reopens under the new date and writes the bytes there.
				if (!currentFileDate.equals(cDate)) {
					// 释放旧日志句柄
					closeLogFile();
					// 调用自身
					writeBytes(bytes);
				} else {
					// FileChannel.lock takes an exclusive lock on the whole file against other
					// processes; the synchronized method keeps this class from locking it twice at
					// once.
					FileLock fileLock = null;
					try {
						// 加文件锁
						fileLock = fStream.getChannel().lock();
						// 执行写日志操作
						fStream.write(bytes);
					} catch (Exception e) {
						// 释放日志句柄
						closeLogFile();
					} finally {
						// 释放锁
						if (fileLock != null) {
							try {
								// A failure while releasing the lock is ignored, so the write
								// still counts.
								fileLock.release();
							} catch (IOException e) {
							}
						}
					}
				}
			} else {
				// 如果文件句柄没有创建出来，则重置打开状态为false
				fileOpened = false;
			}
		}
	}

	/**
	 * 删除陈旧日志
	 *
	 * @param logDirectory
	 */
	private static void deleteExpiredLogs(File logDirectory) {
		// listFiles returns null on an I/O error or when the path is not a directory.
		File[] files = logDirectory.listFiles();
		if ((files != null) && (files.length > 0)) {
			// 10天之前的日志需要删除
			Calendar calendar = Calendar.getInstance();
			// Sets the cutoff to ten days before now.
			calendar.add(Calendar.DAY_OF_MONTH, -10);
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",
					Locale.US);
			// Names are compared as text, and yyyy-MM-dd sorts by date; the file for exactly ten
			// days ago equals the cutoff and is deleted, while the file for nine days ago sorts
			// after it and stays.
			String expiredString = String.format("%s%s.log", "",
					dateFormat.format(calendar.getTime()));

			for (File oFile : files) {
				if (oFile.isFile()
						&& (oFile.getName().compareToIgnoreCase(expiredString) <= 0)) {
					oFile.delete();
				}
			}
		}
	}

	/**
	 * 关闭本地日志文件
	 *
	 */
	private static void closeLogFile() {
		// Clearing the flag makes the next writeBytes call reopen a file.
		fileOpened = false;
		if (fileStream != null) {
			try {
				fileStream.close();
			} catch (IOException e) {
			}
		}
		// With the stream set to null, writeBytes takes the branch for a missing stream until a
		// reopen succeeds.
		fileStream = null;
	}

	/**
	 * Frame 4 reaches the caller of verbose, debug, info, warn or error only when this method is
	 * called directly from one of them; calling it through another helper would report the wrong
	 * frame.
	 */
	private static String getCallerLocation() {
		return new StringBuilder()
				.append(Thread.currentThread().getStackTrace()[4]
						.getMethodName()).append("[")
				.append(Thread.currentThread().getStackTrace()[4].getLineNumber())
				.append("]").toString();
	}
}
