/*
 * Decodes a signature task from its JSON payload in one pass in the constructor, filling final
 * public fields. Required keys are read with get methods, which throw JSONException when a key is
 * missing, so a task lacking any of them fails as a whole. Optional keys fall back to defaults or
 * null. The class only decodes; serializing throws.
 */
package com.evberel.signonphone.data.accessory;

import com.evberel.enums.SigPositioningType;
import com.evberel.signature.IBinding;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A signature task sent by the accessory. JSON keys (areas are {"X","Y","Width","Height"} in whole
 * pixels from the upper left corner, timeouts in milliseconds, 0 = off):
 * "SignatureBackgroundImage" (base64), "SignatureAreaInPixelsFromUpperLeft",
 * "DocumentAreaInPixelsFromUpperLeft" (optional), "SignaturePositioning" (ordinal, optional),
 * "BindingXml", "BiometricEncryptionCertificate" (base64), "Texts" ([{"Caption","Text"}], optional),
 * "IsLicensed" (optional), "StrokeColor" (ARGB int), "StrokeThickness",
 * "ClickableAreas" ([{"Name","NeedsSignatureData"}], optional), "NoUserInteractionTimeout" and
 * "SignatureFinishedTimeout" (optional).
 */
public class SignatureTaskAccessoryData extends AbstractAccessoryData {
    private static final String BACKGROUND_IMAGE_KEY = "SignatureBackgroundImage";
    private static final String SIGNATURE_AREA_KEY = "SignatureAreaInPixelsFromUpperLeft";
    private static final String DOCUMENT_AREA_KEY = "DocumentAreaInPixelsFromUpperLeft";
    private static final String SIGNATURE_POSITIONING_KEY = "SignaturePositioning";
    private static final String BINDING_XML_KEY = "BindingXml";
    private static final String BIOMETRIC_CERTIFICATE_KEY = "BiometricEncryptionCertificate";
    private static final String TEXTS_KEY = "Texts";
    private static final String CAPTION_KEY = "Caption";
    private static final String TEXT_KEY = "Text";
    private static final String IS_LICENSED_KEY = "IsLicensed";
    private static final String STROKE_COLOR_KEY = "StrokeColor";
    private static final String STROKE_THICKNESS_KEY = "StrokeThickness";
    private static final String CLICKABLE_AREAS_KEY = "ClickableAreas";
    private static final String NO_USER_INTERACTION_TIMEOUT_KEY = "NoUserInteractionTimeout";
    private static final String SIGNATURE_FINISHED_TIMEOUT_KEY = "SignatureFinishedTimeout";

    /** A rectangle in whole pixels, measured from the upper left corner. */
    public static class PixelArea {
        private final int mX;
        private final int mY;
        private final int mWidth;
        private final int mHeight;

        /**
         * All four keys are required; getInt truncates a fractional number, so 10.7 gives 10.
         */
        PixelArea(JSONObject json) throws JSONException {
            mX = json.getInt("X");
            mY = json.getInt("Y");
            mWidth = json.getInt("Width");
            mHeight = json.getInt("Height");
        }

        public int left() {
            return mX;
        }

        public int top() {
            return mY;
        }

        /**
         * right and bottom add the size to the origin, so X 100 with Width 50 gives left 100 and
         * right 150; top and bottom work the same way from Y and Height.
         */
        public int right() {
            return mX + mWidth;
        }

        public int bottom() {
            return mY + mHeight;
        }
    }

    public final byte[] mSignatureBackgroundImage;
    public final PixelArea mSignatureAreaInPixelsFromUpperLeft;
    /** Null when the accessory sends no document area. */
    public final PixelArea mDocumentAreaInPixelsFromUpperLeft;
    public final SigPositioningType mSignaturePositioning;
    public final IBinding mSignatureBinding;
    public final byte[] mBiometricEncryptionCertificate;
    public final HashMap<String, String> mTexts = new HashMap<>();
    public final boolean mIsLicensed;
    public final int mStrokeColor;
    public final float mStrokeThickness;
    public final ArrayList<AccessoryClickableArea> mClickableAreas = new ArrayList<>();
    public final long mNoUserInteractionTimeout;
    public final long mSignatureFinishedTimeout;

    public SignatureTaskAccessoryData(JSONObject json) throws JSONException {
        // getString throws when the key is missing, so the background image is mandatory, as are
        // the signature area, binding XML, certificate, stroke colour and thickness.
        mSignatureBackgroundImage = decodeBytes(json.getString(BACKGROUND_IMAGE_KEY));
        mSignatureAreaInPixelsFromUpperLeft = new PixelArea(json.getJSONObject(SIGNATURE_AREA_KEY));
        JSONObject documentArea = json.optJSONObject(DOCUMENT_AREA_KEY);
        mDocumentAreaInPixelsFromUpperLeft = documentArea != null ? new PixelArea(documentArea) : null;
        // The positioning is an index into SigPositioningType.values(), so 0 picks the first
        // constant. An index outside the array throws ArrayIndexOutOfBoundsException, not
        // JSONException. Without the key, withinfield is used.
        mSignaturePositioning = json.has(SIGNATURE_POSITIONING_KEY)
                ? SigPositioningType.values()[json.getInt(SIGNATURE_POSITIONING_KEY)]
                : SigPositioningType.withinfield;
        mSignatureBinding = IBinding.getBindingFromString(json.getString(BINDING_XML_KEY));
        mBiometricEncryptionCertificate = decodeBytes(json.getString(BIOMETRIC_CERTIFICATE_KEY));

        JSONArray texts = json.optJSONArray(TEXTS_KEY);
        if (texts != null) {
            for (int i = 0; i < texts.length(); i++) {
                JSONObject text = texts.getJSONObject(i);
                // A repeated caption overwrites the earlier text, so the last entry with that
                // caption wins; each entry needs both Caption and Text.
                mTexts.put(text.getString(CAPTION_KEY), text.getString(TEXT_KEY));
            }
        }

        mIsLicensed = json.optBoolean(IS_LICENSED_KEY, false);
        // Reading a long and narrowing it to int keeps an unsigned ARGB value above
        // Integer.MAX_VALUE: 4294901760 (0xFFFF0000) becomes the int -65536, which is opaque red.
        mStrokeColor = (int) json.getLong(STROKE_COLOR_KEY);
        // getDouble also accepts an integer or a numeric string; the result is narrowed to float.
        mStrokeThickness = (float) json.getDouble(STROKE_THICKNESS_KEY);

        JSONArray clickableAreas = json.optJSONArray(CLICKABLE_AREAS_KEY);
        if (clickableAreas != null) {
            for (int i = 0; i < clickableAreas.length(); i++) {
                mClickableAreas.add(new AccessoryClickableArea(clickableAreas.getJSONObject(i)));
            }
        }

        // A missing or non-numeric timeout becomes 0 through optLong's fallback.
        mNoUserInteractionTimeout = json.optLong(NO_USER_INTERACTION_TIMEOUT_KEY, 0);
        mSignatureFinishedTimeout = json.optLong(SIGNATURE_FINISHED_TIMEOUT_KEY, 0);
    }

    /** A task is only received, never sent. */
    @Override
    protected JSONObject toJSON() {
        // Only the receiving constructor exists, so toByteArray on this class always ends in this
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("A signature task is only sent by the accessory");
    }
}
