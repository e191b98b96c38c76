/*
 * Static entry point that starts and stops the chat module. Both methods are synchronized on the
 * class, so an init and an unInit never interleave.
 */
package com.calvodor.chat;

import android.text.TextUtils;

import com.calvodor.chat.database2.ChatManagerImpl;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;

/**
 * <b>功能描述：</b></br> RKCloud Chat SDK入口类</br> 该类提供初始化操作聊天模块的API
 */
public class RKCloudChat {

	private RKCloudChat() {
	}

	/**
	 * <b>功能描述：</b></br> 初始化Chat模块</br> 需已有登录用户名和Context
	 */
	public static synchronized void init() {
		// Both a logged-in user name and a context are needed; without them, init only logs and
		// returns.
		if (TextUtils.isEmpty(RKCloud.getUserName()) || RKCloud.getContext() == null) {
			RKCloudLog.d("RKCloudChat", "init failed.");
			return;
		}

		ChatManagerImpl dbManager = ChatManagerImpl.getInstance();
		// The database manager is initialised first. Then the config manager is created from the
		// context, and finally reminders and group information are fetched.
		dbManager.init();
		RKCloudChatConfigManager.getInstance(RKCloud.getContext());
		dbManager.fetchMsgRemind();
		dbManager.fetchAllGroupInfos();
	}

	/**
	 * <b>功能描述：</b></br> 释放Chat模块资源</br> 释放本地数据库相关和缓存操作
	 */
	public static synchronized void unInit() {
		// Releases database state and then clears the cached config, the reverse of what init sets
		// up.
		ChatManagerImpl.getInstance().release();
		RKCloudChatConfigManager.clearCachedConfig();
	}
}
