/*
 * Holds the Bluetooth GATT UUIDs that the stylus code matches against, both as strings and as
 * parsed java.util.UUID values. It also holds alias constants under the names other classes read,
 * and a table from UUID string to a readable name. The string fields come first because the UUID
 * fields, the aliases and the name table are all built from them during class initialization,
 * which runs static initializers in textual order. lookupName reads that table and returns a
 * caller-supplied fallback for any UUID not listed.
 */
package unnamed;

import java.util.HashMap;
import java.util.UUID;

public class BleUuids {
    /**
     * These strings are read once, when the class loads, to build the UUID fields, the aliases and
     * the name table. Assigning a new value later changes none of those derived values.
     */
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
     * Parsed from a literal equal to clientCharacteristicConfig rather than from that field, so it
     * stays fixed even if the field is reassigned.
     */
    public static final UUID clientConfigDescriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Relies on the string fields above already being set, which textual initialization order
     * guarantees.
     */
    public static final UUID softwareRevisionUuid = UUID.fromString(BleUuids.softwareRevisionString);
    public static final UUID batteryLevelUuid = UUID.fromString(BleUuids.batteryLevel);
    public static final UUID renreriaStylusPressureUuid = UUID.fromString(BleUuids.renreriaStylusPressure);
    public static final UUID intuosCreativeStylusUuid = UUID.fromString(BleUuids.intuosCreativeStylus);
    public static final UUID deviceInformationUuid = UUID.fromString(BleUuids.deviceInformationService);
    public static final UUID renreriaPressureServiceUuid = UUID.fromString(BleUuids.renreriaPressureService);

    /**
     * The names the parsers, scanner and GATT callback read. Service and device-information names
     * are compared with UUID strings, the characteristic names with UUIDs. The characteristics the
     * parsers leave unprocessed are the other ones that notify: battery level and service changed.
     */
    public static final String SUPPORTED_SERVICE = renreriaPressureService;
    /**
     * Several aliases below point at one shared object. PRESSURE and the two
     * PRESSURE_CHARACTERISTIC names share one UUID, and five names share the battery-level UUID,
     * so a match against any one of them matches the others too.
     */
    public static final String PEN_SERVICE_UUID = renreriaPressureService;
    public static final String PEN_SERVICE_ALT_UUID = batteryService;
    public static final UUID DEVICE_INFORMATION_SERVICE_UUID = deviceInformationUuid;
    public static final String MANUFACTURER_NAME = manufacturerNameString;
    public static final String PRODUCT_NAME = intuosCreativeStylus;
    public static final String MAC_ADDRESS = deviceUniqueBtAddress;
    public static final String FIRMWARE_VERSION = firmwareRevisionString;
    public static final String SOFTWARE_VERSION = softwareRevisionString;
    public static final String PNP_ID = pnpIdCharacteristic;
    public static final UUID CLIENT_CONFIG_DESCRIPTOR = clientConfigDescriptorUuid;
    public static final UUID PRESSURE = renreriaStylusPressureUuid;
    public static final UUID PRESSURE_CHARACTERISTIC = renreriaStylusPressureUuid;
    public static final UUID PRESSURE_CHARACTERISTIC_UUID = renreriaStylusPressureUuid;
    public static final UUID BATTERY_LEVEL = batteryLevelUuid;
    public static final UUID BATTERY_CHARACTERISTIC_UUID = batteryLevelUuid;
    public static final UUID SECONDARY_CHARACTERISTIC = batteryLevelUuid;
    public static final UUID AVERAGE_DATA_CHARACTERISTIC_UUID = batteryLevelUuid;
    public static final UUID IGNORED_CHARACTERISTIC = batteryLevelUuid;
    /**
     * Each of these three calls parses its own UUID object; the three are equal but not identical,
     * so compare them with equals rather than ==.
     */
    public static final UUID BIN_COUNT_CHARACTERISTIC_UUID = UUID.fromString(serviceChanged);
    public static final UUID SECONDARY_IGNORED_CHARACTERISTIC = UUID.fromString(serviceChanged);
    public static final UUID UNHANDLED_CHARACTERISTIC = UUID.fromString(serviceChanged);

    /**
     * Keys are lowercase UUID strings and values are display names; because the map is raw,
     * lookupName must cast. It must be created before the static block below fills it.
     */
    private static HashMap uuidNames = new HashMap();

    /**
     * Exact string match on lowercase keys, so an uppercase UUID string gets defaultName.
     */
    public static String lookupName(String uuid, String defaultName) {
        // HashMap accepts a null key, so a null uuid finds nothing and yields defaultName.
        String name = (String) uuidNames.get(uuid);
        return name == null ? defaultName : name;
    }

    static {
        // Two entries use literal keys with no matching field, so they can only be reached through
        // lookupName.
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

    /**
     * Created once at class load and shared by every reader of this field.
     */
    static final Thresholds TOUCH_SIZE_RANGE = new Thresholds();
}
