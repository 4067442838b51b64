/*
 * Wraps one AccessoryClickableArea as a payload. The JSON constructor reads the nested object
 * under ClickableArea, and toJSON nests the area's own JSON back under that key.
 */
package com.evberel.signonphone.data.accessory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A clickable area was used, on this device or on the accessory.
 * JSON: {"ClickableArea": {"Name": .., "NeedsSignatureData": ..}}.
 */
public class ClickableAreaClickedAccessoryData extends AbstractAccessoryData {
    private static final String CLICKABLE_AREA_KEY = "ClickableArea";

    public final AccessoryClickableArea mClickableArea;

    public ClickableAreaClickedAccessoryData(AccessoryClickableArea clickableArea) {
        mClickableArea = clickableArea;
    }

    public ClickableAreaClickedAccessoryData(JSONObject json) throws JSONException {
        // getJSONObject throws JSONException when the key is missing or is not an object, so a
        // payload without an area is rejected instead of leaving a null field.
        mClickableArea = new AccessoryClickableArea(json.getJSONObject(CLICKABLE_AREA_KEY));
    }

    @Override
    protected JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(CLICKABLE_AREA_KEY, mClickableArea.toJSON());
        return json;
    }
}
