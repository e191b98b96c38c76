/*
 * Persists SDK values in one private SharedPreferences file, reached through a lazily created
 * singleton bound to SdkSession.context. Each put commits synchronously, so the value is on disk
 * when the call returns. release clears every key in the file.
 */
package com.calvodor.sdkbase.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.calvodor.sdkbase.message.SdkSession;

/**
 * SDK的持久化键值存储（SharedPreferences）
 */
public final class SharedStorage {
	private static final String PREFS_NAME = "rkcloud_sdk_storage";
	private static SharedStorage instance;
	private final SharedPreferences prefs;

	private SharedStorage(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static synchronized SharedStorage getInstance() {
		if (instance == null) {
			// SdkSession.context must be set before the first call, because the instance keeps
			// whatever context it receives then.
			instance = new SharedStorage(SdkSession.context);
		}
		return instance;
	}

	public String get(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	public int get(String key, int defValue) {
		return prefs.getInt(key, defValue);
	}

	public long get(String key, long defValue) {
		return prefs.getLong(key, defValue);
	}

	/**
	 * The type of defValue selects the overload: get(key, 0) reads an int and get(key, 0L) reads a
	 * long. Reading a key stored as a long through the int overload throws ClassCastException.
	 */
	public long getLong(String key, long defValue) {
		return get(key, defValue);
	}

	public void put(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	public void put(String key, int value) {
		prefs.edit().putInt(key, value).commit();
	}

	public void put(String key, long value) {
		prefs.edit().putLong(key, value).commit();
	}

	public void putLong(String key, long value) {
		put(key, value);
	}

	/**
	 * 退出登录时清除保存的会话与用户数据，下次初始化不会再使用旧帐号登录
	 */
	public void release() {
		prefs.edit().clear().commit();
	}
}
