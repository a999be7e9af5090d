package com.zenlelor.util;

import android.graphics.Color;

import org.json.JSONObject;

/**
 * Typed reads of one message object sent by a NuSDK server.
 */
public class JSONMessagePayload {
    private final JSONObject payload;

    public JSONMessagePayload(JSONObject payload) {
        this.payload = payload;
    }

    /**
     * @return the value as text, or null when the key is missing or null
     */
    public String getPayloadStringValue(String key) {
        return payload.isNull(key) ? null : payload.optString(key);
    }

    /**
     * @return the value as a number, 0 when the key is missing or not a number
     */
    public int getPayloadIntValue(String key) {
        return payload.optInt(key, 0);
    }

    /**
     * @return the colour written as "#RRGGBB" or "#AARRGGBB", or 0 (transparent) when the key is
     *         missing or not a colour
     */
    public int getPayloadColorValue(String key) {
        try {
            return Color.parseColor(payload.getString(key));
        } catch (Exception e) {
            return 0;
        }
    }
}
