/*
 * Base type for JSON call signals, and the parser that turns a signal string back into one of four
 * concrete messages. parse reads the "type" key and builds a CallRequestMessage (NCR),
 * CallRejectMessage (RJC), CallCancelMessage (RMC) or CallAnswerMessage (ASR), filling each field
 * through lenient getters. Missing keys become "" or 0 instead of errors. The key and type
 * constants are package-private so the subclasses' toJson writes the same names that parse reads.
 */
package com.calvodor.av.message;

import android.text.TextUtils;

import com.calvodor.sdkbase.RKCloudLog;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SignalMessage
{
	/**
	 * Returns null for null or empty input, for an unknown type, for malformed JSON and for JSON
	 * with no "type" key. Otherwise it returns a message whose fields are never null.
	 */
	public static SignalMessage parse(String json)
	{
		SignalMessage message = null;

		if (TextUtils.isEmpty(json))
		{
			return message;
		}
		else
		{
			try
			{
				JSONObject jsonObject = new JSONObject(json);
				// getString here, unlike the lenient helper, throws when "type" is absent; the
				// catch below then returns null.
				String type = jsonObject.getString(SignalMessage.MESSAGETYPE);

				if (TYPE_NCR.equals(type))
				{
					CallRequestMessage calleMsg = new CallRequestMessage();
					calleMsg.srcName = getString(jsonObject, "srcname");
					calleMsg.src = getString(jsonObject, "src");
					calleMsg.resource = getString(jsonObject, "rs");
					calleMsg.callId = getString(jsonObject, SignalMessage.CALLID);
					calleMsg.authName = getString(jsonObject,"authnm");
					calleMsg.iceInfo = getString(jsonObject,"ice");
					calleMsg.authPwd = getString(jsonObject,"authpwd");
					// Only the value 1 means video; a missing or non-numeric value reads as 0, so
					// the call is treated as audio.
					calleMsg.isVideo = getInt(jsonObject, SignalMessage.ISVIDEO) == 1;
					calleMsg.time = getLong(jsonObject, SignalMessage.TIME);
					calleMsg.tcp = getString(jsonObject, "tcp");
					calleMsg.tls = getString(jsonObject, "tls");
					calleMsg.wss = getString(jsonObject, "wss");
					calleMsg.sdp = getString(jsonObject, "sdp");
					calleMsg.dest = getString(jsonObject, SignalMessage.DEST);

					return calleMsg;
				}
				else if (TYPE_RJC.equals(type))
				{
					CallRejectMessage calleMsg = new CallRejectMessage();
					calleMsg.callId = getString(jsonObject, SignalMessage.CALLID);
					calleMsg.src = getString(jsonObject, "src");
					calleMsg.srcName = getString(jsonObject, "srcname");
					calleMsg.time = getLong(jsonObject, SignalMessage.TIME);
					calleMsg.cause = getInt(jsonObject, SignalMessage.CAUSE);
					calleMsg.dest = getString(jsonObject, SignalMessage.DEST);

					return calleMsg;
				}
				else if (TYPE_RMC.equals(type))
				{
					CallCancelMessage calleMsg = new CallCancelMessage();

					calleMsg.callId = getString(jsonObject, SignalMessage.CALLID);
					calleMsg.src = getString(jsonObject, "src");
					calleMsg.srcName = getString(jsonObject, "srcname");
					calleMsg.time = getLong(jsonObject, SignalMessage.TIME);
					// Same result as getInt with == 1, since a missing key would also give 0.
					calleMsg.isVideo = jsonObject.has(SignalMessage.ISVIDEO) ? getInt(jsonObject, SignalMessage.ISVIDEO) == 1 : false;
					return calleMsg;
				}
				else if (TYPE_ASR.equals(type))
				{
					CallAnswerMessage calleMsg = new CallAnswerMessage();
					calleMsg.callId = getString(jsonObject, SignalMessage.CALLID);
					calleMsg.srcName = getString(jsonObject, "srcname");
					calleMsg.time = getLong(jsonObject, SignalMessage.TIME);
					calleMsg.dest = getString(jsonObject, SignalMessage.DEST);

					return calleMsg;
				}

				return null;
			}
			catch (Exception e)
			{
				RKCloudLog.e(TAG, "build -- error info=" + e.getMessage());
				return null;
			}
		}
	}

	/**
	 * Returns "" when the key is absent or the read fails, so parsed string fields are "" rather
	 * than null.
	 */
	static String getString(JSONObject jsonObject, String key)
	{
		String result = null;
		try
		{
			if (jsonObject.has(key))
			{
				result = jsonObject.getString(key);
			}
			else
			{
				result = "";
			}
		}
		catch (JSONException e)
		{
			RKCloudLog.w(TAG, "getString -- not find key =" + key);
			result = "";
		}
		catch (Exception e)
		{
			e.printStackTrace();
			result = "";
		}

		return result;
	}

	/**
	 * Returns 0 for a missing key or a value that is not a number. A real 0 in the JSON therefore
	 * looks the same as an absent one.
	 */
	static int getInt(JSONObject jsonObject, String key)
	{
		int result = 0;

		try
		{
			if (jsonObject.has(key))
			{
				result = jsonObject.getInt(key);
			}
			else
			{
				result = 0;
			}
		}
		catch (JSONException e)
		{
			RKCloudLog.w(TAG, "getInt -- not find key =" + key);
			result = 0;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			result = 0;
		}

		return result;
	}

	/**
	 * Same rule as getInt: missing or unreadable values become 0. A parsed time of 0 means "not
	 * given".
	 */
	static long getLong(JSONObject jsonObject, String key)
	{
		long result = 0;

		try
		{
			if (jsonObject.has(key))
			{
				result = jsonObject.getLong(key);
			}
			else
			{
				result = 0;
			}
		}
		catch (JSONException e)
		{
			RKCloudLog.w(TAG, "getLong -- not find key =" + key);
			result = 0;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			result = 0;
		}

		return result;
	}

	private static final String TAG = SignalMessage.class.getSimpleName();
	/**
	 * Type tags stored under MESSAGETYPE; parse and every toJson compare against these exact
	 * strings.
	 */
	static final String TYPE_NCR = "NCR";
	static final String TYPE_ASR = "ASR";
	static final String TYPE_RJC = "RJC";
	static final String TYPE_RMC = "RMC";
	static final String MESSAGETYPE = "type";
	static final String TIME = "time";
	static final String ISVIDEO = "isvideo";
	static final String CALLID = "id";
	static final String DEST = "dest";
	static final String CAUSE = "cause";

	/**
	 * Returns the same tag that toJson writes under the "type" key.
	 */
	public abstract String getType();

	public abstract String toJson();
}
