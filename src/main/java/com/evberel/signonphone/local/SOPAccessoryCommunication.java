/*
 * Connects to a USB accessory through UsbManager and exchanges framed messages over one file
 * descriptor. connect opens the descriptor, wraps it in two streams, sets the inherited connection
 * flags and starts a daemon reader thread. That thread appends incoming bytes to a shared buffer,
 * cuts out every complete frame with a 12-byte header and hands the decoded data to registered
 * listeners. Outgoing messages go through the inherited internalWriteContent, and signature
 * packets use an ECDH/AES helper keyed by exchangePublicKeys. disconnect closes everything, drops
 * buffered bytes and clears the listener list.
 */
package com.evberel.signonphone.local;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;
import android.util.Pair;

import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature.DeviceInformation;
import com.evberel.signature.Packet;
import com.evberel.signonphone.SOPAccessoryType;
import com.evberel.signonphone.data.SOPAccessoryContent;
import com.evberel.signonphone.data.SOPServerIdentifier;
import com.evberel.signonphone.data.accessory.AbstractAccessoryData;
import com.evberel.signonphone.data.accessory.AccessoryClickableArea;
import com.evberel.signonphone.data.accessory.ClickableAreaClickedAccessoryData;
import com.evberel.signonphone.data.accessory.DeviceInformationAccessoryData;
import com.evberel.signonphone.data.accessory.EncryptedSignaturePacketAccessoryData;
import com.evberel.signonphone.data.accessory.ExchangeEncryptionPublicKeyAccessoryData;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class SOPAccessoryCommunication extends SOPLocalCommunication<SOPAccessoryContent, SOPAccessoryType> {
    private final static String DEBUG_TAG = "SOPAccessoryCommunication";

    /**
     * Both streams wrap the same descriptor held in mFileDescriptor. All three are null while
     * disconnected and are closed together in closeAccessory.
     */
    private FileInputStream mInputStream;
    private FileOutputStream mOutputStream;
    private ParcelFileDescriptor mFileDescriptor;
    private AccessoryReadTimerThread mAccessoryReadThread;

    /**
     * Created once with the singleton, so its key pair and any derived AES key persist across
     * reconnects until exchangePublicKeys runs again.
     */
    private final SOPAccessoryCommunicationEncryption mEncryption;

    /**
     * Listeners are called on the reader thread. The list is cleared in closeAccessory, so
     * listeners must register again after every disconnect.
     */
    private final ArrayList<AccessoryCommunicationDataReadListener> mAccessoryCommunicationDataReadListeners =
            new ArrayList<AccessoryCommunicationDataReadListener>();

    // region singleton implementation
    private static SOPAccessoryCommunication sSOPAccessoryCommunication;

    private SOPAccessoryCommunication() {
        mEncryption = new SOPAccessoryCommunicationEncryption();
    }

    /**
     * Lazily creates the one instance on the first call; every later call returns that instance.
     */
    public static SOPAccessoryCommunication sharedInstance() {
        if (sSOPAccessoryCommunication == null) {
            sSOPAccessoryCommunication = new SOPAccessoryCommunication();
        }
        return sSOPAccessoryCommunication;
    }
    // endregion

    // region events
    public interface AccessoryCommunicationDataReadListener {
        /**
         * Called on the reader thread while it holds the lock on the communication object, once
         * per decoded frame, with that frame's msgID.
         */
        public <TAccessoryData extends AbstractAccessoryData> void onAccessoryCommunicationDataRead(int msgID, TAccessoryData accessoryData);
    }
    // endregion

    @Override
    public void findServers() {
        // empty
    }

    @Override
    public void connect(SOPServerIdentifier serverIdentifier) {
        // Only accessory-type identifiers carrying a UsbAccessory open a connection. Anything
        // else, including null, is ignored without error.
        if (serverIdentifier != null && serverIdentifier.mAccessory != null && serverIdentifier.getType() == SOPServerIdentifier.ServerIdentifierType.Accessory) {
            openAccessory(serverIdentifier.mAccessory);
        }
    }

    @Override
    public void removeAll() {
        // empty
    }

    @Override
    protected void resetSetup() {
        // empty
    }

    @Override
    protected InputStream getInputStream() {
        return mInputStream;
    }

    @Override
    protected OutputStream getOutputStream() {
        return mOutputStream;
    }

    @Override
    protected void socketDidDisconnect() {
        // resetSetup does nothing here, so a dropped link amounts to a full close through
        // disconnect.
        resetSetup();
        disconnect();
    }

    @Override
    public void disconnect() {
        closeAccessory();
    }

    @Override
    protected void logNetworkMessage(String message, SOPAccessoryType accessoryType) {
        // Types are matched by numeric value; a type outside these four logs nothing.
        if (accessoryType.getValue() == SOPAccessoryType.DeviceInformationAccessoryData.getValue()) {
            SIGNificantLog.d(DEBUG_TAG, message + ": DeviceInformationAccessoryData");
        } else if (accessoryType.getValue() == SOPAccessoryType.ExchangeEncryptionPublicKeyAccessoryData.getValue()) {
            SIGNificantLog.d(DEBUG_TAG, message + ": ExchangeEncryptionPublicKeyAccessoryData");
        } else if (accessoryType.getValue() == SOPAccessoryType.EncryptedSignaturePacketAccessoryData.getValue()) {
            SIGNificantLog.d(DEBUG_TAG, message + ": EncryptedSignaturePacketAccessoryData");
        } else if (accessoryType.getValue() == SOPAccessoryType.ClickableAreaClickedAccessoryData.getValue()) {
            SIGNificantLog.d(DEBUG_TAG, message + ": ClickableAreaClickedAccessoryData");
        }
    }

    // region sending
    public void forwardDeviceInformation(int msgID, DeviceInformation deviceInformation) {
        // Uses the msgID the caller passes, whereas packet and click forwarding draw a new one
        // from nextMsgId. Null device information sends nothing.
        if (deviceInformation == null) {
            return;
        }

        // Throwable is caught, so write or serialization failures are only logged and never reach
        // the caller.
        try {
            internalWriteContent(new SOPAccessoryContent(
                    msgID,
                    SOPAccessoryType.DeviceInformationAccessoryData,
                    new DeviceInformationAccessoryData(deviceInformation)
            ));
        } catch (Throwable e) {
            SIGNificantLog.w(DEBUG_TAG, "Failed to forward device information to accessory:", e);
        }
    }

    public void forwardSignaturePacket(Packet signaturePacket) {
        if (signaturePacket == null) {
            return;
        }

        try {
            // The data object receives the shared encryption helper. Its encrypt returns null
            // until exchangePublicKeys has keyed the AES engines.
            internalWriteContent(new SOPAccessoryContent(
                    nextMsgId(),
                    SOPAccessoryType.EncryptedSignaturePacketAccessoryData,
                    new EncryptedSignaturePacketAccessoryData(signaturePacket, mEncryption)
            ));
        } catch (Throwable e) {
            SIGNificantLog.w(DEBUG_TAG, "Failed to forward encrypted signature packet to accessory:", e);
        }
    }

    public void forwardClickableAreaClicked(AccessoryClickableArea accessoryClickableArea) {
        if (accessoryClickableArea == null) {
            return;
        }

        try {
            internalWriteContent(new SOPAccessoryContent(
                    nextMsgId(),
                    SOPAccessoryType.ClickableAreaClickedAccessoryData,
                    new ClickableAreaClickedAccessoryData(accessoryClickableArea)
            ));
        } catch (Throwable e) {
            SIGNificantLog.w(DEBUG_TAG, "Failed to forward clickable area to accessory:", e);
        }
    }

    public void exchangePublicKeys(int msgID, byte[] peerPublicKeyX, byte[] peerPublicKeyY) {
        if (mEncryption == null) {
            return;
        }

        try {
            // The shared secret is derived before our own key is sent. If derivation throws, the
            // catch below logs it and no reply goes out. The reply reuses the msgID passed in.
            mEncryption.exchangePublicKey(peerPublicKeyX, peerPublicKeyY);

            Pair<byte[], byte[]> encryptionPublicKey = mEncryption.getPublicKey();

            internalWriteContent(new SOPAccessoryContent(
                    msgID,
                    SOPAccessoryType.ExchangeEncryptionPublicKeyAccessoryData,
                    new ExchangeEncryptionPublicKeyAccessoryData(encryptionPublicKey.first, encryptionPublicKey.second)
            ));
        } catch (Throwable e) {
            SIGNificantLog.w(DEBUG_TAG, "Failed to exchange public keys with accessory:", e);
        }
    }
    // endregion

    // region operation
    private void openAccessory(UsbAccessory accessory) {
        if (accessory != null) {
            try {
                // Needs AppContext.mContext to be set. A null context or service ends in the catch
                // and a full close.
                UsbManager usbManager = (UsbManager) AppContext.mContext.getSystemService(Context.USB_SERVICE);

                mFileDescriptor = usbManager.openAccessory(accessory);

                if (mFileDescriptor != null) {
                    FileDescriptor fileDescriptor = mFileDescriptor.getFileDescriptor();
                    mInputStream = new FileInputStream(fileDescriptor);
                    mOutputStream = new FileOutputStream(fileDescriptor);
                    // The flags are set before the thread starts because run checks mConnected
                    // only once, on entry, and returns at once if it is false.
                    mConnected = true;
                    mStopConnecting = false;
                    mAccessoryReadThread = new AccessoryReadTimerThread(accessory.getModel());
                    mAccessoryReadThread.start();
                } else {
                    // A null descriptor still runs closeAccessory, so streams and flags are reset
                    // to the disconnected state.
                    closeAccessory();
                }
            } catch (Exception e) {
                closeAccessory();
            }
        }
    }

    private void closeAccessory() {
        // Close errors are ignored and each reference is nulled. Calling this again therefore only
        // resets the flags and interrupts the old thread once more.
        if (mInputStream != null) {
            try {
                mInputStream.close();
            } catch (IOException e) {
            }
            mInputStream = null;
        }

        if (mOutputStream != null) {
            try {
                mOutputStream.close();
            } catch (IOException e) {
            }
            mOutputStream = null;
        }

        if (mFileDescriptor != null) {
            try {
                mFileDescriptor.close();
            } catch (IOException e) {
            }
            mFileDescriptor = null;
        }

        if (mAccessoryReadThread != null) {
            // The reader stops at its next isInterrupted check after a read returns.
            mAccessoryReadThread.interrupt();
        }

        mConnected = false;
        mStopConnecting = true;
        // Cleared under the same lock the reader holds while framing, so bytes of a half-received
        // frame cannot be joined with data from a later connection.
        synchronized (this) {
            sByteBuffer = null;
        }

        if (mAccessoryCommunicationDataReadListeners != null) {
            mAccessoryCommunicationDataReadListeners.clear();
        }
    }

    private class AccessoryReadTimerThread extends Thread {
        private AccessoryReadTimerThread(String model) {
            // Daemon status keeps the reader from holding the process open, and the thread name
            // carries the accessory model for log lines.
            super(AccessoryReadTimerThread.class.getName() + "_" + model);
            setDaemon(true);
        }

        @Override
        public void run() {
            if (mConnected) {
                // Each read takes at most 16 KiB; larger frames are assembled across several reads
                // in sByteBuffer.
                byte[] readBuffer = new byte[16 * 1024];
                int byteCount;

                // Loops until a read reports end of stream (-1) or the thread is interrupted.
                do {
                    // Reset so that a read throwing InterruptedIOException leaves 0. The continue
                    // then jumps to the loop condition, skips framing, and the loop goes on unless
                    // the thread is interrupted.
                    byteCount = 0;

                    try {
                        byteCount = getInputStream().read(readBuffer);
                    } catch (InterruptedIOException e) {
                        continue;
                    } catch (Exception e) {
                        SIGNificantLog.w(DEBUG_TAG, "Failed to read data from accessory:", e);
                        // Any other read failure ends the thread for good; only the next
                        // openAccessory starts a new one.
                        break;
                    }
                    SIGNificantLog.d(DEBUG_TAG, currentThread().getName() + ": Read size available: " + byteCount);

                    synchronized (SOPAccessoryCommunication.this) {
                    // append the read data to our global byte array
                    if (byteCount > 0) {
                        // Appends by copying into a new array: 20 buffered bytes plus a 30-byte
                        // read give a 50-byte buffer.
                        if (sByteBuffer == null) {
                            sByteBuffer = new byte[byteCount];
                            System.arraycopy(readBuffer, 0, sByteBuffer, 0, byteCount);
                        } else {
                            byte[] newByteBuffer = new byte[sByteBuffer.length + byteCount];
                            System.arraycopy(sByteBuffer, 0, newByteBuffer, 0, sByteBuffer.length);
                            System.arraycopy(readBuffer, 0, newByteBuffer, sByteBuffer.length, byteCount);
                            sByteBuffer = newByteBuffer;
                        }
                    }

                    // while our global byte array may hold more complete messages, iterate while they exist;
                    // header (12 bytes, little endian): msgID at 0, type at 4, payload length at 8
                    while (sByteBuffer != null && sByteBuffer.length >= 12) {
                        // Absolute getInt calls read at fixed offsets and leave the buffer
                        // position untouched.
                        ByteBuffer accessoryContentByteBuffer = ByteBuffer.wrap(sByteBuffer, 0, sByteBuffer.length);
                        accessoryContentByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                        int payloadSize = accessoryContentByteBuffer.getInt(8);

                        // a negative length cannot be framed; drop the buffered data
                        if (payloadSize < 0) {
                            sByteBuffer = null;
                            break;
                        }

                        // check if the content is complete
                        if (sByteBuffer.length - 12 < payloadSize) {
                            break;
                        }

                        int msgID = accessoryContentByteBuffer.getInt(0);
                        int accessoryTypeID = accessoryContentByteBuffer.getInt(4);

                        // remove only the parsed bytes from our global serialized byte array
                        ByteBuffer payloadByteBuffer = ByteBuffer.wrap(subArray(sByteBuffer, 12, payloadSize));
                        byte[] payload = payloadByteBuffer.array();
                        // Exactly one buffered frame leaves null; otherwise the tail is kept. With
                        // 40 bytes and a payload of 20, a 32-byte frame is consumed and 8 bytes
                        // remain, too few for a header, so the loop stops.
                        sByteBuffer = sByteBuffer.length == 12 + payloadSize ?
                                null :
                                ByteBuffer.wrap(subArray(sByteBuffer, 12 + payloadSize, sByteBuffer.length - 12 - payloadSize)).array();

                        // The frame is already consumed, so an unknown type ID is dropped and
                        // parsing continues with the next frame.
                        SOPAccessoryType accessoryType = SOPAccessoryType.fromValue(accessoryTypeID);

                        if (accessoryType != null) {
                            SOPAccessoryContent accessoryContent = new SOPAccessoryContent(msgID, accessoryType, payload);

                            // notify our listeners
                            if (mAccessoryCommunicationDataReadListeners != null) {
                                try {
                                    // A parse failure is logged and skipped. Because the frame was
                                    // removed above, it cannot block the frames behind it.
                                    AbstractAccessoryData accessoryData = accessoryContent.toAccessoryData();
                                    if (accessoryData != null) {
                                        for (AccessoryCommunicationDataReadListener accessoryCommunicationDataReadListener : mAccessoryCommunicationDataReadListeners) {
                                            if (accessoryCommunicationDataReadListener != null) {
                                                accessoryCommunicationDataReadListener.onAccessoryCommunicationDataRead(msgID, accessoryData);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    SIGNificantLog.e(DEBUG_TAG, currentThread().getName() + ": Read accessory data (msgID: '" + msgID + "'), but failed to parse: ", e);
                                }
                            }
                        }
                    }
                    }

                    // -1 = end of stream
                } while (byteCount != -1 && !isInterrupted());
            }
        }
    }
    // endregion

    // region event registration
    public void addAccessoryCommunicationDataReadListener(AccessoryCommunicationDataReadListener accessoryCommunicationDataReadListener) {
        // Null and already registered listeners are ignored, so each listener is called at most
        // once per frame.
        if (mAccessoryCommunicationDataReadListeners != null &&
                accessoryCommunicationDataReadListener != null &&
                !mAccessoryCommunicationDataReadListeners.contains(accessoryCommunicationDataReadListener)) {
            mAccessoryCommunicationDataReadListeners.add(accessoryCommunicationDataReadListener);
        }
    }

    /**
     * Returns true only when the listener was registered and has now been removed.
     */
    public boolean removeAccessoryCommunicationDataReadListener(AccessoryCommunicationDataReadListener accessoryCommunicationDataReadListener) {
        if (mAccessoryCommunicationDataReadListeners != null &&
                accessoryCommunicationDataReadListener != null) {
            return mAccessoryCommunicationDataReadListeners.remove(accessoryCommunicationDataReadListener);
        }

        return false;
    }
    // endregion
}
