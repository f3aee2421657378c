/*
 * Describes the standard Device Information service as one shared instance built on the first
 * getInstance call. The constructor sets the inherited name and UUID, makes four read-only
 * characteristics through readOnlyCharacteristic, and adds them to the inherited list in the order
 * firmware, hardware, software, manufacturer; each getter returns one of those same objects.
 */
package dk.alnolin.devicesdk.bluetooth.service_definitions;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * The standard Device Information service (0x180A): firmware, hardware and software revision
 * strings and the manufacturer name.
 */
public class DeviceInfoServiceDefinition extends BluetoothServiceDefinition {

    private static DeviceInfoServiceDefinition instance;

    private final CharacteristicDefinition firmwareRevision;
    private final CharacteristicDefinition hardwareRevision;
    private final CharacteristicDefinition softwareRevision;
    private final CharacteristicDefinition manufacturerName;

    public static DeviceInfoServiceDefinition getInstance() {
        if (instance == null) {
            instance = new DeviceInfoServiceDefinition();
        }
        return instance;
    }

    private DeviceInfoServiceDefinition() {
        serviceName = "Device Information";
        serviceUUID = uuidWithShortId("180A");

        firmwareRevision = readOnlyCharacteristic("Firmware Revision String", "2A26", true);
        // The only one of the four characteristics built with the mandatory flag false.
        hardwareRevision = readOnlyCharacteristic("Hardware Revision String", "2A27", false);
        softwareRevision = readOnlyCharacteristic("Software Revision String", "2A28", true);
        manufacturerName = readOnlyCharacteristic("Manufacturer Name String", "2A29", true);

        characteristicDefinitions.add(firmwareRevision);
        characteristicDefinitions.add(hardwareRevision);
        characteristicDefinitions.add(softwareRevision);
        characteristicDefinitions.add(manufacturerName);
    }

    private CharacteristicDefinition readOnlyCharacteristic(String name, String shortId, boolean mandatory) {
        // Every characteristic made here gets PROPERTY_READ, a zero second property value and
        // PERMISSION_READ, and its UUID uses the Bluetooth base form rather than the hub's.
        return new CharacteristicDefinition(name, this, uuidWithShortId(shortId), mandatory,
                BluetoothGattCharacteristic.PROPERTY_READ, 0, BluetoothGattCharacteristic.PERMISSION_READ);
    }

    /**
     * Standard services and characteristics use the Bluetooth base UUID
     * 0000XXXX-0000-1000-8000-00805f9b34fb.
     */
    private static UUID uuidWithShortId(String shortId) {
        // For example, "180A" gives 0000180A-0000-1000-8000-00805f9b34fb, which UUID treats the
        // same as the lowercase form; a short id with non-hex characters makes UUID.fromString
        // throw IllegalArgumentException.
        return UUID.fromString(String.format("0000%s-0000-1000-8000-00805f9b34fb", shortId));
    }

    public CharacteristicDefinition getFirmwareRevision() {
        return firmwareRevision;
    }

    public CharacteristicDefinition getHardwareRevision() {
        return hardwareRevision;
    }

    public CharacteristicDefinition getSoftwareRevision() {
        return softwareRevision;
    }

    public CharacteristicDefinition getManufacturerName() {
        return manufacturerName;
    }
}
