/*
 * Screens Bluetooth LE scan results for a BleScanner owner. A result passes only if its signal
 * reaches the owner's minimum RSSI and its scan record yields at least one UUID that the owner
 * accepts as supported. For a passing result, the owner's scan timeout is cleared and its
 * found-device callback receives the device's string form.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.util.List;
import java.util.UUID;

class DeviceScanCallback implements BluetoothAdapter.LeScanCallback {
    private BleScanner owner;

    DeviceScanCallback(BleScanner scanner) {
        this.owner = scanner;
    }

    @Override
    public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        // A signal equal to the minimum still passes; only weaker ones are dropped.
        if(rssi<BleScanner.minRssi){
            Log.w(owner.tag,"ignoring device with rssi < minRSSI ("+rssi+") "+bluetoothDevice.getAddress());
            return;
        }else {
            final List<UUID> uuids;
            uuids =BleScanner.extractUuids(owner, scanRecord);
            if (uuids == null) {
                Log.e(owner.tag,"uuid list null");
                return;
            } else if (uuids.size() == 0) {
                Log.e(owner.tag,"no Type 7 uuids found on this device");
                return;
            }

            boolean knownFirmwareUuid=false;
            // Stops at the first supported UUID, so later UUIDs are never checked.
            for (UUID uuid: uuids) {
                if (BleScanner.isSupportedDevice(owner, uuid)) {
                    knownFirmwareUuid = true;
                    break;
                }
            }
            bluetoothDevice.getAddress();

            if (knownFirmwareUuid) {
                owner.clearScanTimeout();
                owner.scanCallbackToo.onDeviceFound(bluetoothDevice.toString());
            }
        }
    }
}
