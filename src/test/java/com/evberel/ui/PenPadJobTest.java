package com.evberel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.evberel.helper.AppContext;
import com.evberel.signature.Packet;
import com.evberel.signature_sdk.R;
import com.evberel.testing.Host;
import com.evberel.testing.ReservingPath;
import com.evberel.testing.ManagedDialogs;
import com.renreria.android.library.ConnectionManager;
import com.renreria.android.library.RenreriaLibrary;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import unnamed.BleUuids;
import unnamed.CharacteristicQueue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.UUID;

/**
 * With the Bluetooth pen pad on, CaptureSignature puts RenreriaLibrary between SigView and
 * its touches, the pad's GATT answers (PnP id, pressure notifications) reach the parser its product
 * id picks, and the touch the library takes for the pen reaches SigView as a pen event carrying the
 * pad's pressure.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ReservingPath.class, ManagedDialogs.class}, qualifiers = "w1024dp-h768dp")
public class PenPadJobTest {

    @BeforeClass
    public static void host() {
        Host.installKeyStore();
    }

    @After
    public void padOff() {
        AppContext.mPreferences.remove(RuntimeEnvironment.getApplication().getString(R.string.pref_key_use_renreria_penmode));
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, 0, 0);
        characteristic.setValue(value);
        return characteristic;
    }

    /** A pressure notification of the pad: raw value `raw` in its range 0x80..0x468. */
    private static void pressure(RenreriaLibrary pad, int raw) {
        RenreriaLibrary.getGattCallback(pad).onCharacteristicChanged(null, characteristic(BleUuids.PRESSURE_CHARACTERISTIC_UUID,
                0, 0, raw & 0xff, raw >> 8, 0x80, 0x00, 0x68, 0x04, 0, 0, 0));
    }

    /**
     * A pen stroke as pad and screen deliver it: every 10 ms a notification (no pressure for the
     * first `resting` steps, then half pressure) and the screen's touch of the pen tip (a small
     * finger-type touch with the screen's own pressure 0.2), times on the uptime clock.
     */
    private static void penStroke(CaptureSignature activity, int resting) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        long down = SystemClock.uptimeMillis();
        int last = resting + 12;
        for (int i = 0; i <= last; i++) {
            pressure(activity.renreriaLibrary, i < resting ? 0x80 : 0x274);
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            MotionEvent.PointerProperties tool = new MotionEvent.PointerProperties();
            tool.id = 0;
            tool.toolType = MotionEvent.TOOL_TYPE_FINGER;
            MotionEvent.PointerCoords at = new MotionEvent.PointerCoords();
            at.x = activity.mSigView.getWidth() / 2f - 100 + i * 8;
            at.y = activity.mSigView.getHeight() / 2f + (i % 2) * 10;
            at.pressure = 0.2f;
            at.size = 0.02f;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == last ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            activity.mSigView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 1,
                    new MotionEvent.PointerProperties[] {tool}, new MotionEvent.PointerCoords[] {at}, 0, 0, 1, 1, 0, 0,
                    InputDevice.SOURCE_TOUCHSCREEN, 0));
        }
    }

    @Test
    public void thePadsPressureReachesTheSignaturesPackets() {
        AppContext.mPreferences.putBoolean(RuntimeEnvironment.getApplication().getString(R.string.pref_key_use_renreria_penmode), true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        CaptureSignature activity = CaptureSignatureJobTest.start(false);
        RenreriaLibrary pad = activity.renreriaLibrary;
        assertNotNull(pad);

        // the pad's GATT answers: its PnP id (the last device-information read, product 0x341), then
        // a pressure notification: half pressure
        pad.deviceListener = new CharacteristicQueue();
        RenreriaLibrary.getGattCallback(pad).onCharacteristicRead(null,
                characteristic(UUID.fromString(BleUuids.PNP_ID), 0x02, 0x6d, 0x05, 0x41, 0x03, 0x01, 0x00), 0);
        assertEquals("0x341", pad.deviceInfo.productId);
        assertTrue(ConnectionManager.isPressureRequested());
        pressure(pad, 0x274);
        assertEquals(0.5f, RenreriaLibrary.getParser(pad).getSample().getPressure(), 1e-4f);

        // the pen's touch goes to the pad's library, which passes it on as a pen event with the
        // pad's pressure (0.5, stored as 0.5 * 1024), not the screen's 0.2
        penStroke(activity, 0);
        ArrayList<Packet> packets = activity.mSigView.getSignaturePackets();
        assertTrue("packets: " + packets.size(), packets.size() >= 5);
        for (Packet packet : packets) {
            assertEquals(512f, packet.getPressureF(), 1f);
        }

        // not taken for the pen, so they add nothing: a finger stroke (wide touches), and a pen tip
        // resting on the screen 200 ms before the pad reports any pressure
        int count = packets.size();
        CaptureSignatureJobTest.stroke(activity.mSigView, 20, 40);
        penStroke(activity, 20);
        assertEquals(count, activity.mSigView.getSignaturePackets().size());
    }
}
