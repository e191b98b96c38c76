/*
 * Static lookups of device and app identity, read from android.os.Build, the Context and the app's
 * manifest meta-data. Nothing is cached, so each call queries again.
 */
package com.calvodor.sdkbase.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

/**
 * 设备与应用信息
 */
public final class DeviceInfo {
	/** 应用在AndroidManifest.xml的meta-data中配置的APP KEY */
	private static final String META_APP_KEY = "RKCLOUD_KEY";

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	public static String getOsName() {
		return "android";
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	/** 读取应用配置的APP KEY，未配置时返回空串 */
	public static String getAppKey(Context context) {
		try {
			// GET_META_DATA is required; without it, info.metaData comes back null.
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle metaData = info.metaData;
			// A missing Bundle, a missing key or a NameNotFoundException all fall through to the
			// empty string, so callers never get null.
			if (metaData != null && metaData.getString(META_APP_KEY) != null) {
				return metaData.getString(META_APP_KEY);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}
}
