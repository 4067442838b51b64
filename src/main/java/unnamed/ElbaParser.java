/*
 * Decodes pressure-characteristic notifications for one device kind into the shared ParserBase
 * state. It sets the status, then the calibration range, then the raw pressure, in that order, so
 * that setRawValue clamps with the current range and reports buttons from the fresh status. Other
 * characteristics are only logged.
 */
package unnamed;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.renreria.android.library.RenreriaLibrary;

public class ElbaParser extends ParserBase {
    ElbaParser(RenreriaLibrary.RenreriaParserCallback parserCallback) {
        super(parserCallback);
    }

    @Override
    public void parseCharacteristic(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        byte[] value = bluetoothGattCharacteristic.getValue();
        if (value == null) {
            return;
        }
        // The status byte is read from any characteristic long enough to hold it, before the UUID
        // is checked.
        if (value.length > 10) {
            status = value[10];
        }
        if (value.length > 0) {
            if (BleUuids.PRESSURE_CHARACTERISTIC.equals(bluetoothGattCharacteristic.getUuid())) {
                if (value.length <= 10) {
                    Log.e("Elba", " characteristic too short: " + value.length);
                    return;
                }
                // raw pressure in bytes 2-3, calibration range in bytes 4-5 and 8-9
                int rawValue = (value[2] & 255) + ((value[3] & 255) << 8);
                // firstPacket starts false in ParserBase, so the range is reloaded on every packet
                // until bytes 8-9 give a nonzero maximum.
                if (this.firstPacket || this.maxRaw == 0) {
                    this.firstPacket = false;
                    this.minRaw = (value[4] & 255) + ((value[5] & 255) << 8);
                    this.maxRaw = (value[8] & 255) + ((value[9] & 255) << 8);
                }
                setRawValue(rawValue);
                updateTimestamps();
            } else if (BleUuids.IGNORED_CHARACTERISTIC.equals(bluetoothGattCharacteristic.getUuid())) {
                Log.e("Elba", " characteristic not processed");
            } else if (BleUuids.SECONDARY_IGNORED_CHARACTERISTIC.equals(bluetoothGattCharacteristic.getUuid())) {
                Log.e("Elba", " characteristic not processed");
            } else {
                Log.e("Elba", " characteristic not processed");
            }
        }
    }
}
