package com.evberel.signonphone.data.accessory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A button of a signature task, named by the accessory ("Accept", "Cancel", "Retry", "Skip" or a
 * name of its own). JSON: {"Name": string, "NeedsSignatureData": bool}.
 */
public class AccessoryClickableArea {
    private static final String NAME_KEY = "Name";
    private static final String NEEDS_SIGNATURE_DATA_KEY = "NeedsSignatureData";

    /** The areas the signing screen's own top bar buttons stand for. */
    private static final String[] TOPBAR_AREAS = {"Accept", "Cancel", "Retry", "Skip"};

    public final String mName;
    /** Whether the area may only be used once signature data is recorded. */
    public final boolean mNeedsSignatureData;

    public AccessoryClickableArea(String name) {
        this(name, false);
    }

    public AccessoryClickableArea(String name, boolean needsSignatureData) {
        mName = name;
        mNeedsSignatureData = needsSignatureData;
    }

    public AccessoryClickableArea(JSONObject json) throws JSONException {
        this(json.getString(NAME_KEY), json.optBoolean(NEEDS_SIGNATURE_DATA_KEY, false));
    }

    /** True for areas without a top bar button; those go into the overflow menu. */
    public boolean isNotHandledInTopbar() {
        for (String topbarArea : TOPBAR_AREAS) {
            if (topbarArea.equalsIgnoreCase(mName)) {
                return false;
            }
        }
        return true;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(NAME_KEY, mName);
        json.put(NEEDS_SIGNATURE_DATA_KEY, mNeedsSignatureData);
        return json;
    }
}
