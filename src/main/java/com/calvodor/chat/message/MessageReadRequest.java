/*
 * Read-receipt request with wire code "MRV" naming a message by id. It is filled by
 * ChatMessage.parse and serialised back by toJson.
 */
package com.calvodor.chat.message;

import com.calvodor.sdkbase.RKCloudLog;

import org.json.JSONException;
import org.json.JSONObject;

public final class MessageReadRequest extends ChatMessage
{
	public String messageId;

	@Override
	public String getType() 
	{
		return "MRV";
	}

	/**
	 * Builds {"id","type"}; a null messageId leaves "id" out. Returns "" if building the JSON
	 * throws.
	 */
	public String toJson()
	{
		try 
		{
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("id", messageId);
			jsonObject.put("type", "MRV");
			
			return jsonObject.toString();
		} 
		catch (JSONException e) 
		{
			RKCloudLog.w("MRV", "getJson--parse error, info=" + e.getMessage());
		}
			
		return "";
	}

}
