/*
 * Tests the pen-pad pressure code under Robolectric. ParserFactory is checked for picking a parser
 * class from a hex product-id string and the revision set before it. Parsers are fed hand-built
 * BluetoothGattCharacteristic packets and checked for turning the little-endian raw value into a
 * 0..1 pressure between the packet's calibration bounds. A packet whose raw value gives no
 * pressure has its status byte reported through RenreriaParserCallback.onButtonsChanged, which the
 * test records in a list. PointerTrackerStatic is checked for picking the stylus pointer among
 * tracked touches.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;
import android.view.MotionEvent;

import com.renreria.android.library.RenreriaLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Pen-pad pressure packets: the parser is picked by product id, packets become 0..1 pressure. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PressureParserTest {

    /**
     * JUnit 4 makes a new test instance per test method, so this list starts empty in every test.
     */
    private final List<Integer> buttons = new ArrayList<>();
    private final RenreriaLibrary.RenreriaParserCallback callback = new RenreriaLibrary.RenreriaParserCallback() {
        @Override public void onButtonsChanged(int state) { buttons.add(state); }
        @Override public void onCheckState() { }
    };

    /**
     * Each int is narrowed to a byte, so 0xFF is stored as -1. Properties and permissions are 0,
     * since only the value is read.
     */
    private static BluetoothGattCharacteristic packet(UUID uuid, int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) value[i] = (byte) bytes[i];
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, 0, 0);
        characteristic.setValue(value);
        return characteristic;
    }

    @Test
    public void productIdAndRevisionPickTheParser() {
        // The revision is static state in ParserFactory, so the test resets it to 0 at its end to
        // keep other tests unaffected.
        ParserFactory.setRevisionFromId(0x6620);
        assertTrue(ParserFactory.createParser("0x320", callback) instanceof ChamomileParser);
        assertTrue(ParserFactory.createParser("0x329", callback) instanceof ElbaParser);
        assertTrue(ParserFactory.createParser("0x341", callback) instanceof TasmaniaParser);
        // An unknown product id gives no parser (null) rather than a default one.
        assertNull(ParserFactory.createParser("0x999", callback));
        ParserFactory.setRevisionFromId(0x6720); // 0x6700 = 26368: revision B
        assertTrue(ParserFactory.createParser("0x328", callback) instanceof TasmaniaAltParser);
        ParserFactory.setRevisionFromId(0);
    }

    @Test
    public void littleEndianRawValueIsMappedOverTheCalibrationRange() {
        // raw 0x0274 = 628 in min 0x0080 = 128 .. max 0x0468 = 1128 is half pressure
        ParserBase tasmania = new TasmaniaParser(callback);
        // Bytes 2-3 hold the raw value, 4-5 the minimum and 6-7 the maximum. (628 - 128) / (1128 -
        // 128) = 500 / 1000 = 0.5.
        tasmania.parseCharacteristic(packet(BleUuids.PRESSURE_CHARACTERISTIC_UUID,
                0, 0, 0x74, 0x02, 0x80, 0x00, 0x68, 0x04, 0, 0, 0));
        assertEquals(0.5f, tasmania.getSample().getPressure(), 1e-4f);

        // Elba keeps the top of its range in bytes 8-9; raw 0x03A0 = 928 is 0.8
        ParserBase elba = new ElbaParser(callback);
        // Bytes 6-7 are 0xFFFF here and are not the maximum. With the maximum 0x0468 = 1128 from
        // bytes 8-9: (928 - 128) / 1000 = 0.8.
        elba.parseCharacteristic(packet(BleUuids.PRESSURE_CHARACTERISTIC,
                0, 0, 0xA0, 0x03, 0x80, 0x00, 0xFF, 0xFF, 0x68, 0x04, 0));
        assertEquals(0.8f, elba.getSample().getPressure(), 1e-4f);
        // Both packets gave pressure, so neither reported buttons.
        assertTrue(buttons.isEmpty());
    }

    @Test
    public void statusWithoutPressureIsReportedAsButtons() {
        ParserBase parser = new ChamomileParser(callback);
        parser.parseCharacteristic(packet(BleUuids.PRESSURE, 0, 0, 0x00, 0x04, 0x00, 0x01, 0x00, 0x05, 2));
        assertTrue(buttons.isEmpty()); // pressed: the status goes with the pressure
        // The raw value 0x0100 equals the minimum 0x0100, so the pressure is 0, and status byte 2
        // is reported once as the button state.
        parser.parseCharacteristic(packet(BleUuids.PRESSURE, 0, 0, 0x00, 0x01, 0x00, 0x01, 0x00, 0x05, 2));
        assertEquals(0f, parser.getSample().getPressure(), 0f);
        assertEquals(1, buttons.size());
        assertEquals(2, (int) buttons.get(0));
    }

    @Test
    public void stylusPointerIdIsTheTrackedStylus() {
        // The tracker is static, so touches left by other tests are cleared first.
        PointerTrackerStatic.clearTouches();
        PointerTrackerStatic.getTrackedTouches().add(new PointerSample(0, 10f, 10f, MotionEvent.TOOL_TYPE_FINGER, 0L, 5f));
        PointerTrackerStatic.getTrackedTouches().add(new PointerSample(1, 50f, 50f, MotionEvent.TOOL_TYPE_STYLUS, 0L, 1f));
        PointerTrackerStatic.getTrackedTouches().add(new PointerSample(2, 90f, 90f, MotionEvent.TOOL_TYPE_FINGER, 0L, 5f));
        // Only pointer 1 has TOOL_TYPE_STYLUS; the finger touches on either side of it in the list
        // are skipped.
        assertEquals(1, PointerTrackerStatic.getStylusPointerId());
    }
}
