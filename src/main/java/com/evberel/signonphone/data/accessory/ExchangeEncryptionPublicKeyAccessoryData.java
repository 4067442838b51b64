/*
 * Carries one public key point as its two raw coordinate byte arrays. The JSON constructor
 * Base64-decodes both keys, and toJSON encodes them back without line wraps through encodeBytes.
 */
package com.evberel.signonphone.data.accessory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One side's EC (prime256v1) public key for the ECDH key agreement that protects the signature
 * packets. JSON: {"EncryptionPublicKeyEllipticCurveX": base64, "EncryptionPublicKeyEllipticCurveY": base64}.
 */
public class ExchangeEncryptionPublicKeyAccessoryData extends AbstractAccessoryData {
    private static final String X_KEY = "EncryptionPublicKeyEllipticCurveX";
    private static final String Y_KEY = "EncryptionPublicKeyEllipticCurveY";

    private final byte[] mEncryptionPublicKeyEllipticCurveX;
    private final byte[] mEncryptionPublicKeyEllipticCurveY;

    public ExchangeEncryptionPublicKeyAccessoryData(byte[] encryptionPublicKeyEllipticCurveX, byte[] encryptionPublicKeyEllipticCurveY) {
        mEncryptionPublicKeyEllipticCurveX = encryptionPublicKeyEllipticCurveX;
        mEncryptionPublicKeyEllipticCurveY = encryptionPublicKeyEllipticCurveY;
    }

    public ExchangeEncryptionPublicKeyAccessoryData(JSONObject json) throws JSONException {
        // getString throws JSONException when either coordinate is missing, so both keys must be
        // present before decodeBytes turns each string into raw bytes.
        this(decodeBytes(json.getString(X_KEY)), decodeBytes(json.getString(Y_KEY)));
    }

    public byte[] getEncryptionPublicKeyEllipticCurveX() {
        return mEncryptionPublicKeyEllipticCurveX;
    }

    public byte[] getEncryptionPublicKeyEllipticCurveY() {
        return mEncryptionPublicKeyEllipticCurveY;
    }

    @Override
    protected JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        // encodeBytes writes a null coordinate as an empty string rather than leaving the key out,
        // so the other side always receives both keys.
        json.put(X_KEY, encodeBytes(mEncryptionPublicKeyEllipticCurveX));
        json.put(Y_KEY, encodeBytes(mEncryptionPublicKeyEllipticCurveY));
        return json;
    }
}
