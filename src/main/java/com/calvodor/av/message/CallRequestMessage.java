/*
 * Call request signal. toJson writes only type NCR, sender name, sender, rs, call id, the video
 * flag as 1/0, and time. SignalMessage.parse fills all fields, including dest and the auth, ICE,
 * transport and SDP fields, which toJson never writes back.
 */
package com.calvodor.av.message;

import com.calvodor.sdkbase.RKCloudLog;

import org.json.JSONException;
import org.json.JSONObject;

/** 请求呼叫消息 */
public final class CallRequestMessage extends SignalMessage
{

	public String callId = null;
	public String srcName = null;
	public String src = null;
	public String resource = null;
	public boolean isVideo = false;
	public long time = 0;
	public String dest = null;

	/**
	 * Filled only by SignalMessage.parse, from keys authnm, authpwd, ice, tcp, tls, wss and sdp;
	 * each is "" when its key is absent.
	 */
	public String authName;
	public String authPwd;
	public String iceInfo;
	public String tcp;
	public String tls;
	public String wss;
	public String sdp;


	@Override
	public String getType()
	{
		return TYPE_NCR;
	}

	@Override
	public String toJson()
	{
		try
		{
			JSONObject obj = new JSONObject();
			obj.put(MESSAGETYPE, TYPE_NCR);
			obj.put("srcname", srcName);
			obj.put("src", src);
			obj.put("rs", resource);
			obj.put(CALLID, callId);
			obj.put(ISVIDEO, isVideo?1:0);
			obj.put(TIME, time);

			return obj.toString();
		}
		catch (JSONException e)
		{
			RKCloudLog.w(TYPE_NCR, "getJson--parse error, info=" + e.getMessage());
			return "";
		}
	}

}
