/*
 * Builds the JSON request bodies for sign-task calls as strings. Each method fills a fresh
 * org.json object and serializes it, and any JSONException is printed and turned into a null
 * return, so callers must handle null. The result builder nests a rectangle object inside the
 * result object and may add an AdditionalInformation array. It wraps all of this in an outer
 * object whose token and creationTicks fields depend on AppContext.isEnrollApp().
 */
package com.evberel.signonphone.json;

import android.graphics.RectF;
import android.text.TextUtils;

import com.evberel.helper.AppContext;
import com.evberel.workstepcontroller.signature.AdditionalInformationConfigValues;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SOPJsonBuilder {

    ///////////////
    // version 1 //
    ///////////////

    public static String getVersion_V1() {
        // Always returns null; no body is built for this call.
        return null;
    }

    /**
     * Produces one flat object with four fields, and the boolean is written as a JSON boolean, not
     * a string. org.json removes a key put with a null value, so a null token, client id or IP is
     * simply absent from the output.
     */
    public static String getSignTaskWithToken_V1(String token, String clientId, String clientIP, boolean withDescription) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("returnDescription", withDescription);
            jsonObject.put("token", token);
            jsonObject.put("clientIdentifier", clientId);
            jsonObject.put("clientIp", clientIP);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return jsonObject.toString();
    }

    /**
     * A null token yields an empty object, for the same reason.
     */
    public static String cancelTask_V1(String token) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return jsonObject.toString();
    }

    /**
     * @param signingRectangleInPixelsFromUpperLeft rectangle in pixels from upper left corner
     *           including the signature line
     */
    public static String setSignTaskResultWithToken(
            String token, long creationTicks,
            String encryptedSignatureDataContainerXml,
            String base64SignatureImage,
            RectF signingRectangleInPixelsFromUpperLeft,
            AdditionalInformationConfigValues additionalInformationConfigValues) {
        // Math.rint rounds to the nearest integer with ties to even before the int cast, so a left
        // edge of 10.5 becomes 10 and 11.5 becomes 12. Width and height are right minus left and
        // bottom minus top.
        try {
            JSONObject jsonRect = new JSONObject();
            jsonRect.put("X", (int) Math.rint(signingRectangleInPixelsFromUpperLeft.left));
            jsonRect.put("Y", (int) Math.rint(signingRectangleInPixelsFromUpperLeft.top));
            jsonRect.put("Width", (int) Math.rint(signingRectangleInPixelsFromUpperLeft.width()));
            jsonRect.put("Height", (int) Math.rint(signingRectangleInPixelsFromUpperLeft.height()));

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("EncryptedSignatureDataContainerXml", encryptedSignatureDataContainerXml);
            jsonObject.put("SignatureImage", base64SignatureImage);
            jsonObject.put("SignatureRectangleInPixelsFromUpperLeft", jsonRect);
            // add additionalInformation
            if (additionalInformationConfigValues != null && !TextUtils.isEmpty(additionalInformationConfigValues.mDeviceInformation)) {
                // Reached only when device information is non-empty; otherwise the
                // AdditionalInformation key is absent rather than an empty list.
                JSONArray jsonAdditionalInformationArray = new JSONArray();

                JSONObject deviceInformation = new JSONObject();
                deviceInformation.put("Key", "deviceInformation");
                deviceInformation.put("Value", additionalInformationConfigValues.mDeviceInformation);
                jsonAdditionalInformationArray.put(deviceInformation);
                jsonObject.put("AdditionalInformation", jsonAdditionalInformationArray);
            }

            JSONObject jsonAll = new JSONObject();
            if (!AppContext.isEnrollApp()) {
                // JSONObject.NULL keeps the token key in the output as an explicit null, whereas
                // putting a plain null would remove the key.
                jsonAll.put("token", token != null ? token : JSONObject.NULL);
                jsonAll.put("creationTicks", creationTicks);
            }
            jsonAll.put("signTaskResult", jsonObject);

            return jsonAll.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
