package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Static cache of the pen's pressure and battery characteristics, shared by every caller until
 * clearCache runs.
 */
public class BleServiceHelper {
    private static BluetoothGattCharacteristic pressureCharacteristic;
    private static List characteristicList;
    private static List serviceList;
    private static BluetoothGattCharacteristic batteryCharacteristic;

    /**
     * Runs discovery only while nothing is cached. A null result is logged, and the next call
     * tries discovery again.
     */
    public static BluetoothGattCharacteristic getPressureCharacteristic(BluetoothGatt mBluetoothGatt) {
        if (pressureCharacteristic == null) {
            discoverServices(mBluetoothGatt);
        }
        if (pressureCharacteristic == null) {
            Log.e("ServiceHelper", "returning null pressureCharacteristic");
        }
        return pressureCharacteristic;
    }

    /**
     * After this, the next getter call rediscovers from whatever BluetoothGatt it is given.
     */
    public static void clearCache() {
        characteristicList = null;
        serviceList = null;
        pressureCharacteristic = null;
        batteryCharacteristic = null;
    }

    public static BluetoothGattCharacteristic getBatteryCharacteristic(BluetoothGatt mBluetoothGatt) {
        if (batteryCharacteristic == null) {
            discoverServices(mBluetoothGatt);
        }
        if (batteryCharacteristic == null) {
            Log.e("ServiceHelper", "returning null battery characteristic");
        }
        return batteryCharacteristic;
    }

    /**
     * Queues every characteristic of the device information service in list order. This also
     * replaces the cached characteristicList.
     */
    public static CharacteristicQueue getDeviceInformation(BluetoothGatt mBluetoothGatt) {
        BluetoothGattService bgsDeviceInformationService =
                mBluetoothGatt.getService(BleUuids.DEVICE_INFORMATION_SERVICE_UUID);
        if (bgsDeviceInformationService == null) {
            Log.e("ServiceHelper", "bgsDeviceInformationService is null");
            return new CharacteristicQueue();
        }
        characteristicList = bgsDeviceInformationService.getCharacteristics();
        CharacteristicQueue characteristicQueue = new CharacteristicQueue();
        for (Object oCharacteristic : characteristicList) {
            BluetoothGattCharacteristic bgsCharacteristicInfo = (BluetoothGattCharacteristic) oCharacteristic;
            characteristicQueue.enqueue(bgsCharacteristicInfo);
        }
        return characteristicQueue;
    }

    /**
     * Reads only the services the gatt already holds and starts no new discovery. A null gatt
     * leaves the cache unchanged.
     */
    public static void discoverServices(BluetoothGatt mBluetoothGatt) {
        if (mBluetoothGatt == null) {
            Log.e("ServiceHelper", "mBluetoothGatt is null");
            return;
        }
        serviceList = mBluetoothGatt.getServices();
        ArrayList allServicesArray = new ArrayList();
        int nServices = serviceList.size();
        Iterator itrServices = serviceList.iterator();

        String strServiceUUID;

        String strCharacteristicUUID;
        while (itrServices.hasNext()) {
            BluetoothGattService bgsService = (BluetoothGattService) itrServices.next();
            HashMap currentServiceData = new HashMap();
            strServiceUUID = bgsService.getUuid().toString();
            currentServiceData.put("NAME", BleUuids.lookupName(strServiceUUID, "unkown service"));
            currentServiceData.put("UUID", strServiceUUID);
            allServicesArray.add(currentServiceData);
            // Either pen service UUID qualifies. If both are present, the later service's matches
            // overwrite the cached characteristics.
            if (strServiceUUID.equals(BleUuids.PEN_SERVICE_UUID)
                    || strServiceUUID.equals(BleUuids.PEN_SERVICE_ALT_UUID)) {
                String str = BleUuids.lookupName(bgsService.getUuid().toString(), "uknown characteristic");
                List listBgcs = bgsService.getCharacteristics();

                for (Object aListBgc : listBgcs) {
                    BluetoothGattCharacteristic bgcsCharacteristic = (BluetoothGattCharacteristic) aListBgc;
                    bgcsCharacteristic.getUuid();
                    strCharacteristicUUID = BleUuids.lookupName(bgcsCharacteristic.getUuid().toString(),
                            "uknown characteristic");
                    if (BleUuids.PRESSURE_CHARACTERISTIC_UUID.equals(bgcsCharacteristic.getUuid())) {
                        pressureCharacteristic = bgcsCharacteristic;
                    }
                    if (BleUuids.BATTERY_CHARACTERISTIC_UUID.equals(bgcsCharacteristic.getUuid())) {
                        batteryCharacteristic = bgcsCharacteristic;
                    }
                }
            }
        }
    }
}
