/*
 * Describes the standard Battery service as one shared instance made on first use. The private
 * constructor fills in the name and UUID inherited from BluetoothServiceDefinition, builds the
 * battery-level characteristic and adds it to the inherited characteristic list, and
 * getBatteryLevel returns that same characteristic object.
 */
package dk.alnolin.devicesdk.bluetooth.service_definitions;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * The standard Battery service (0x180F) with its battery level (0x2A19).
 */
public class BatteryServiceDefinition extends BluetoothServiceDefinition {

    private static BatteryServiceDefinition instance;

    private final CharacteristicDefinition batteryLevel;

    public static BatteryServiceDefinition getInstance() {
        if (instance == null) {
            instance = new BatteryServiceDefinition();
        }
        return instance;
    }

    private BatteryServiceDefinition() {
        serviceName = "Battery";
        serviceUUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");

        // Passing this ties the characteristic to this service; true is the mandatory flag.
        batteryLevel = new CharacteristicDefinition("Battery Level", this,
                UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"), true,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);

        characteristicDefinitions.add(batteryLevel);
    }

    public CharacteristicDefinition getBatteryLevel() {
        return batteryLevel;
    }
}
