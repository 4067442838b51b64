/*
 * Decodes pressure notifications into a raw reading for the inherited ParserBase state: bytes 2-3
 * carry the current little-endian 16-bit reading, bytes 4-5 and 8-9 the minimum and maximum, and
 * byte 10 a status. Min and max are read on the first packet and again whenever the stored maximum
 * is zero; packets shorter than 11 bytes are logged and dropped.
 */
package unnamed;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.renreria.android.library.RenreriaLibrary;

public class TasmaniaAltParser extends ParserBase {

    TasmaniaAltParser(RenreriaLibrary.RenreriaParserCallback
                              tasmaniaAltCallback) {
        super(tasmaniaAltCallback);
    }

    @Override
    public void parseCharacteristic(BluetoothGattCharacteristic pressureData) {
        byte[] data = pressureData.getValue();
        if (data == null || data.length < 11) {
            Log.e("TaSmania", " characteristic too short");
            return;
        }
        // Status is stored before the UUID check, so packets from other characteristics update it
        // too.
        this.status = data[10];
        if (data.length > 0) {
            int rawValue;
            if (BleUuids.PRESSURE_CHARACTERISTIC_UUID.equals(pressureData.getUuid())) {
                // Unsigned little-endian: bytes 0x34 then 0x12 give 0x1234, which is 4660.
                rawValue = (data[2] & 255) + ((data[3] & 255) << 8);

                if (firstPacket || maxRaw == 0) {
                    firstPacket = false;
                    minRaw = (data[4] & 255) + ((data[5] & 255) << 8);
                    // The maximum here comes from bytes 8-9, not 6-7.
                    maxRaw = (data[8] & 255) + ((data[9] & 255) << 8);
                }

                setRawValue(rawValue);
                updateTimestamps();
            } else if (BleUuids.AVERAGE_DATA_CHARACTERISTIC_UUID.equals(pressureData.getUuid())) {
                Log.e("TaSmania", " characteristic not processed");
            } else {
                BleUuids.BIN_COUNT_CHARACTERISTIC_UUID.equals(pressureData.getUuid());
                Log.e("TaSmania", " characteristic not processed");
            }
        }
    }
}
