/*
 * Read receipt with wire code "MRD" that names the acknowledged message by id. ChatMessage.parse
 * fills messageId from incoming JSON, and toJson builds the outgoing form.
 */
package com.calvodor.chat.message;

import com.calvodor.sdkbase.RKCloudLog;

import org.json.JSONException;
import org.json.JSONObject;

public final class MessageReadReceipt extends ChatMessage {
    public String messageId;

    @Override
    public String getType() {
        return "MRD";
    }

    /**
     * Builds {"id","type"}; a null messageId leaves "id" out. Returns "" if building the JSON
     * throws.
     */
    public String toJson() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", messageId);
            jsonObject.put("type", "MRD");

            return jsonObject.toString();
        } catch (JSONException e) {
            RKCloudLog.w("MRD", "getJson--parse error, info=" + e.getMessage());
        }

        return "";
    }

}
