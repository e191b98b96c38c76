/*
 * Keeps SDK settings in one static string map shared by all callers. put and get synchronize on
 * the class, the same lock getInstance uses. get returns null for a key that was never put.
 */
package com.calvodor.sdkbase.config;

import android.content.Context;

import java.util.HashMap;

/**
 * SDK配置项（如小米推送的appId与appKey）
 */
public final class SdkConfig {
	private static final HashMap<String, String> settings = new HashMap<String, String>();
	private static SdkConfig instance;

	private SdkConfig() {
	}

	/**
	 * The singleton is created lazily under the class lock, so concurrent first calls still share
	 * one instance.
	 */
	public static synchronized SdkConfig getInstance() {
		if (instance == null) {
			instance = new SdkConfig();
		}
		return instance;
	}

	public void init(Context context) {
	}

	public void refresh() {
	}

	public void reset() {
	}

	public static synchronized void put(String key, String value) {
		settings.put(key, value);
	}

	public static synchronized String get(String key) {
		return settings.get(key);
	}
}
