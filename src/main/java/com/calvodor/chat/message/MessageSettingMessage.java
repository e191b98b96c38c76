/*
 * Setting change with wire code "MCS" that carries an id and a value as strings. It is filled by
 * ChatMessage.parse and serialised by toJson.
 */
package com.calvodor.chat.message;

import com.calvodor.sdkbase.RKCloudLog;

import org.json.JSONException;
import org.json.JSONObject;

public final class MessageSettingMessage extends ChatMessage {
    public String settingId;

    public String settingValue;

    @Override
    public String getType() {
        return "MCS";
    }

    /**
     * Builds {"id","type","value"}; a null id or value leaves that key out. Returns "" if building
     * the JSON throws.
     */
    public String toJson() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", settingId);
            jsonObject.put("type", "MCS");
            jsonObject.put("value", settingValue);

            return jsonObject.toString();
        } catch (JSONException e) {
            RKCloudLog.w("MCS", "getJson--parse error, info=" + e.getMessage());
        }

        return "";
    }
}
