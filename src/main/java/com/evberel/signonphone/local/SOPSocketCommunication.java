/*
 * Carries the sign-on-phone request/response protocol over a socket stream and keeps the shared
 * list of discovered servers. Each public request goes through callMethod, which sends one framed
 * message with writeContent and then waits in read for a reply frame. The reply is decoded by
 * internalReadMessage according to the method that was sent. State shared with the base class
 * includes mConnected, mStopConnecting, sSetSignTaskPending, sServerIdentifiers and the static
 * sByteBuffer, which holds partial frames between reads. List and connection changes are mirrored
 * to the UI only when the current activity is an SOPDesktopActivity.
 */
package com.evberel.signonphone.local;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.widget.Toast;

import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.SOPMethodType;
import com.evberel.signonphone.data.SOPLocalContent;
import com.evberel.signonphone.data.SOPServerIdentifier;
import com.evberel.signonphone.data.SOPServerIdentifier.HeaderType;
import com.evberel.ui.SOPDesktopActivity;
import com.evberel.webservice.result.GetSignTaskResult;
import com.evberel.webservice.result.SetSignTaskResultResult;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

abstract public class SOPSocketCommunication extends
        SOPLocalCommunication<SOPLocalContent, SOPMethodType> {

    /**
     * Timeouts are in seconds and static, so every new instance rewrites them for all instances.
     */
    static int SOP_CONNECT_TIMEOUT = 30;
    static int SOP_SEARCH_SERVICE_TIMEOUT = 10;
    private static int SOP_READ_TIMEOUT = 25;

    /**
     * Set and read outside this class; nothing here changes it.
     */
    boolean mFindServerPending = false;

    protected SOPSocketCommunication() {
        try {
            // Each resource value replaces a default only when it is larger, so the defaults act
            // as floors. For example, a read value of 20 keeps 25 seconds, while 40 gives 40
            // seconds.
            int tmpSOP_SEARCH_SERVICE_TIMEOUT = AppContext.mResources.getInteger(R.integer.pref_default_local_SOP_read_timeout);
            int tmpSOP_CONNECT_TIMEOUT = AppContext.mResources.getInteger(R.integer.pref_default_local_SOP_connect_timeout);
            int tmpSOP_READ_TIMEOUT = AppContext.mResources.getInteger(R.integer.pref_default_local_SOP_search_timeout);

            SOP_READ_TIMEOUT = tmpSOP_SEARCH_SERVICE_TIMEOUT > 25 ? tmpSOP_SEARCH_SERVICE_TIMEOUT
                    : 25;
            SOP_CONNECT_TIMEOUT = tmpSOP_CONNECT_TIMEOUT > 30 ? tmpSOP_CONNECT_TIMEOUT
                    : 30;
            SOP_SEARCH_SERVICE_TIMEOUT = tmpSOP_READ_TIMEOUT > 10 ? tmpSOP_READ_TIMEOUT
                    : 10;

        } catch (Exception e) {
            // Any failure, such as a missing resource or unset AppContext.mResources, keeps
            // whatever timeout values the static fields already hold.
            SIGNificantLog
                    .w("Cannot create SOP local timeouts instances ... sticking to defaults now.");
        }
    }

    String getHostName() {
        // The Bluetooth adapter name is preferred as the name shown to the client; devices without
        // an adapter fall back to the hardware model string.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter
                .getDefaultAdapter();
        if (bluetoothAdapter != null) {
            String hostName = bluetoothAdapter.getName();
            SIGNificantLog.d(DEBUG_TAG,
                    "Send hostname to Client: " + hostName);
            return hostName;
        }
        return Build.MODEL;

    }

    /**
     * Removes only the first entry equal to localServer, and refreshes the table only when such an
     * entry was present.
     */
    void removeServerIdentifier(SOPServerIdentifier localServer) {
        if (localServer != null && sServerIdentifiers != null
                && sServerIdentifiers.contains(localServer)) {
            for (int i = 0; i < sServerIdentifiers.size(); i++) {
                if (sServerIdentifiers.get(i).equals(localServer)) {
                    sServerIdentifiers.remove(i);
                    break;
                }
            }
            updateTableViews(false);
        }
    }

    /**
     * Guarantees one StartBluetooth placeholder entry, matched by header type rather than equals.
     * When the list is created here, the table is not refreshed.
     */
    void addStartBluetoothServerIdentifierIfMissing() {
        SOPServerIdentifier startBluetoothServerIdentifier = new SOPServerIdentifier(
                HeaderType.StartBluetooth);

        if (sServerIdentifiers == null) {
            sServerIdentifiers = new ArrayList<SOPServerIdentifier>();

            sServerIdentifiers.add(startBluetoothServerIdentifier);
        } else {
            for (int i = 0; i < sServerIdentifiers.size(); i++) {
                if (sServerIdentifiers.get(i).mHeaderType != null
                        && sServerIdentifiers.get(i).mHeaderType
                        .equals(HeaderType.StartBluetooth)) {
                    return;
                }
            }
            sServerIdentifiers.add(startBluetoothServerIdentifier);
            updateTableViews(false);
        }
    }

    /**
     * With unique false, an existing equal entry is kept and only the table is refreshed. With
     * unique true, that entry is removed and localServer is appended, so it moves to the end of
     * the list.
     */
    void addServerIdentifier(SOPServerIdentifier localServer,
                             boolean unique) {
        if (localServer == null) {
            return;
        }
        if (sServerIdentifiers == null) {
            sServerIdentifiers = new ArrayList<SOPServerIdentifier>();
        }

        if (sServerIdentifiers.contains(localServer)) {
            if (!unique) {
                updateTableViews(false);
                return;
            } else {
                for (int i = 0; i < sServerIdentifiers.size(); i++) {
                    if (sServerIdentifiers.get(i).equals(localServer)) {
                        sServerIdentifiers.remove(i);
                        break;
                    }
                }
            }
        }

        SIGNificantLog.d(DEBUG_TAG, "addServerIdentifier: "
                + localServer.getDisplayName());

        sServerIdentifiers.add(localServer);
        updateTableViews(false);
    }

    /**
     * Does nothing unless the desktop activity is in front.
     */
    void stopUIRepresentationConnectingTo() {
        if (AppContext.mCurrentActivity instanceof SOPDesktopActivity) {
            ((SOPDesktopActivity) AppContext.mCurrentActivity)
                    .stopUIRepresentationConnectingTo();
        }
    }

    /**
     * Returns null without reading when not connected or when the send fails. Otherwise it blocks
     * in read until a reply frame arrives, the read timeout passes or the connection is stopped.
     */
    protected SOPLocalContent writeContent(SOPLocalContent content) {

        if (!mConnected) {
            stopUIRepresentationConnectingTo();
            return null;
        }

        if (internalWriteContent(content)) {
            return read((SOPMethodType) content.getType());
        } else {
            return null;
        }
    }

    /**
     * Polls the stream every 300 ms and assembles one frame: a 12-byte little-endian header
     * (message id, type, payload length) followed by the payload. Partial data is kept in the
     * static sByteBuffer across iterations. Returns the decoded reply, or null after scheduling a
     * UI-thread teardown when no complete frame arrives.
     */
    protected SOPLocalContent read(SOPMethodType methodType) {
        try {
            InputStream inStream = getInputStream();
            // Same monitor as callMethod; Java monitors are reentrant, so the nested lock from
            // callMethod does not deadlock.
            synchronized (this) {

                BufferedInputStream bufferedInputStream = new BufferedInputStream(
                        inStream);
                long start = System.currentTimeMillis();
                long timeout = 1000 * SOP_READ_TIMEOUT;

                // While a set-sign-task call is pending, a read for any other method ends at once
                // unless mCurrentContent is the MethodSetResult request.
                while (System.currentTimeMillis() < start + timeout
                        && !mStopConnecting
                        && (!sSetSignTaskPending || mCurrentContent.getType()
                        .equals(SOPMethodType.MethodSetResult))) {
                    try {
                        // available() can return 0 even while data is still coming, which is why
                        // the loop sleeps and retries instead of blocking in read().
                        int size = bufferedInputStream.available();
                        if (size != 0) {
                            SIGNificantLog.d(DEBUG_TAG, Thread
                                    .currentThread().getName()
                                    + ": Read size available: " + size);

                            byte[] b = new byte[size];

                            bufferedInputStream.read(b);

                            logNetworkMessage(
                                    Thread.currentThread().getName()
                                            + ": readData", methodType);

                            // This exit skips the UI-thread teardown at the end of the method.
                            if (!mConnected) {
                                resetSetup();
                                return null;
                            }

                            // A chunk under 12 bytes is buffered; parsing waits for a full header.
                            if (size >= 12 || sByteBuffer != null) {
                                // Example: a chunk of 8 bytes is stored first, and a following
                                // chunk of 20 bytes is appended to give 28 bytes.
                                if (sByteBuffer == null) {
                                    sByteBuffer = b;
                                } else {
                                    byte[] fullMessage = new byte[sByteBuffer.length
                                            + size];
                                    System.arraycopy(sByteBuffer, 0,
                                            fullMessage, 0, sByteBuffer.length);
                                    System.arraycopy(b, 0, fullMessage,
                                            sByteBuffer.length, size);
                                    sByteBuffer = fullMessage;
                                }

                                // Reached when the stored bytes plus a small new chunk are still
                                // shorter than the header.
                                if (sByteBuffer.length < 12) {
                                    Thread.sleep(300);
                                    continue;
                                }

                                ByteBuffer wrapped = ByteBuffer.wrap(
                                        sByteBuffer, 0, sByteBuffer.length);
                                wrapped.order(ByteOrder.LITTLE_ENDIAN);

                                int msgId = wrapped.getInt(0);
                                int type = wrapped.getInt(4);
                                int length = wrapped.getInt(8);

                                // A negative length cannot be framed, so the partial data is
                                // dropped and the loop ends, which leads to teardown.
                                if (length < 0) {
                                    SIGNificantLog.w(DEBUG_TAG,
                                            "read - invalid message length: " + length);
                                    sByteBuffer = null;
                                    break;
                                }

                                // Continuing the example, a header length of 10 fits in 28 - 12 =
                                // 16 bytes, so bytes 12 to 21 form the payload. A larger length
                                // leaves the buffer as it is and keeps polling for more data.
                                if (sByteBuffer.length - 12 >= length) {
                                    byte[] result = subArray(sByteBuffer, 12,
                                            length);
                                    ByteBuffer buffer = ByteBuffer.wrap(result);
                                    // Cleared before decoding so the next request starts with an
                                    // empty frame buffer.
                                    sByteBuffer = null;

                                    return internalReadMessage(methodType, msgId,
                                            type, buffer.array());
                                }

                            } else {
                                if (sByteBuffer == null) {
                                    sByteBuffer = b;
                                }
                            }
                        }
                        Thread.sleep(300);
                    } catch (Exception e) {
                        SIGNificantLog.w(DEBUG_TAG,
                                "read - failed in while loop", e);
                        e.printStackTrace();
                        // An exception inside the loop, including an interrupted sleep, ends the
                        // wait and leads to the same teardown as a timeout.
                        break;
                    }
                }
            }

        } catch (Exception e) {
            SIGNificantLog.w(DEBUG_TAG, "read failed", e);

            e.printStackTrace();
        }
        // Reached on timeout, stop request, invalid length or exception. Assumes
        // AppContext.mCurrentActivity is set.
        AppContext.mCurrentActivity.runOnUiThread(() -> {
            stopUIRepresentationConnectingTo();
            resetSetup();
            socketDidDisconnect();
        });

        return null;
    }

    /**
     * Only frames whose type is MethodResult are handled; any other frame type yields null. The
     * reply is matched against the method that was sent, not against the frame.
     */
    private SOPLocalContent internalReadMessage(SOPMethodType methodType, int msgId,
                                                int type, byte[] data) {
        SOPLocalContent content = new SOPLocalContent(msgId, type, data);

        // Authentication, get-task and set-result replies return the frame to the caller. Cancel
        // and disconnect replies return null.
        if (content.getType() == SOPMethodType.MethodResult) {
            if (methodType.getValue() == SOPMethodType.MethodAuthenticate.getValue()) {

                // A stop requested while waiting discards the reply.
                if (mStopConnecting) {
                    return null;
                }

                // A mismatched id is only logged; the reply is still used.
                if (mCurrentContent.getMsgId() != content.getMsgId()) {
                    SIGNificantLog.e("Invalid msg id returned", null);
                }

                String response = new String(content.getBytes());
                // Only the exact payload "accept" counts as approval; an empty or any other
                // payload is a rejection.
                boolean approved = response.length() != 0 && response.equals("accept");
                if (!approved) {
                    AppContext.mCurrentActivity.runOnUiThread(() -> {
                        SIGNificantToast.makeText(
                                AppContext.mContext,
                                AppContext.mResources
                                        .getString(R.string.signonphone_MsgLanConnectionRejected),
                                Toast.LENGTH_LONG).show();
                    });

                    SIGNificantLog.d(DEBUG_TAG,
                            "Authentication request returned: " + response);

                    // After a rejection, reconnecting is disabled and the connecting state is
                    // cleared, so no retry follows from this path.
                    if (AppContext.mCurrentActivity instanceof SOPDesktopActivity) {
                        ((SOPDesktopActivity) AppContext.mCurrentActivity)
                                .mReconnectAllowed = false;
                    }
                    mStopConnecting = true;
                    mConnected = false;

                    stopUIRepresentationConnectingTo();
                } else {
                    // On approval the desktop activity is told to fetch the sign task, which
                    // continues the session on the UI thread.
                    if (AppContext.mCurrentActivity instanceof SOPDesktopActivity) {
                        AppContext.mCurrentActivity
                                .runOnUiThread(() -> {
                                    ((SOPDesktopActivity) AppContext.mCurrentActivity)
                                            .startGetSignTask();
                                });

                    } else {
                        SIGNificantLog.e("Wrong activity is running!", null);
                    }
                }
                return content;
            } else if (methodType.getValue() == SOPMethodType.MethodCancel
                    .getValue()) {
                // do nothing here.
            } else if (methodType.getValue() == SOPMethodType.MethodDisconnect
                    .getValue()) {
                // A disconnect reply ends the session locally in addition to the flag set in
                // disconnect.
                mConnected = false;
                resetSetup();
                stopUIRepresentationConnectingTo();
            } else if (methodType.getValue() == SOPMethodType.MethodGetTask
                    .getValue()) {
                return content;
            } else if (methodType.getValue() == SOPMethodType.MethodSetResult
                    .getValue()) {
                return content;
            } else if (methodType.getValue() == SOPMethodType.MethodResult
                    .getValue()) {
            } else {
            }
        }

        return null;
    }

    /**
     * Holds the instance lock for the whole send and wait, so only one request at a time is in
     * flight per instance. The payload is encoded and decoded with the platform default charset.
     * Returns null when there is no reply.
     */
    private String callMethod(SOPMethodType methodType, String payload) {
        synchronized (this) {
            // Each request gets a fresh id, which the authentication reply is compared against.
            int msgId = nextMsgId();

            SOPLocalContent content = new SOPLocalContent(msgId, methodType,
                    payload.getBytes());
            SOPLocalContent response = writeContent(content);
            if (response != null) {
                return new String(response.getBytes());
            } else {
                return null;
            }
        }
    }

    String authenticate_V1(String payload) {
        return callMethod(SOPMethodType.MethodAuthenticate, payload);
    }

    public void cancelTask(String payload) {
        // The result is ignored; a cancel reply is decoded to null anyway.
        callMethod(SOPMethodType.MethodCancel, payload);
    }

    public GetSignTaskResult getSignTask(String payload) {
        SIGNificantLog.d(DEBUG_TAG, Thread.currentThread().getName()
                + ": Start getSignTask");

        String response = callMethod(SOPMethodType.MethodGetTask, payload);

        SIGNificantLog.d(DEBUG_TAG,
                Thread.currentThread().getName() + ": End getSignTask");

        // The JSON parser receives null when no reply arrived.
        return GetSignTaskResult.fromJSONString(response);
    }

    public SetSignTaskResultResult setSignTask(String payload) {
        SIGNificantLog.d(DEBUG_TAG,
                Thread.currentThread().getName() + ": Start setSignTask");

        // While this flag is set, read calls waiting for any other method stop early, so the
        // set-result reply is not taken by another reader.
        sSetSignTaskPending = true;

        String response = callMethod(SOPMethodType.MethodSetResult, payload);
        // Reset after callMethod returns normally.
        sSetSignTaskPending = false;

        SIGNificantLog.d(DEBUG_TAG,
                Thread.currentThread().getName() + ": End setSignTask");

        return SetSignTaskResultResult.fromJSONString(response);
    }

    /**
     * Does nothing unless the desktop activity is in front; clear is forwarded unchanged.
     */
    void updateTableViews(final boolean clear) {
        if (AppContext.mCurrentActivity instanceof SOPDesktopActivity) {
            ((SOPDesktopActivity) AppContext.mCurrentActivity)
                    .updateTableViews(clear);
        }
    }

    @Override
    public void disconnect() {

        // Reconnecting is disabled before sending, so the disconnect is not followed by an
        // automatic reconnect.
        if (AppContext.mCurrentActivity instanceof SOPDesktopActivity) {
            ((SOPDesktopActivity) AppContext.mCurrentActivity).mReconnectAllowed =
                    false;
        }

        // The connection is marked closed whether or not a reply arrives, and an empty payload is
        // sent.
        callMethod(SOPMethodType.MethodDisconnect, "");
        mConnected = false;
    }

    @Override
    protected void logNetworkMessage(String methodString, SOPMethodType methodType) {
        if (methodType.getValue() == SOPMethodType.MethodAuthenticate.getValue()) {
            SIGNificantLog.d(DEBUG_TAG, methodString + ": MethodAuthenticate");
        } else if (methodType.getValue() == SOPMethodType.MethodDisconnect
                .getValue()) {
            SIGNificantLog.d(DEBUG_TAG, methodString + ": MethodDisconnect");
        } else if (methodType.getValue() == SOPMethodType.MethodGetTask
                .getValue()) {
            SIGNificantLog.d(DEBUG_TAG, methodString + ": MethodGetTask");
        } else if (methodType.getValue() == SOPMethodType.MethodSetResult
                .getValue()) {
            SIGNificantLog.d(DEBUG_TAG, methodString + ": MethodSetResult");
        } else if (methodType.getValue() == SOPMethodType.MethodCancel
                .getValue()) {
            SIGNificantLog.d(DEBUG_TAG, methodString + ": MethodCancel");
        } else if (methodType.getValue() == SOPMethodType.MethodResult
                .getValue()) {
            SIGNificantLog.d(DEBUG_TAG, methodString + ": MethodResult");
        }
    }
}
