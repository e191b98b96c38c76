/*
 * Cancel signal for a ringing call: carries call id, sender, sender name, time and a video flag.
 * It serializes to JSON tagged RMC with the shared key constants, and SignalMessage.parse reads
 * the same keys back.
 */
package com.calvodor.av.message;

import com.calvodor.sdkbase.RKCloudLog;

import org.json.JSONException;
import org.json.JSONObject;

public final class CallCancelMessage extends SignalMessage
{

	public String callId = null;
	public String srcName = null;
	public String src = null;
	public long time = 0;
	public boolean isVideo = false;

	@Override
	public String getType()
	{
		return TYPE_RMC;
	}

	@Override
	public String toJson()
	{
		try
		{
			JSONObject obj = new JSONObject();
			obj.put(MESSAGETYPE, TYPE_RMC);
			obj.put("srcname", srcName);
			obj.put("src", src);
			obj.put(CALLID, callId);
			obj.put(TIME, time);
			// The flag goes out as 1 or 0; parse treats only 1 as video, and a missing key as not
			// video.
			obj.put(ISVIDEO, isVideo?1:0);

			return obj.toString();
		}
		catch (JSONException e)
		{
			RKCloudLog.w(TYPE_RMC, "getJson--parse error, info=" + e.getMessage());
			return "";
		}
	}

}
