/*
 * Turns a JSON string into a typed message: parse reads the "type" field and, for "PPM", builds a
 * PpmMessage whose fields come from two lenient readers that fall back to an empty string or zero
 * instead of failing. Any parse failure or unrecognised type yields null.
 */
package com.calvodor.sdkbase.message;

import android.text.TextUtils;

import com.calvodor.sdkbase.RKCloudLog;

import org.json.JSONObject;

public abstract class BaseMessage {
    private static final String tag = BaseMessage.class.getSimpleName();
    
    public abstract String getType();

    /**
     * Returns null for an empty string, for JSON without a "type" key (the JSONException is
     * logged), and for any type other than "PPM". The sender is read from the "srcname" key.
     */
    public static BaseMessage parse(String mString) {
        BaseMessage bm = null;
        if (TextUtils.isEmpty(mString)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(mString);
            String type = json.getString("type");
            if("PPM".equals(type)) {
            	PpmMessage ppmMessage = new PpmMessage();
            	ppmMessage.time = PpmMessage.getLongOrZero(json, "time");
            	ppmMessage.sender = PpmMessage.getStringOrEmpty(json, "srcname");
            	ppmMessage.content = PpmMessage.getStringOrEmpty(json, "content");
            	bm = ppmMessage;
            }
        } catch (Exception e) {
            RKCloudLog.e(tag, "build -- error info=" + e.getMessage());
            bm = null;
        }
        return bm;
    }

    static String getStringOrEmpty(JSONObject json, String name) {
        String temp = "";
        try {
            if (json.has(name)) {
                temp = json.getString(name);
            }
        } catch (Exception e) {
            RKCloudLog.w(tag,"getString -- not find key =" + name);
        }
        return temp;
    }

    /**
     * A key that is present but not convertible to a long throws inside the try, is logged as a
     * warning and still yields 0.
     */
    static long getLongOrZero(JSONObject json, String name) {
        long temp = 0;
        try {
            if (json.has(name)) {
                temp = json.getLong(name);
            }
        } catch (Exception e) {
            RKCloudLog.w(tag, "getLong -- not find key =" + name);
        }
        return temp;
    }
}
