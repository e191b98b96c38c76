/*
 * Keeps the outgoing-call and incoming-call ringtone strings for one account in that account's own
 * private SharedPreferences file. Getters return null when nothing is stored. Setters remove the
 * key for a null or empty value and store the string otherwise. Each change is written with
 * commit.
 */
package com.calvodor.av.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/** 保存账号对应的铃声信息 */
final class RingtonePrefs
{
	RingtonePrefs(Context context, String myAccount)
	{
		// The file name is the prefix plus the account, so account "u100" uses
		// "rkcloud_avsdk_u100" and accounts never share values.
		prefs = context.getSharedPreferences(String.format("%s%s", PREFS_NAME, myAccount), Context.MODE_PRIVATE);
	}

	/**
	 * 获取主动呼叫铃声
	 */
	public String getOutcallRing()
	{
		return prefs.getString("play_outcall_ring", null);
	}

	/**
	 * 设置主动呼叫铃声，为空时删除
	 */
	public void setOutcallRing(String dailRing)
	{
		if (TextUtils.isEmpty(dailRing))
		{
			removeValue("play_outcall_ring");
		}
		else
		{
			saveValue("play_outcall_ring", dailRing);
		}
	}

	/**
	 * 获取被呼叫铃声
	 */
	public String getIncallRing()
	{
		return prefs.getString("play_incall_ring", null);
	}

	/**
	 * 设置被呼叫铃声，为空时删除
	 */
	public void setIncallRing(String callingToneRing)
	{
		if (TextUtils.isEmpty(callingToneRing))
		{
			removeValue("play_incall_ring");
		}
		else
		{
			saveValue("play_incall_ring", callingToneRing);
		}
	}

	private void removeValue(String key)
	{
		// commit writes to storage on the calling thread before it returns; its result is not
		// checked here.
		prefs.edit().remove(key).commit();
	}

	private boolean saveValue(String key, String value)
	{
		// Returns commit's success flag, but both setters ignore it.
		return prefs.edit().putString(key, value).commit();
	}

	private SharedPreferences prefs = null;

	private static final String PREFS_NAME = "rkcloud_avsdk_";

}
