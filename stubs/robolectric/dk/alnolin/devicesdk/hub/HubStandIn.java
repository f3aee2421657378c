package dk.alnolin.devicesdk.hub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the Bluetooth LE hub (a device, which is not rebuilt), on Robolectric's Bluetooth
 * shadows. It advertises to the adapter's LE scan callbacks with real advert bytes, offers its GATT
 * services when the SDK connects, answers reads, records the SDK's characteristic writes (refusing
 * those it is told to), and sends the notifications it is told to through the GATT callback, once
 * the SDK has enabled them on the characteristic's 0x2902 descriptor, as the hub does.
 * <p>
 * Robolectric's BluetoothGatt answers discoverServices, reads and writes at once, on the calling
 * thread. It never connects by itself: the stand-in connects each new gatt from the main looper, so
 * tests idle the main looper to let a connection happen. Its reads answer with the value the
 * characteristic object already holds, while on a phone that object is the phone's own copy, empty
 * until read: so each connection gets fresh characteristic objects, and {@link GattShadow} (which
 * must be a registered shadow) fills one in with the hub's value when the SDK reads it.
 * <p>
 * Notification layouts (as BluetoothIO and LegoBluetoothDeviceImpl read them):
 * attached IO (0x1527) connect id, 1, hub index, IO type, hardware revision (4 bytes), software
 * revision (4 bytes); detached IO connect id, 0; value format (0x1561) revision, connect id, type,
 * mode, delta interval (4 bytes little-endian), unit, notifications enabled, number of bytes; sensor
 * value (0x1560) revision, connect id, value; button (0x1526), low voltage (0x1528) one byte, 1 or 0;
 * battery level (0x2A19) one byte.
 */
public class HubStandIn {

    public static final UUID DEVICE_SERVICE = hubUuid(0x1523);
    public static final UUID NAME = hubUuid(0x1524);
    public static final UUID BUTTON = hubUuid(0x1526);
    public static final UUID ATTACHED_IO = hubUuid(0x1527);
    public static final UUID LOW_VOLTAGE = hubUuid(0x1528);
    public static final UUID IO_SERVICE = hubUuid(0x4f0e);
    public static final UUID SENSOR_VALUE = hubUuid(0x1560);
    public static final UUID VALUE_FORMAT = hubUuid(0x1561);
    public static final UUID INPUT_COMMAND = hubUuid(0x1563);
    public static final UUID OUTPUT_COMMAND = hubUuid(0x1565);
    public static final UUID DEVICE_INFO_SERVICE = baseUuid(0x180A);
    public static final UUID FIRMWARE_REVISION = baseUuid(0x2A26);
    public static final UUID HARDWARE_REVISION = baseUuid(0x2A27);
    public static final UUID SOFTWARE_REVISION = baseUuid(0x2A28);
    public static final UUID MANUFACTURER_NAME = baseUuid(0x2A29);
    public static final UUID BATTERY_SERVICE = baseUuid(0x180F);
    public static final UUID BATTERY_LEVEL = baseUuid(0x2A19);
    private static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION = baseUuid(0x2902);

    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    private static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
    private static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    private static final int REVISION = 0x01;

    /**
     * One characteristic write by the SDK.
     */
    public static class Write {
        public final UUID characteristic;
        public final byte[] value;

        Write(UUID characteristic, byte[] value) {
            this.characteristic = characteristic;
            this.value = value;
        }
    }

    // What the hub advertises: the button, category, functions and last network id bytes of its
    // service data, and whether it lists the device service UUID.
    public boolean advertisesDeviceService = true;
    public int advertisedButton = 0;
    public int category = 0;
    public int functions = 2;
    public int networkId = 0;
    /**
     * False makes the hub ignore connection attempts, so the SDK's connect timer runs out.
     */
    public boolean answersConnect = true;

    public final List<Write> writes = new ArrayList<>();
    /**
     * Characteristics whose writes the hub refuses: it keeps its value and answers later, from the
     * main looper, with GATT_WRITE_NOT_PERMITTED.
     */
    public final Set<UUID> refusedWrites = new HashSet<>();

    private final BluetoothDevice device;
    /**
     * What the hub holds for each characteristic: what a read answers.
     */
    private final Map<UUID, byte[]> values = new HashMap<>();
    /**
     * The characteristics of the current connection, as the phone sees them.
     */
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback sdkCallback;

    /**
     * A hub with the given Bluetooth address and name, firmware 1.0.0.0000 and a full battery.
     */
    public HubStandIn(String address, String name) {
        BluetoothAdapter adapter = adapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        setReadValue(FIRMWARE_REVISION, "1.0.0.0000");
        setReadValue(HARDWARE_REVISION, "0.1.0.0000");
        setReadValue(SOFTWARE_REVISION, "2.0.0.0000");
        setReadValue(MANUFACTURER_NAME, "Hub Maker");
        setReadValue(NAME, name);
        values.put(BATTERY_LEVEL, new byte[]{100});
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Sets what a read of the characteristic answers (a revision string, the name...).
     */
    public void setReadValue(UUID characteristic, String value) {
        values.put(characteristic, value.getBytes(StandardCharsets.UTF_8));
    }

    //region Advertising
    /**
     * Sends one advert to every LE scan callback the adapter holds.
     */
    public void advertise(int rssi) {
        byte[] advert = advert();
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, advert);
        }
    }

    /**
     * The advert (flags, 128-bit device service UUID, service data under 0x1523) and the scan
     * response (complete local name), padded with zeros to 62 bytes as the legacy scan callback
     * hands them over.
     */
    public byte[] advert() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        structure(bytes, ScanRecord.DATA_TYPE_FLAGS, new byte[]{0x06});
        if (advertisesDeviceService) {
            byte[] uuid = new byte[16];
            long least = DEVICE_SERVICE.getLeastSignificantBits();
            long most = DEVICE_SERVICE.getMostSignificantBits();
            for (int i = 0; i < 8; i++) {
                uuid[i] = (byte) (least >> (8 * i));
                uuid[8 + i] = (byte) (most >> (8 * i));
            }
            structure(bytes, ScanRecord.DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE, uuid);
        }
        structure(bytes, ScanRecord.DATA_TYPE_SERVICE_DATA_16_BIT, new byte[]{0x23, 0x15, (byte) advertisedButton, (byte) category, (byte) functions, (byte) networkId});
        structure(bytes, ScanRecord.DATA_TYPE_LOCAL_NAME_COMPLETE, device.getName().getBytes(StandardCharsets.UTF_8));
        byte[] record = bytes.toByteArray();
        return record.length >= 62 ? record : Arrays.copyOf(record, 62);
    }

    private static void structure(ByteArrayOutputStream bytes, int type, byte[] data) {
        bytes.write(data.length + 1);
        bytes.write(type);
        bytes.write(data, 0, data.length);
    }
    //endregion

    //region Connection
    /**
     * Called by Robolectric's BluetoothDevice.connectGatt: offers the services on the new gatt and
     * connects from the main looper.
     */
    private void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        GattShadow shadowGatt = (GattShadow) shadowOf(newGatt);
        shadowGatt.hub = this;
        sdkCallback = shadowGatt.getGattCallback();
        characteristics.clear();
        BluetoothGattService deviceInfo = service(shadowGatt, DEVICE_INFO_SERVICE);
        characteristic(deviceInfo, FIRMWARE_REVISION, READ);
        characteristic(deviceInfo, HARDWARE_REVISION, READ);
        characteristic(deviceInfo, SOFTWARE_REVISION, READ);
        characteristic(deviceInfo, MANUFACTURER_NAME, READ);
        BluetoothGattService battery = service(shadowGatt, BATTERY_SERVICE);
        characteristic(battery, BATTERY_LEVEL, READ | NOTIFY);
        BluetoothGattService deviceService = service(shadowGatt, DEVICE_SERVICE);
        characteristic(deviceService, NAME, READ | WRITE);
        characteristic(deviceService, BUTTON, READ | NOTIFY);
        characteristic(deviceService, ATTACHED_IO, READ | NOTIFY);
        characteristic(deviceService, LOW_VOLTAGE, READ | NOTIFY);
        BluetoothGattService ioService = service(shadowGatt, IO_SERVICE);
        characteristic(ioService, SENSOR_VALUE, READ | NOTIFY);
        characteristic(ioService, VALUE_FORMAT, READ | NOTIFY);
        characteristic(ioService, INPUT_COMMAND, WRITE);
        characteristic(ioService, OUTPUT_COMMAND, WRITE);
        if (answersConnect) {
            new Handler(Looper.getMainLooper()).post(newGatt::connect);
        }
    }

    /**
     * Answers a refused write. Like BluetoothGatt, it logs an exception that the callback throws.
     */
    private void refuseLater(BluetoothGattCharacteristic characteristic) {
        BluetoothGatt refusingGatt = gatt;
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                sdkCallback.onCharacteristicWrite(refusingGatt, characteristic, BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
            } catch (RuntimeException e) {
                Log.w("BluetoothGatt", "Unhandled exception in callback", e);
            }
        });
    }

    /**
     * The hub drops the link, e.g. with status 8 (connection timeout).
     */
    public void dropConnection(int status) {
        sdkCallback.onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
    }
    //endregion

    //region Notifications
    public void attachIO(int connectId, int hubIndex, int type) {
        notify(ATTACHED_IO, new byte[]{(byte) connectId, 1, (byte) hubIndex, (byte) type, 0, 0, 0, 0x10, 0, 0, 0, 0x10});
    }

    public void detachIO(int connectId) {
        notify(ATTACHED_IO, new byte[]{(byte) connectId, 0});
    }

    public void sendValueFormat(int connectId, int type, int mode, int deltaInterval, int unit, boolean notificationsEnabled, int numberOfBytes) {
        notify(VALUE_FORMAT, new byte[]{REVISION, (byte) connectId, (byte) type, (byte) mode,
                (byte) deltaInterval, (byte) (deltaInterval >> 8), (byte) (deltaInterval >> 16), (byte) (deltaInterval >> 24),
                (byte) unit, (byte) (notificationsEnabled ? 1 : 0), (byte) numberOfBytes});
    }

    public void sendValue(int connectId, byte... value) {
        byte[] data = new byte[value.length + 2];
        data[0] = REVISION;
        data[1] = (byte) connectId;
        System.arraycopy(value, 0, data, 2, value.length);
        notify(SENSOR_VALUE, data);
    }

    public void pressButton(boolean pressed) {
        notify(BUTTON, new byte[]{(byte) (pressed ? 1 : 0)});
    }

    public void sendBatteryLevel(int level) {
        notify(BATTERY_LEVEL, new byte[]{(byte) level});
    }

    public void sendLowVoltage(boolean lowVoltage) {
        notify(LOW_VOLTAGE, new byte[]{(byte) (lowVoltage ? 1 : 0)});
    }

    /**
     * Sends the value as a notification of the characteristic, if the SDK has enabled its
     * notifications; returns whether it was sent.
     */
    public boolean notify(UUID characteristicUuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = characteristics.get(characteristicUuid);
        BluetoothGattDescriptor configuration = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION);
        if (sdkCallback == null || !Arrays.equals(configuration.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return false;
        }
        values.put(characteristicUuid, value);
        characteristic.setValue(value);
        sdkCallback.onCharacteristicChanged(gatt, characteristic, value);
        return true;
    }
    //endregion

    /**
     * The writes the SDK made to the characteristic, oldest first.
     */
    public List<byte[]> writesTo(UUID characteristic) {
        List<byte[]> written = new ArrayList<>();
        for (Write write : writes) {
            if (write.characteristic.equals(characteristic)) {
                written.add(write.value);
            }
        }
        return written;
    }

    private static BluetoothGattService service(ShadowBluetoothGatt shadowGatt, UUID uuid) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        shadowGatt.addDiscoverableService(service);
        return service;
    }

    private void characteristic(BluetoothGattService service, UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
        characteristics.put(uuid, characteristic);
    }

    private static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    private static UUID hubUuid(int shortId) {
        return UUID.fromString(String.format("0000%04x-1212-efde-1523-785feabcd123", shortId));
    }

    private static UUID baseUuid(int shortId) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortId));
    }

    /**
     * Stands in for Robolectric's BluetoothGatt shadow (it extends it) where a hub is behind the
     * gatt: a read is answered with the hub's value, a write is recorded and kept by the hub.
     * Register it as a shadow (robolectric.properties or @Config(shadows = ...)).
     */
    @Implements(BluetoothGatt.class)
    public static class GattShadow extends ShadowBluetoothGatt {
        private HubStandIn hub;

        @Implementation
        @Override
        protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
            if (hub != null) {
                characteristic.setValue(hub.values.get(characteristic.getUuid()));
            }
            return super.readCharacteristic(characteristic);
        }

        @Implementation
        @Override
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            if (hub != null) {
                hub.writes.add(new Write(characteristic.getUuid(), characteristic.getValue().clone()));
                if (hub.refusedWrites.contains(characteristic.getUuid())) {
                    hub.refuseLater(characteristic);
                    return true;
                }
                hub.values.put(characteristic.getUuid(), characteristic.getValue().clone());
            }
            return super.writeCharacteristic(characteristic);
        }
    }
}
