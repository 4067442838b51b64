/*
 * Drives a GATT session after connecting. A connect triggers service discovery; discovery loads a
 * queue of device-information characteristics, which are read one at a time, each result storing
 * into deviceInfo before the next read is issued. When the queue runs dry, pressure notifications
 * are enabled and the battery characteristic is recorded. The PnP ID read chooses the parser that
 * onCharacteristicChanged feeds with every notification. Connection state is mirrored into
 * ConnectionManager, and status 133 or a disconnect closes the gatt.
 */
package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.renreria.android.library.ConnectionManager;
import com.renreria.android.library.RenreriaLibrary;

public class GattEventCallback extends BluetoothGattCallback {
    private RenreriaLibrary library;

    public GattEventCallback(RenreriaLibrary library) {
        this.library = library;
    }

    /**
     * Status 0 is GATT_SUCCESS; any other status is only logged, and no further read is issued, so
     * the chain stops.
     */
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status == 0) {
            characteristic.getStringValue(0);
            // A battery read is handed off and returns without advancing the queue.
            if (BleUuids.BATTERY_LEVEL.equals(characteristic.getUuid())) {
                RenreriaLibrary.readBatteryLevel(this.library, characteristic);
                return;
            }
            String serviceUuid = characteristic.getUuid().toString();
            if (serviceUuid.equals(BleUuids.MANUFACTURER_NAME)) {
                this.library.deviceInfo.manufacturerName = characteristic.getStringValue(0);
            } else if (serviceUuid.equals(BleUuids.PRODUCT_NAME)) {
                this.library.deviceInfo.productName = characteristic.getStringValue(0);
            } else if (serviceUuid.equals(BleUuids.MAC_ADDRESS)) {
                this.library.deviceInfo.bluetoothMacAddress = characteristic.getStringValue(0);
            } else if (serviceUuid.equals(BleUuids.FIRMWARE_VERSION)) {
                this.library.deviceInfo.firmwareVersion = characteristic.getStringValue(0);
            } else if (serviceUuid.equals(BleUuids.SOFTWARE_VERSION)) {
                this.library.deviceInfo.softwareVersion = characteristic.getStringValue(0);
            } else if (serviceUuid.equals(BleUuids.PNP_ID)) {
                // PnP ID layout: byte 0 is skipped, then vendor, product and version follow as
                // little-endian 16-bit fields, so at least 7 bytes are read. Bytes 0x0D, 0x00 at
                // 1–2 give vendor "0xd", because toHexString is lowercase and unpadded.
                byte[] props = characteristic.getValue();
                int vendor = (props[1] & 0xFF) + ((props[2] & 0xFF) << 8);
                int product = (props[3] & 0xFF) + ((props[4] & 0xFF) << 8);
                int version = (props[5] & 0xFF) + ((props[6] & 0xFF) << 8);
                this.library.deviceInfo.vendorID = "0x" + Integer.toHexString(vendor);
                this.library.deviceInfo.productId = "0x" + Integer.toHexString(product);
                // The parser is chosen from the productId hex string and must exist before
                // notifications arrive, because onCharacteristicChanged disconnects when none is
                // set.
                RenreriaLibrary.setParser(this.library, ParserFactory.createParser(this.library.deviceInfo.productId, RenreriaLibrary.getParserCallback(this.library)));
                ConnectionManager.setPressureRequested(true);
                this.library.deviceInfo.productVersion = "0x" + Integer.toHexString(version);
                if (RenreriaLibrary.isLegacyDevice()) {
                    RenreriaLibrary.getTag(this.library);
                }
            } else {
                Log.w(RenreriaLibrary.getTag(this.library), "dropping read characteristic");
            }
            // Android handles one GATT operation at a time, so reads are chained from this
            // callback. An empty queue means every information read is done, and only then is
            // notification enabled on the pressure characteristic.
            if (!readNextCharacteristic(gatt)) {
                RenreriaLibrary.getTag(this.library);
                RenreriaLibrary.setCharacteristic(this.library, BleServiceHelper.getPressureCharacteristic(gatt));
                RenreriaLibrary.setNotification(this.library, RenreriaLibrary.getCharacteristic(this.library), true, gatt);
                RenreriaLibrary.setSecondaryCharacteristic(this.library, BleServiceHelper.getBatteryCharacteristic(gatt));
                return;
            } else if (RenreriaLibrary.isLegacyDevice()) {
                RenreriaLibrary.getTag(this.library);
                return;
            } else {
                return;
            }
        }
        Log.e(RenreriaLibrary.getTag(this.library), new StringBuilder("gatt read error status ").append(status).append(" ").toString());
    }

    /**
     * Returns false when the queue is empty, because take gives null. Otherwise it issues one
     * asynchronous read whose result arrives in onCharacteristicRead.
     */
    private boolean readNextCharacteristic(BluetoothGatt gatt) {
        BluetoothGattCharacteristic deviceCharacteristic = this.library.deviceListener.take();
        if (deviceCharacteristic == null) {
            return false;
        }
        gatt.readCharacteristic(deviceCharacteristic);
        deviceCharacteristic.getUuid();
        if (RenreriaLibrary.isLegacyDevice()) {
            RenreriaLibrary.getTag(this.library);
        }
        return true;
    }

    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // A notification arriving while scanning or connecting marks pressure as requested.
        if ((ConnectionManager.isScanning() || ConnectionManager.isConnecting()) && !ConnectionManager.isPressureRequested()) {
            ConnectionManager.setPressureRequested(true);
        }
        if (RenreriaLibrary.isLegacyDevice()) {
            RenreriaLibrary.getTag(this.library);
        }
        // With no parser, the connection is dropped whenever ConnectionManager reports it
        // connected; the legacy branch also logs.
        if (RenreriaLibrary.getParser(this.library) != null) {
            RenreriaLibrary.getParser(this.library).parseCharacteristic(characteristic);
        } else if (RenreriaLibrary.isLegacyDevice()) {
            Log.e(RenreriaLibrary.getTag(this.library), "PARSER IS NULL");
            if (ConnectionManager.isConnected()) {
                RenreriaLibrary.disconnectGatt(this.library, RenreriaLibrary.getGatt(this.library));
            }
        } else {
            if (ConnectionManager.isConnected()) {
                RenreriaLibrary.disconnectGatt(this.library, RenreriaLibrary.getGatt(this.library));
            }
        }
    }

    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (RenreriaLibrary.isLegacyDevice()) {
            Log.i(RenreriaLibrary.getTag(this.library), "onConnectionStateChange " + String.valueOf(status));
        }
        // Status 133 is the stack's generic GATT error; state is reset and the gatt closed,
        // whatever newState reports.
        if (status == 133) {
            Log.e(RenreriaLibrary.getTag(this.library), "onConnectionStateChange " + String.valueOf(status));
            ConnectionManager.reset();
            gatt.close();
        } else if (newState == 2) {
            ConnectionManager.setConnected();
            if (RenreriaLibrary.isLegacyDevice()) {
                Log.i(RenreriaLibrary.getTag(this.library), new StringBuilder("Connected to GATT server.Resumed is: ").append(RenreriaLibrary.isConnected(this.library)).toString());
            }
            // If the library is not in its connected state, the link is dropped instead of
            // discovering services.
            if (!RenreriaLibrary.isConnected(this.library)) {
                Log.e(RenreriaLibrary.getTag(this.library), "reconnecting when app is not in foreground");
                RenreriaLibrary.disconnectGatt(this.library, gatt);
                return;
            }
            RenreriaLibrary.getTag(this.library);
            gatt.discoverServices();
        } else if (newState == 0) {
            ConnectionManager.setDisconnected();
            if (RenreriaLibrary.isLegacyDevice()) {
                Log.i(RenreriaLibrary.getTag(this.library), new StringBuilder("Disconnected from GATT server. Resumed is: ").append(RenreriaLibrary.isConnected(this.library)).toString());
            }
            // Pointer tracking is reset on disconnect, and the gatt is closed so this instance is
            // not reused.
            PointerTrackerStatic.resetTracking();
            gatt.close();
        } else {
            Log.e(RenreriaLibrary.getTag(this.library), "unknown connection state change " + String.valueOf(status));
        }
    }

    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == 0) {
            if (RenreriaLibrary.isLegacyDevice()) {
                Log.i(RenreriaLibrary.getTag(this.library), "onServicesDiscovered, GATT_SUCCESS received status: " + String.valueOf(status));
            }
            RenreriaLibrary.checkStateOf(this.library);
            // A fresh queue for this connection replaces the previous one before the first read.
            this.library.deviceListener = BleServiceHelper.getDeviceInformation(gatt);
            // With an empty queue nothing more happens; notifications are not enabled, since that
            // step runs only after the last read.
            if (!readNextCharacteristic(gatt)) {
                Log.e(RenreriaLibrary.getTag(this.library), "on services discovered, nothing in queue");
                return;
            }
            return;
        }
        Log.e(RenreriaLibrary.getTag(this.library), "onServicesDiscovered FAILURE received: " + String.valueOf(status));
    }
}
