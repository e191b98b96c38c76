/*
 * Reject signal: carries call id, sender, sender name, time, an int cause and destination. It
 * serializes to a JSON object tagged RJC, and SignalMessage.parse fills the same fields from the
 * same keys.
 */
package com.calvodor.av.message;

import com.calvodor.sdkbase.RKCloudLog;

import org.json.JSONException;
import org.json.JSONObject;

public final class CallRejectMessage extends SignalMessage
{

	public String callId = null;
	public String srcName = null;
	public String src = null;
	public long time = 0;
	public int cause;
	public String dest=null;

	@Override
	public String getType()
	{
		return TYPE_RJC;
	}

	@Override
	public String toJson()
	{
		try
		{
			JSONObject obj = new JSONObject();
			obj.put(MESSAGETYPE, TYPE_RJC);
			obj.put("srcname", srcName);
			obj.put("src", src);
			obj.put(CALLID, callId);
			obj.put(TIME, time);
			// cause is 0 unless set; parse also yields 0 when the key is missing or not a number.
			obj.put(CAUSE, cause);
			obj.put("dest", dest);

			return obj.toString();
		}
		catch (JSONException e)
		{
			RKCloudLog.w(TYPE_RJC, "getJson--parse error, info=" + e.getMessage());
			return "";
		}
	}

}
