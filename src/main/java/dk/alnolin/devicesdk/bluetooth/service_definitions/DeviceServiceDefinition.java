/*
 * Describes the hub's own device service as one shared instance made on first use. The constructor
 * sets the inherited name and UUID, builds four characteristics, all marked mandatory, and adds
 * them to the inherited list in the order name, button, attached IO, low-voltage alert; each
 * getter hands out one of those same objects. Every UUID here comes from this class's
 * uuidWithShortId, which uses the hub base, not the Bluetooth base of the standard services.
 */
package dk.alnolin.devicesdk.bluetooth.service_definitions;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * The hub's device service: its name, button, attached IO and low-voltage alert.
 */
public class DeviceServiceDefinition extends BluetoothServiceDefinition {

    private static DeviceServiceDefinition instance;

    private final CharacteristicDefinition deviceName;
    private final CharacteristicDefinition deviceButton;
    private final CharacteristicDefinition attachedIO;
    private final CharacteristicDefinition lowVoltageAlert;

    public static DeviceServiceDefinition getInstance() {
        if (instance == null) {
            instance = new DeviceServiceDefinition();
        }
        return instance;
    }

    private DeviceServiceDefinition() {
        serviceName = "Device";
        serviceUUID = uuidWithShortId("1523");

        // The name alone is built with property and permission bits ORed together, so it is both
        // readable and writable; the other three pass PROPERTY_NOTIFY with PROPERTY_READ and only
        // PERMISSION_READ.
        deviceName = new CharacteristicDefinition("Device Name", this, uuidWithShortId("1524"), true,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, 0,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        deviceButton = new CharacteristicDefinition("Device Button", this, uuidWithShortId("1526"), true,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        attachedIO = new CharacteristicDefinition("Attached IO", this, uuidWithShortId("1527"), true,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        lowVoltageAlert = new CharacteristicDefinition("Low Voltage Alert", this, uuidWithShortId("1528"), true,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);

        characteristicDefinitions.add(deviceName);
        characteristicDefinitions.add(deviceButton);
        characteristicDefinitions.add(attachedIO);
        characteristicDefinitions.add(lowVoltageAlert);
    }

    /**
     * The hub's own UUIDs take the form 0000XXXX-1212-efde-1523-785feabcd123.
     */
    private static UUID uuidWithShortId(String shortId) {
        // For example, "1524" gives 00001524-1212-efde-1523-785feabcd123; this method is separate
        // from the one of the same name in DeviceInfoServiceDefinition, so the same short id
        // yields a different UUID in each class.
        return UUID.fromString(String.format("0000%s-1212-efde-1523-785feabcd123", shortId));
    }

    public CharacteristicDefinition getDeviceName() {
        return deviceName;
    }

    public CharacteristicDefinition getDeviceButton() {
        return deviceButton;
    }

    public CharacteristicDefinition getAttachedIO() {
        return attachedIO;
    }

    public CharacteristicDefinition getLowVoltageAlert() {
        return lowVoltageAlert;
    }
}
