/*
 * Answer signal for a call: holds the call id, sender name, time and destination and turns them
 * into a JSON object tagged as ASR. SignalMessage.parse reads the same four keys back into a new
 * instance.
 */
package com.calvodor.av.message;

import com.calvodor.sdkbase.RKCloudLog;

import org.json.JSONException;
import org.json.JSONObject;

/** 应答消息 */
public final class CallAnswerMessage extends SignalMessage
{

	public String callId = null;
	public String srcName = null;
	public long time = 0;
	public String dest = null;

	@Override
	public String getType()
	{
		return TYPE_ASR;
	}

	@Override
	public String toJson()
	{
		try
		{
			JSONObject obj = new JSONObject();
			obj.put(MESSAGETYPE, TYPE_ASR);
			obj.put("srcname", srcName);
			obj.put("id", callId);
			obj.put("time", time);
			obj.put("dest", dest);

			return obj.toString();
		}
		catch (JSONException e)
		{
			RKCloudLog.w(TYPE_ASR, "getJson--parse error, info=" + e.getMessage());
			// A JSON failure returns an empty string, not null, so callers must treat "" as
			// "nothing to send".
			return "";
		}
	}

}
