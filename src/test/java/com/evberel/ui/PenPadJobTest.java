package com.evberel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;

import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;
import com.evberel.testing.Host;
import com.evberel.testing.ReservingPath;
import com.renreria.android.library.ConnectionManager;
import com.renreria.android.library.RenreriaLibrary;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import unnamed.BleUuids;
import unnamed.CharacteristicQueue;

import java.util.UUID;

/**
 * Job 22: with the Bluetooth pen pad on, CaptureSignature puts RenreriaLibrary between SigView and
 * its touches, and the pad's GATT answers (PnP id, pressure notification) reach the parser its
 * product id picks. Not reached here: the library labelling a touch as the pen (TouchEventProcessor
 * never selected the simulated touch), so no pen event with the pad's pressure reaches SigView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ReservingPath.class, SigningHostShadows.ManagedDialogs.class}, qualifiers = "w1024dp-h768dp")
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

    @Test
    public void thePadPutsItselfBetweenTheSignViewAndItsTouchesAndReadsThePensPressure() {
        AppContext.mPreferences.putBoolean(RuntimeEnvironment.getApplication().getString(R.string.pref_key_use_renreria_penmode), true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        CaptureSignature activity = CaptureSignatureJobTest.start(false);
        RenreriaLibrary pad = activity.renreriaLibrary;
        assertNotNull(pad);

        // the pad's GATT answers: its PnP id (the last device-information read, product 0x341), then a
        // pressure notification: half pressure (raw 0x274 in 0x80..0x468)
        pad.deviceListener = new CharacteristicQueue();
        RenreriaLibrary.getGattCallback(pad).onCharacteristicRead(null,
                characteristic(UUID.fromString(BleUuids.PNP_ID), 0x02, 0x6d, 0x05, 0x41, 0x03, 0x01, 0x00), 0);
        assertEquals("0x341", pad.deviceInfo.productId);
        assertTrue(ConnectionManager.isPressureRequested());
        RenreriaLibrary.getGattCallback(pad).onCharacteristicChanged(null,
                characteristic(BleUuids.PRESSURE_CHARACTERISTIC_UUID, 0, 0, 0x74, 0x02, 0x80, 0x00, 0x68, 0x04, 0, 0, 0));
        assertEquals(0.5f, RenreriaLibrary.getParser(pad).getSample().getPressure(), 1e-4f);

        // the sign view's touches go to the pad's library first; a finger stroke that the library
        // does not take for the pen leaves no packets
        CaptureSignatureJobTest.stroke(activity.mSigView, 20, 40);
        assertTrue(activity.mSigView.getSignaturePackets().isEmpty());
    }
}
