/*
 * Decodes notification values into the shared ParserBase state. Any value of at least 9 bytes also
 * updates status from byte 8. Pressure packets carry little-endian 16-bit fields: the pressure at
 * bytes 2–3, a minimum at 4–5 and a maximum at 6–7. The minimum and maximum are captured on the
 * first packet, or again while maxRaw is still zero. Every accepted packet then goes through
 * setRawValue and updateTimestamps.
 */
package unnamed;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.renreria.android.library.RenreriaLibrary;

public class ChamomileParser extends ParserBase {
    ChamomileParser(RenreriaLibrary.RenreriaParserCallback callback) {
        super(callback);
    }

    public void parseCharacteristic(BluetoothGattCharacteristic characteristic) {
        byte[] packet = characteristic.getValue();
        // Status sits at index 8, so it is read only from packets of at least 9 bytes.
        if (packet.length > 8) {
            this.status = packet[8];
        }
        if (packet.length > 0) {
            if (BleUuids.PRESSURE.equals(characteristic.getUuid())) {
                // Values of 1–7 bytes are rejected because the calibration fields reach index 7.
                if (packet.length < 8) {
                    Log.e("Chamomile", " characteristic too short: " + packet.length);
                    return;
                }
                // Masking with 255 prevents sign extension; bytes 0x34, 0x12 give 0x1234, which is
                // 4660.
                int pressure = (packet[2] & 255) + ((packet[3] & 255) << 8);
                if (this.firstPacket || this.maxRaw == 0) {
                    this.firstPacket = false;
                    this.minRaw = (packet[4] & 255) + ((packet[5] & 255) << 8);
                    this.maxRaw = (packet[6] & 255) + ((packet[7] & 255) << 8);
                }
                setRawValue(pressure);
                updateTimestamps();
            } else if (BleUuids.PNP_ID.equals(characteristic.getUuid())) {
                Log.e("Chamomile", " characteristic not processed");
            } else {
                BleUuids.UNHANDLED_CHARACTERISTIC.equals(characteristic.getUuid());
                Log.e("Chamomile", " characteristic not processed");
            }
        }
    }
}
