/*
 * Plays the desktop client for SOPDesktopActivity over a Robolectric Bluetooth socket. Before each
 * test, one bonded device named Desk is added to an enabled adapter and the activity is set up, so
 * its Bluetooth list shows that device. tapDesk selects the device; answerAuthentication then
 * waits for the phone's socket, reads its authenticate frame and writes back an answer in the same
 * frame layout. An accept must start SOPCaptureSignature for that device's address, and a reject
 * must show the rejection toast and clear mReconnectAllowed.
 */
package com.evberel.signonphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evberel.signonphone.data.SOPServerIdentifier;
import com.evberel.signonphone.local.SOPBluetoothCommunication;
import com.evberel.testing.Host;
import com.evberel.ui.AbstractSOPCaptureSignature;
import com.evberel.ui.SOPCaptureSignature;
import com.evberel.ui.SOPDesktopActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * SOPDesktopActivity lists a paired Bluetooth desktop client and connects to it; the test is
 * the desktop client at the other end of the host's Bluetooth socket (12-byte little-endian frames).
 */
@RunWith(RobolectricTestRunner.class)
public class SopDesktopJobTest {

    private ActivityController<SOPDesktopActivity> controller;
    private SOPDesktopActivity activity;

    @BeforeClass
    public static void host() {
        Host.installKeyStore();
    }

    @Before
    public void pairedDesktop() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // This address is the host name that the accepted connection later passes to the signing
        // screen.
        BluetoothDevice desktop = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(desktop).setName("Desk");
        shadowOf(adapter).setBondedDevices(Collections.singleton(desktop));
        controller = Robolectric.buildActivity(SOPDesktopActivity.class, new Intent()).setup();
        activity = controller.get();
        // Drains the main looper after setup, so work posted during setup has run before a test
        // looks at the list.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void leave() {
        activity.onBackPressed();
        controller.pause().stop().destroy();
    }

    /** Taps the paired desktop in the Bluetooth list. */
    private void tapDesk() {
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The list is found by position, as the fourth child of the layout's root view; a change
        // to the layout order breaks this lookup.
        ListView bluetooth = (ListView) root.getChildAt(3);
        ClientArrayAdapter adapter = (ClientArrayAdapter) bluetooth.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // mServerIdentifiers runs parallel to the adapter's rows, so index i gives both the
            // identifier and the list position that is clicked.
            SOPServerIdentifier identifier = adapter.mServerIdentifiers.get(i);
            if (identifier.getType() == SOPServerIdentifier.ServerIdentifierType.BluetoothPaired) {
                assertEquals("Desk", identifier.getDisplayName());
                bluetooth.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("the paired desktop is not listed");
    }

    /** The desktop side: reads the phone's authentication frame and answers it. */
    private static void answerAuthentication(String answer) throws Exception {
        BluetoothSocket socket = null;
        // Polls up to 200 times, 25 ms apart (about five seconds), until the shared communication
        // object's private mBluetoothSocket is set and connected.
        for (int i = 0; i < 200 && (socket == null || !socket.isConnected()); i++) {
            Thread.sleep(25);
            socket = ReflectionHelpers.getField(SOPBluetoothCommunication.sharedInstance(), "mBluetoothSocket");
        }
        assertNotNull(socket);
        // The shadow socket's output sink holds what the phone wrote, and its input feeder
        // supplies what the phone will read.
        DataInputStream in = new DataInputStream(shadowOf(socket).getOutputStreamSink());
        byte[] header = new byte[12];
        in.readFully(header);
        // The header holds the message id, the message type and the payload length, each a
        // little-endian int. Type 0 is the phone's authentication request, and its payload, the
        // host name, is read and discarded.
        ByteBuffer request = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        int msgId = request.getInt(0);
        assertEquals(0, request.getInt(4)); // authenticate
        byte[] hostName = new byte[request.getInt(8)];
        in.readFully(hostName);

        byte[] payload = answer.getBytes(StandardCharsets.UTF_8);
        ByteBuffer reply = ByteBuffer.allocate(12 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        // The reply reuses the request's message id, sends type 5 and carries the answer text as
        // UTF-8.
        reply.putInt(msgId).putInt(5).putInt(payload.length).put(payload);
        OutputStream out = shadowOf(socket).getInputStreamFeeder();
        out.write(reply.array());
        out.flush();
    }

    @Test
    public void acceptedConnectionOpensTheSigningScreenForThatClient() throws Exception {
        tapDesk();
        answerAuthentication("accept");

        Intent next = null;
        // Polls for up to about five seconds, idling the main looper each time so that work posted
        // there after the answer can run.
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(SOPCaptureSignature.class.getName(), next.getComponent().getClassName());
        SOPServerIdentifier client = next.getParcelableExtra(AbstractSOPCaptureSignature.BUNDLE_SERVER_IDENTIFIER);
        assertEquals("00:11:22:33:44:55", client.getHostName());
    }

    @Test
    public void rejectedConnectionIsToldAndNotRetried() throws Exception {
        tapDesk();
        answerAuthentication("reject");

        Host.awaitOnMainLooper(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(com.evberel.signature_sdk.R.string.signonphone_MsgLanConnectionRejected),
                ShadowToast.getTextOfLatestToast());
        assertFalse(activity.mReconnectAllowed);
    }
}
