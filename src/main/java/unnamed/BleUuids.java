package unnamed;

import java.util.HashMap;
import java.util.UUID;

/**
 * Strings in the 0000xxxx-0000-1000-8000-00805f9b34fb form are 16-bit values on the Bluetooth base
 * UUID. The 1212-efde family is a vendor 128-bit UUID.
 */
public class BleUuids {
    public static String pnpIdCharacteristic = "00002a50-0000-1000-8000-00805f9b34fb";
    public static String clientCharacteristicConfig = "00002902-0000-1000-8000-00805f9b34fb";
    public static String renreriaPressureService = "00001523-1212-efde-1523-785feabcd123";
    public static String renreriaStylusPressure = "00001524-1212-efde-1523-785feabcd123";
    public static String deviceInformationService = "0000180a-0000-1000-8000-00805f9b34fb";
    public static String batteryService = "0000180f-0000-1000-8000-00805f9b34fb";
    public static String serviceChanged = "00002a05-0000-1000-8000-00805f9b34fb";
    public static String batteryLevel = "00002a19-0000-1000-8000-00805f9b34fb";
    public static String intuosCreativeStylus = "00002a24-0000-1000-8000-00805f9b34fb";
    public static String deviceUniqueBtAddress = "00002a25-0000-1000-8000-00805f9b34fb";
    public static String firmwareRevisionString = "00002a26-0000-1000-8000-00805f9b34fb";
    public static String softwareRevisionString = "00002a28-0000-1000-8000-00805f9b34fb";
    public static String manufacturerNameString = "00002a29-0000-1000-8000-00805f9b34fb";
    /**
     * These are computed once at class load from the string fields above, so reassigning a string
     * later leaves them unchanged. The string fields must stay declared before these.
     */
    public static final UUID clientConfigDescriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID softwareRevisionUuid = UUID.fromString(BleUuids.softwareRevisionString);
    public static final UUID batteryLevelUuid = UUID.fromString(BleUuids.batteryLevel);
    public static final UUID renreriaStylusPressureUuid = UUID.fromString(BleUuids.renreriaStylusPressure);
    public static final UUID intuosCreativeStylusUuid = UUID.fromString(BleUuids.intuosCreativeStylus);
    public static final UUID deviceInformationUuid = UUID.fromString(BleUuids.deviceInformationService);
    public static final UUID renreriaPressureServiceUuid = UUID.fromString(BleUuids.renreriaPressureService);

    /**
     * Must stay declared before the static block that fills it.
     */
    private static HashMap uuidNames = new HashMap();

    /**
     * Exact string match on lowercase keys, so an uppercase UUID string gets sDefault.
     */
    public static String lookupName(String sUid, String sDefault) {
        String sName = (String) uuidNames.get(sUid);
        return sName == null ? sDefault : sName;
    }

    static {
        uuidNames.put("00001800-0000-1000-8000-00805f9b34fb", "Generic Access Profile");
        uuidNames.put(BleUuids.batteryService, "Battery Service");
        uuidNames.put(BleUuids.renreriaPressureService, "Renreria Pressure Service");
        uuidNames.put(BleUuids.deviceInformationService, "Device Information Service");
        uuidNames.put(BleUuids.renreriaStylusPressure, "Renreria Stylus Pressure");
        uuidNames.put(BleUuids.batteryLevel, "Battery Level");
        uuidNames.put(BleUuids.manufacturerNameString, "Manufacturer Name String");
        uuidNames.put("00002a00-0000-1000-8000-00805f9b34fb", "Renreria Intuos Creative Stylus- FLAG");
        uuidNames.put(BleUuids.intuosCreativeStylus, "Intuos Creative Stylus");
        uuidNames.put(BleUuids.deviceUniqueBtAddress, "Device Unique BT address");
        uuidNames.put(BleUuids.firmwareRevisionString, "Firmware Revision String");
        uuidNames.put(BleUuids.softwareRevisionString, "Software Revision String");
        uuidNames.put(BleUuids.pnpIdCharacteristic, "PnP ID (vid pid ver)");
        uuidNames.put(BleUuids.clientCharacteristicConfig, "Client Characteristic Config");
        uuidNames.put(BleUuids.serviceChanged, "Service Changed");
    }

    static final Thresholds callbacks = new Thresholds();
}
