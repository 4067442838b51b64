/*
 * Decodes pressure notifications into a raw reading for the inherited ParserBase state: bytes 2-3
 * carry the current little-endian 16-bit reading, bytes 4-5 and 6-7 the minimum and maximum, and
 * byte 10 a status. Min and max are read on the first packet and again whenever the stored maximum
 * is zero; packets shorter than 11 bytes are logged and dropped.
 */
package unnamed;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.renreria.android.library.RenreriaLibrary;

public class TasmaniaParser extends ParserBase {

    TasmaniaParser(RenreriaLibrary.RenreriaParserCallback
                           tasmaniaCallback) {
        super(tasmaniaCallback);
    }

    @Override
    public void parseCharacteristic(BluetoothGattCharacteristic pressureData) {
        byte[] data = pressureData.getValue();
        if (data == null || data.length < 11) {
            Log.e("Tasmania", " characteristic too short");
            return;
        }
        // Status is stored before the UUID check, so packets from other characteristics update it
        // too.
        this.status = data[10];
        if (data.length > 0) {
            int rawValue;
            if (BleUuids.PRESSURE_CHARACTERISTIC_UUID.equals(pressureData.getUuid())) {
                // Unsigned little-endian: bytes 0xE8 then 0x03 give 0x03E8, which is 1000.
                rawValue = (data[2] & 255) + ((data[3] & 255) << 8);

                if (firstPacket || maxRaw == 0) {
                    firstPacket = false;
                    minRaw = (data[4] & 255) + ((data[5] & 255) << 8);
                    // A zero maximum here means these bytes are read again on the next packet.
                    maxRaw = (data[6] & 255) + ((data[7] & 255) << 8);
                }

                setRawValue(rawValue);
                updateTimestamps();
            } else if (BleUuids.AVERAGE_DATA_CHARACTERISTIC_UUID.equals(pressureData.getUuid())) {
                Log.e("Tasmania", " characteristic not processed");
            } else {
                BleUuids.BIN_COUNT_CHARACTERISTIC_UUID.equals(pressureData.getUuid());
                Log.e("Tasmania", " characteristic not processed");
            }
        }
    }
}
