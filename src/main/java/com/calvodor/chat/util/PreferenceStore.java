/*
 * Wraps one SharedPreferences file whose name comes from the user name read once in the
 * constructor. A store keeps using that file even if the user name changes later. Every getter
 * returns a default when the key is absent. Every setter opens an editor and writes at once with
 * commit.
 */
package com.calvodor.chat.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.calvodor.sdkbase.RKCloud;

/**
 * The chat settings of the logged-in user, in a SharedPreferences file of its own
 * (RKCloudChatConfigManager makes a new store when the user changes).
 */
public class PreferenceStore {
	private final SharedPreferences prefs;

	public PreferenceStore(Context context) {
		// For the user name u1 the file is rkcloud_chat_config_u1. MODE_PRIVATE keeps the file to
		// this app.
		prefs = context.getSharedPreferences("rkcloud_chat_config_" + RKCloud.getUserName(), Context.MODE_PRIVATE);
	}

	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}

	/**
	 * The numeric getters return 0 for a missing key.
	 */
	public int getInt(String key) {
		return prefs.getInt(key, 0);
	}

	public float getFloat(String key) {
		return prefs.getFloat(key, 0);
	}

	public long getLong(String key) {
		return prefs.getLong(key, 0);
	}

	public void putString(String key, String value) {
		// commit writes synchronously, and its boolean result is ignored.
		prefs.edit().putString(key, value).commit();
	}

	public void putBoolean(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	public void putInt(String key, int value) {
		prefs.edit().putInt(key, value).commit();
	}

	public void putFloat(String key, float value) {
		prefs.edit().putFloat(key, value).commit();
	}

	public void putLong(String key, long value) {
		prefs.edit().putLong(key, value).commit();
	}

	public void remove(String key) {
		prefs.edit().remove(key).commit();
	}
}
