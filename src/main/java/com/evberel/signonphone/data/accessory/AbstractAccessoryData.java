package com.evberel.signonphone.data.accessory;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The payload of one accessory message (see SOPAccessoryContent for the frame around it). Every
 * payload is a UTF-8 JSON object; byte arrays in it are Base64 strings.
 */
public abstract class AbstractAccessoryData {
    /** The payload as a JSON object. */
    protected abstract JSONObject toJSON() throws JSONException;

    /** The payload bytes as written after the frame header. */
    public byte[] toByteArray() throws JSONException {
        return toJSON().toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Parses payload bytes; an empty payload is an empty object. */
    public static JSONObject parsePayload(byte[] payload) throws JSONException {
        if (payload == null || payload.length == 0) {
            return new JSONObject();
        }
        return new JSONObject(new String(payload, StandardCharsets.UTF_8));
    }

    protected static String encodeBytes(byte[] bytes) {
        return Base64.encodeToString(bytes != null ? bytes : new byte[0], Base64.NO_WRAP);
    }

    protected static byte[] decodeBytes(String base64) {
        return base64 != null ? Base64.decode(base64, Base64.DEFAULT) : new byte[0];
    }
}
