/*
 * Describes the hub's IO service as one shared instance made on first use. The constructor sets
 * the inherited name and UUID, builds four mandatory characteristics from full UUID strings, and
 * adds them to the inherited list in the order sensor value, value format, input command, output
 * command; each getter hands out one of those same objects.
 */
package dk.alnolin.devicesdk.bluetooth.service_definitions;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * The hub's IO service: values and value formats come in through notifications, input commands
 * (formats, read and reset requests) and output commands (motor, tone, light, raw data) go out
 * through writes.
 */
public class IOServiceDefinition extends BluetoothServiceDefinition {

    private static IOServiceDefinition instance;

    private final CharacteristicDefinition sensorValue;
    private final CharacteristicDefinition valueFormat;
    private final CharacteristicDefinition inputCommand;
    private final CharacteristicDefinition outputCommand;

    public static IOServiceDefinition getInstance() {
        if (instance == null) {
            instance = new IOServiceDefinition();
        }
        return instance;
    }

    private IOServiceDefinition() {
        serviceName = "IO Service";
        // The service and all four characteristic UUIDs share the tail
        // -1212-efde-1523-785feabcd123, the same hub form DeviceServiceDefinition builds, and
        // differ only in the first group, here 4f0e.
        serviceUUID = UUID.fromString("00004f0e-1212-efde-1523-785feabcd123");

        // Sensor value and value format, the two characteristics that carry data from the hub,
        // pass PROPERTY_NOTIFY with PROPERTY_READ and only PERMISSION_READ.
        sensorValue = new CharacteristicDefinition("Sensor Value", this,
                UUID.fromString("00001560-1212-efde-1523-785feabcd123"), true,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        valueFormat = new CharacteristicDefinition("Value Format", this,
                UUID.fromString("00001561-1212-efde-1523-785feabcd123"), true,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        // The two command characteristics pass PROPERTY_WRITE with PROPERTY_WRITE_NO_RESPONSE and
        // only PERMISSION_WRITE; whether a given write waits for a response is chosen by the write
        // type given to addWriteOfCharacteristicToQueue.
        inputCommand = new CharacteristicDefinition("Input Command", this,
                UUID.fromString("00001563-1212-efde-1523-785feabcd123"), true,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        outputCommand = new CharacteristicDefinition("Output Command", this,
                UUID.fromString("00001565-1212-efde-1523-785feabcd123"), true,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);

        characteristicDefinitions.add(sensorValue);
        characteristicDefinitions.add(valueFormat);
        characteristicDefinitions.add(inputCommand);
        characteristicDefinitions.add(outputCommand);
    }

    public CharacteristicDefinition getSensorValue() {
        return sensorValue;
    }

    public CharacteristicDefinition getValueFormat() {
        return valueFormat;
    }

    public CharacteristicDefinition getInputCommand() {
        return inputCommand;
    }

    public CharacteristicDefinition getOutputCommand() {
        return outputCommand;
    }
}
