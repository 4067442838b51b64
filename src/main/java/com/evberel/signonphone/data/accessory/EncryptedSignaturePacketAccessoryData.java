package com.evberel.signonphone.data.accessory;

import com.evberel.signature.Packet;
import com.evberel.signonphone.local.SOPAccessoryCommunicationEncryption;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One signature packet, encrypted with the key agreed through the public key exchange. The plain
 * packet is 21 bytes, little endian, in the order of the packed signature data: x, y (int), z,
 * pressure (short), time (int), azimuth (short), elevation (byte), pen rotation (short); it is
 * zero-padded to the AES block size before encryption. JSON: {"EncryptedSignaturePacket": base64}.
 */
public class EncryptedSignaturePacketAccessoryData extends AbstractAccessoryData {
    private static final String ENCRYPTED_PACKET_KEY = "EncryptedSignaturePacket";
    private static final int PACKET_SIZE = 21;

    private final byte[] mEncryptedPacket;

    /**
     * @throws IllegalStateException when no key was agreed yet: a packet is never sent in plain
     */
    public EncryptedSignaturePacketAccessoryData(Packet packet, SOPAccessoryCommunicationEncryption encryption) {
        ByteBuffer buffer = ByteBuffer.allocate(PACKET_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(packet.getX());
        buffer.putInt(packet.getY());
        buffer.putShort(packet.getZ());
        buffer.putShort(packet.getPressure());
        buffer.putInt(packet.getTime());
        buffer.putShort(packet.getAzimuth());
        buffer.put(packet.getElevationAngle());
        buffer.putShort(packet.getPenRotation());

        mEncryptedPacket = encryption != null ? encryption.encrypt(buffer.array()) : null;
        if (mEncryptedPacket == null) {
            throw new IllegalStateException("No encryption key has been exchanged with the accessory");
        }
    }

    @Override
    protected JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(ENCRYPTED_PACKET_KEY, encodeBytes(mEncryptedPacket));
        return json;
    }
}
