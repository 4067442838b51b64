/*
 * Caches BLE GATT characteristics in static fields shared by every caller. The pressure and
 * battery getters scan the device's already-discovered services on first use and keep any
 * characteristic whose UUID matches, searching only the pen service and its alternate. The cached
 * values outlive a connection until clearCache resets them; otherwise the getters keep returning
 * characteristics from the earlier scan. getDeviceInformation separately collects every
 * characteristic of the device information service into a CharacteristicQueue.
 */
package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class BleServiceHelper {
    /**
     * Set by discoverServices; while null, each getter call triggers a fresh scan.
     */
    private static BluetoothGattCharacteristic pressureCharacteristic;
    /**
     * Last list read by getDeviceInformation; reset by clearCache.
     */
    private static List characteristicList;
    /**
     * Service list from the most recent scan.
     */
    private static List serviceList;
    private static BluetoothGattCharacteristic batteryCharacteristic;

    /**
     * Scans only while the cached value is null, so a device lacking this characteristic is
     * rescanned on every call and null is returned after logging.
     */
    public static BluetoothGattCharacteristic getPressureCharacteristic(BluetoothGatt gatt) {
        if (pressureCharacteristic == null) {
            discoverServices(gatt);
        }
        if (pressureCharacteristic == null) {
            Log.e("ServiceHelper", "returning null pressureCharacteristic");
        }
        return pressureCharacteristic;
    }

    public static void clearCache() {
        characteristicList = null;
        serviceList = null;
        pressureCharacteristic = null;
        batteryCharacteristic = null;
    }

    /**
     * Same lazy scan as the pressure getter, sharing one scan for both fields.
     */
    public static BluetoothGattCharacteristic getBatteryCharacteristic(BluetoothGatt gatt) {
        if (batteryCharacteristic == null) {
            discoverServices(gatt);
        }
        if (batteryCharacteristic == null) {
            Log.e("ServiceHelper", "returning null battery characteristic");
        }
        return batteryCharacteristic;
    }

    /**
     * Returns an empty queue rather than null when the service is absent, so callers can drain it
     * either way.
     */
    public static CharacteristicQueue getDeviceInformation(BluetoothGatt gatt) {
        BluetoothGattService deviceInformationService =
                gatt.getService(BleUuids.DEVICE_INFORMATION_SERVICE_UUID);
        if (deviceInformationService == null) {
            Log.e("ServiceHelper", "bgsDeviceInformationService is null");
            return new CharacteristicQueue();
        }
        characteristicList = deviceInformationService.getCharacteristics();
        CharacteristicQueue characteristicQueue = new CharacteristicQueue();
        // Characteristics are enqueued in the order the service reports them.
        for (Object oCharacteristic : characteristicList) {
            characteristicQueue.enqueue((BluetoothGattCharacteristic) oCharacteristic);
        }
        return characteristicQueue;
    }

    /**
     * Reads the services the GATT object already holds; it does not start discovery, so an empty
     * list leaves both characteristics unset.
     */
    public static void discoverServices(BluetoothGatt gatt) {
        if (gatt == null) {
            Log.e("ServiceHelper", "mBluetoothGatt is null");
            return;
        }
        serviceList = gatt.getServices();
        ArrayList allServicesArray = new ArrayList();
        int nServices = serviceList.size();
        Iterator services = serviceList.iterator();

        String serviceUuid;

        String characteristicName;
        while (services.hasNext()) {
            BluetoothGattService service = (BluetoothGattService) services.next();
            HashMap currentServiceData = new HashMap();
            serviceUuid = service.getUuid().toString();
            currentServiceData.put("NAME", BleUuids.lookupName(serviceUuid, "unkown service"));
            currentServiceData.put("UUID", serviceUuid);
            allServicesArray.add(currentServiceData);
            // Compared as strings, so these constants have to match the lowercase form
            // UUID.toString produces.
            if (serviceUuid.equals(BleUuids.PEN_SERVICE_UUID)
                    || serviceUuid.equals(BleUuids.PEN_SERVICE_ALT_UUID)) {
                String str = BleUuids.lookupName(service.getUuid().toString(), "uknown characteristic");
                List characteristics = service.getCharacteristics();

                for (Object item : characteristics) {
                    BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) item;
                    characteristic.getUuid();
                    characteristicName = BleUuids.lookupName(characteristic.getUuid().toString(),
                            "uknown characteristic");
                    // If both pen services carry the characteristic, the one iterated last wins.
                    if (BleUuids.PRESSURE_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                        pressureCharacteristic = characteristic;
                    }
                    if (BleUuids.BATTERY_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                        batteryCharacteristic = characteristic;
                    }
                }
            }
        }
    }
}
