package dk.alnolin.devicesdk.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.bluetooth.service_definitions.BluetoothServiceDefinition;
import dk.alnolin.devicesdk.bluetooth.service_definitions.IOServiceDefinition;
import dk.alnolin.devicesdk.input_output.IO;
import dk.alnolin.devicesdk.input_output.IOCallbackListener;
import dk.alnolin.devicesdk.input_output.InputFormat;
import dk.alnolin.devicesdk.logging.LDSDKLogger;
import dk.alnolin.devicesdk.services.LegoService;
import dk.alnolin.devicesdk.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The IO of a connected hub, on its IO service.
 * <p>
 * Notifications in:
 * <ul>
 * <li>value format (0x1561), 11 bytes: revision, connect id, type, mode, delta interval (4 bytes
 * little-endian), unit, notifications enabled, number of bytes (see InputFormat).</li>
 * <li>sensor value (0x1560): revision, connect id, then the value bytes.</li>
 * </ul>
 * Input commands out (0x1563, with response): command id (0x00 value, 0x01 format), command type
 * (0x01 read, 0x02 write), connect id, then the payload:
 * <ul>
 * <li>write format: 01 02 id, type, mode, delta interval (4 bytes little-endian), unit,
 * notifications enabled.</li>
 * <li>read value: 00 01 id. Reset state: 00 02 id.</li>
 * </ul>
 * Output commands out (0x1565, without response): connect id, command id, payload length, payload:
 * <ul>
 * <li>motor power: id 01 01 power (signed byte; 127 brakes, 0 drifts).</li>
 * <li>piezo tone: id 02 04 frequency (2 bytes little-endian, Hz), duration (2 bytes little-endian,
 * ms). Stop tone: id 03 00.</li>
 * <li>RGB colour: id 04 03 red green blue. Colour index: id 04 01 index.</li>
 * <li>raw data: id 05 length data.</li>
 * </ul>
 */
public class BluetoothIO implements IO {

    private static final byte INPUT_COMMAND_ID_VALUE = 0x00;
    private static final byte INPUT_COMMAND_ID_FORMAT = 0x01;
    private static final byte INPUT_COMMAND_TYPE_READ = 0x01;
    private static final byte INPUT_COMMAND_TYPE_WRITE = 0x02;

    private static final byte OUTPUT_COMMAND_ID_MOTOR_POWER = 0x01;
    private static final byte OUTPUT_COMMAND_ID_PIEZO_TONE = 0x02;
    private static final byte OUTPUT_COMMAND_ID_PIEZO_TONE_STOP = 0x03;
    private static final byte OUTPUT_COMMAND_ID_LIGHT = 0x04;
    private static final byte OUTPUT_COMMAND_ID_WRITE_DATA = 0x05;

    /**
     * Revision and connect id come before the value in a sensor value notification.
     */
    private static final int SENSOR_VALUE_HEADER_SIZE = 2;

    private final LegoBluetoothDevice device;
    private final IOServiceDefinition ioServiceDefinition = BluetoothServiceDefinition.ioServiceDefinition();
    private final BluetoothGattCharacteristic sensorValueCharacteristic;
    private final BluetoothGattCharacteristic valueFormatCharacteristic;
    private final BluetoothGattCharacteristic inputCommandCharacteristic;
    private final BluetoothGattCharacteristic outputCommandCharacteristic;
    private final List<IOCallbackListener> callbackListeners = new CopyOnWriteArrayList<>();

    private BluetoothIO(BluetoothGattService ioService, LegoBluetoothDevice device) {
        this.device = device;
        sensorValueCharacteristic = BluetoothHelper.create(ioServiceDefinition.getSensorValue().getUuid(), ioService);
        valueFormatCharacteristic = BluetoothHelper.create(ioServiceDefinition.getValueFormat().getUuid(), ioService);
        inputCommandCharacteristic = BluetoothHelper.create(ioServiceDefinition.getInputCommand().getUuid(), ioService);
        outputCommandCharacteristic = BluetoothHelper.create(ioServiceDefinition.getOutputCommand().getUuid(), ioService);

        if (sensorValueCharacteristic != null) {
            device.setCharacteristicNotification(sensorValueCharacteristic, true);
        }
        if (valueFormatCharacteristic != null) {
            device.setCharacteristicNotification(valueFormatCharacteristic, true);
        }
    }

    public static BluetoothIO bluetoothIO(BluetoothGattService ioService, LegoBluetoothDevice device) {
        return new BluetoothIO(ioService, device);
    }

    /**
     * Every service registers itself when it is created, so the list also holds services that the
     * device discarded as repeats or has removed. Notifications go only to the device's current
     * services, found by identity.
     */
    @Override
    public void registerCallbackListener(IOCallbackListener callbackListener) {
        callbackListeners.add(callbackListener);
    }

    //region Notifications
    public void handleUpdatedInputServiceCharacteristic(BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        if (ioServiceDefinition.getValueFormat().matchesCharacteristic(characteristic)) {
            LDSDKLogger.d(String.format("Received value format: %s", ByteUtils.toHexString(data)));
            InputFormat inputFormat = InputFormat.inputFormatFromData(data);
            if (inputFormat == null) {
                return;
            }
            for (IOCallbackListener listener : listenersWithConnectId(inputFormat.getConnectId())) {
                listener.didReceiveInputFormat(this, inputFormat);
            }
        } else if (ioServiceDefinition.getSensorValue().matchesCharacteristic(characteristic)) {
            LDSDKLogger.d(String.format("Received sensor value: %s", ByteUtils.toHexString(data)));
            if (data == null || data.length < SENSOR_VALUE_HEADER_SIZE) {
                LDSDKLogger.e(String.format("Sensor value must have at least %d bytes", SENSOR_VALUE_HEADER_SIZE));
                return;
            }
            int connectId = data[1] & 0xFF;
            byte[] value = Arrays.copyOfRange(data, SENSOR_VALUE_HEADER_SIZE, data.length);
            for (IOCallbackListener listener : listenersWithConnectId(connectId)) {
                listener.didReceiveValueData(this, value);
            }
        } else {
            LDSDKLogger.w(String.format("Received update for unknown IO characteristic %s", characteristic.getUuid()));
        }
    }

    private List<IOCallbackListener> listenersWithConnectId(int connectId) {
        List<IOCallbackListener> listeners = new ArrayList<>();
        for (IOCallbackListener listener : callbackListeners) {
            if (isCurrentService(listener) && listener.didRequestConnectInfo(this).getConnectId() == connectId) {
                listeners.add(listener);
            }
        }
        if (listeners.isEmpty()) {
            LDSDKLogger.w(String.format("No IO listener for connect id %d", connectId));
        }
        return listeners;
    }

    private boolean isCurrentService(IOCallbackListener listener) {
        for (LegoService service : device.getServices()) {
            if (service == listener) {
                return true;
            }
        }
        return false;
    }

    /**
     * A failed write is only logged; successful writes need nothing.
     */
    public void handleWriteResponseFromIOServiceWithCharacteristic(BluetoothGattCharacteristic characteristic, LDSDKError error) {
        if (error != null) {
            LDSDKLogger.e(String.format("Failed to write %s to IO characteristic %s: %s",
                    ByteUtils.toHexString(characteristic.getValue()), characteristic.getUuid(), error.getMessage()));
        }
    }
    //endregion

    //region Input commands
    @Override
    public void writeInputFormat(InputFormat inputFormat, int connectId) {
        ByteBuffer buffer = ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(INPUT_COMMAND_ID_FORMAT);
        buffer.put(INPUT_COMMAND_TYPE_WRITE);
        buffer.put((byte) connectId);
        buffer.put((byte) inputFormat.getType().getValue());
        buffer.put((byte) inputFormat.getMode());
        buffer.putInt(inputFormat.getDeltaInterval());
        buffer.put((byte) inputFormat.getUnit().getValue());
        buffer.put((byte) (inputFormat.isNotificationsEnabled() ? 0x01 : 0x00));
        writeInputCommand(buffer.array());
    }

    @Override
    public void readValueForConnectId(byte connectId) {
        writeInputCommand(new byte[]{INPUT_COMMAND_ID_VALUE, INPUT_COMMAND_TYPE_READ, connectId});
    }

    @Override
    public void resetStateForConnectId(byte connectId) {
        writeInputCommand(new byte[]{INPUT_COMMAND_ID_VALUE, INPUT_COMMAND_TYPE_WRITE, connectId});
    }

    private void writeInputCommand(byte[] command) {
        LDSDKLogger.d(String.format("Writing input command %s", ByteUtils.toHexString(command)));
        device.addWriteOfCharacteristicToQueue(inputCommandCharacteristic, command, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }
    //endregion

    //region Output commands
    @Override
    public void writeData(byte[] data, byte connectId) {
        writeOutputCommand(connectId, OUTPUT_COMMAND_ID_WRITE_DATA, data);
    }

    @Override
    public void writeMotorPower(int power, int connectId) {
        writeOutputCommand(connectId, OUTPUT_COMMAND_ID_MOTOR_POWER, new byte[]{(byte) power});
    }

    @Override
    public void writeMotorPower(int power, int offset, int connectId) {
        int sentPower = power;
        if (power != 0) {
            int magnitude = offset + Math.abs(power) * (100 - offset) / 100;
            sentPower = power > 0 ? magnitude : -magnitude;
        }
        writeMotorPower(sentPower, connectId);
    }

    @Override
    public void writePiezoToneFrequency(int frequency, int milliseconds, int connectId) {
        ByteBuffer buffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        ByteUtils.putUnsignedShort(buffer, frequency);
        ByteUtils.putUnsignedShort(buffer, milliseconds);
        writeOutputCommand(connectId, OUTPUT_COMMAND_ID_PIEZO_TONE, buffer.array());
    }

    @Override
    public void writePiezoToneStop(int connectId) {
        writeOutputCommand(connectId, OUTPUT_COMMAND_ID_PIEZO_TONE_STOP, new byte[0]);
    }

    @Override
    public void writeColor(int red, int green, int blue, int connectId) {
        writeOutputCommand(connectId, OUTPUT_COMMAND_ID_LIGHT, new byte[]{(byte) red, (byte) green, (byte) blue});
    }

    @Override
    public void writeColorIndex(int colorIndex, int connectId) {
        writeOutputCommand(connectId, OUTPUT_COMMAND_ID_LIGHT, new byte[]{(byte) colorIndex});
    }

    private void writeOutputCommand(int connectId, byte commandId, byte[] payload) {
        byte[] command = new byte[3 + payload.length];
        command[0] = (byte) connectId;
        command[1] = commandId;
        command[2] = (byte) payload.length;
        System.arraycopy(payload, 0, command, 3, payload.length);
        LDSDKLogger.d(String.format("Writing output command %s", ByteUtils.toHexString(command)));
        device.addWriteOfCharacteristicToQueue(outputCommandCharacteristic, command, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    }
    //endregion
}
