/*
 * Offline-data request with wire code "ODR" that names a chat by id. It is filled by
 * ChatMessage.parse from "chatid" and serialised by toJson.
 */
package com.calvodor.chat.message;

import com.calvodor.sdkbase.RKCloudLog;

import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineDataRequest extends ChatMessage
{
	public String chatId;

	@Override
	public String getType()
	{
		return "ODR";
	}

	/**
	 * Builds {"chatid","type"}; a null chatId leaves "chatid" out. Returns "" if building the JSON
	 * throws.
	 */
	public String toJson()
	{
		try
		{
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("chatid", chatId);
			jsonObject.put("type", "ODR");
			
			return jsonObject.toString();
		} 
		catch (JSONException e) 
		{
			RKCloudLog.w("ODR", "getJson--parse error, info=" + e.getMessage());
		}
			
		return "";
	}

}
