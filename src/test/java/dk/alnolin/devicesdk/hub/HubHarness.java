/*
 * Test helper that sets up a new SDK for each test and drives it the way an app would. The
 * constructor enables Robolectric's Bluetooth adapter, resets the manager singleton and registers
 * one Events recorder. find scans and has a HubStandIn advertise once. connect builds on find: it
 * adds the same recorder as the device's listener, connects and runs the main looper. Since the
 * manager and every connected device write into the same Events list, tests read one ordered
 * record of all callbacks.
 */
package dk.alnolin.devicesdk.hub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.device.DeviceCallbackListener;
import dk.alnolin.devicesdk.device.DeviceInfo;
import dk.alnolin.devicesdk.device.DeviceManagerCallbackListener;
import dk.alnolin.devicesdk.device.LegoDevice;
import dk.alnolin.devicesdk.device.LegoDeviceManager;
import dk.alnolin.devicesdk.device.LegoDeviceManagerImpl;
import dk.alnolin.devicesdk.services.LegoService;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: a fresh SDK entry point, scanning and connecting to a HubStandIn as the app does,
 * and a listener that writes every manager and device event down as one short line.
 */
public class HubHarness {

    /**
     * The Robolectric application serves as the context for scanning, connecting and looking up
     * the Bluetooth adapter.
     */
    public final Context context = RuntimeEnvironment.getApplication();
    public final LegoDeviceManager manager;
    /**
     * One shared list, filled by the manager's callbacks and by those of every device passed to
     * connect.
     */
    public final Events events = new Events();

    /**
     * Turns Bluetooth on and clears the SDK's static singleton, so each test starts with a new
     * manager.
     */
    public HubHarness() {
        // The adapter must be on before anything scans, since scan throws while Bluetooth is
        // disabled.
        shadowOf(context.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        try {
            // The manager is a static singleton. Setting its instance field to null makes the
            // getInstance call below build a new one.
            Field instance = LegoDeviceManagerImpl.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field fails the test at once, so no test can run against a
            // stale manager.
            throw new AssertionError(e);
        }
        manager = LegoDeviceManagerImpl.getInstance();
        manager.registerCallbackListener(events);
    }

    /**
     * Each int is cast to a byte, keeping the low eight bits. This lets tests write 0xFF, which
     * becomes -1, and 300 would become 44.
     */
    public static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /**
     * Runs every task that is due on the paused main looper without moving its clock forward, so
     * delayed work such as timeouts stays pending until a test advances time.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Scans, lets the scan start, and has the hub advertise once.
     */
    public LegoDevice find(HubStandIn hub) {
        manager.scan(context);
        // Letting the scan start first makes sure the advert that follows is received.
        idle();
        // The advert is sent with an RSSI of -50.
        hub.advertise(-50);
        for (LegoDevice device : manager.allDevices()) {
            // The device id is compared with the hub's Bluetooth address. If no device has that
            // id, null is returned.
            if (device.getDeviceId().equals(hub.getDevice().getAddress())) {
                return device;
            }
        }
        return null;
    }

    /**
     * Finds the hub, connects and lets the connection and interrogation run; the device's events
     * go to the same listener.
     */
    public LegoDevice connect(HubStandIn hub) {
        LegoDevice device = find(hub);
        // The listener is added before connecting so that "connecting" and every later device
        // event are recorded after the manager's "appear".
        device.registerCallbackListener(events);
        manager.connectToDevice(context, device);
        idle();
        return device;
    }

    /**
     * Every event, e.g. "appear Hub", "fail reconnect=false BLUETOOTH_CONNECTION_TIMEOUT", "button true".
     */
    public static class Events extends ArrayList<String> implements DeviceManagerCallbackListener, DeviceCallbackListener {

        /**
         * A callback without an error shows as "null", so tests can tell it apart from a real
         * error code.
         */
        private static String code(LDSDKError error) {
            return error == null ? "null" : error.getErrorCode().name();
        }

        @Override
        public void deviceDidAppear(LegoDevice device) {
            add("appear " + device.getName());
        }

        @Override
        public void deviceDidDisappear(LegoDevice device) {
            add("disappear " + device.getName());
        }

        @Override
        public void deviceWillStartConnecting(LegoDevice device) {
            add("connecting");
        }

        @Override
        public void deviceDidFailToConnect(LegoDevice device, boolean autoReconnect, LDSDKError error) {
            add("fail reconnect=" + autoReconnect + " " + code(error));
        }

        @Override
        public void deviceDidDisconnect(LegoDevice device, boolean autoReconnect, LDSDKError error) {
            add("disconnect reconnect=" + autoReconnect + " " + code(error));
        }

        @Override
        public void deviceDidStartInterrogating(LegoDevice device) {
            add("interrogating");
        }

        @Override
        public void deviceDidFinishInterrogating(LegoDevice device) {
            add("interrogated");
        }

        @Override
        public void didChangeNameFrom(LegoDevice device, String oldName, String newName) {
            add("name " + oldName + " -> " + newName);
        }

        @Override
        public void didChangeButtonState(LegoDevice device, boolean pressed) {
            add("button " + pressed);
        }

        @Override
        public void didUpdateBatteryLevel(LegoDevice device, int batteryLevel) {
            add("battery " + batteryLevel);
        }

        @Override
        public void didUpdateLowVoltageState(LegoDevice device, boolean lowVoltage) {
            add("low voltage " + lowVoltage);
        }

        @Override
        public void didUpdateDeviceInfo(LegoDevice device, DeviceInfo deviceInfo, LDSDKError error) {
            // Only the firmware revision and the error code are recorded, which is enough for
            // tests to see which firmware check was reported.
            add("info " + deviceInfo.getFirmwareRevision() + " " + code(error));
        }

        @Override
        public void didAddService(LegoDevice device, LegoService service) {
            // The service name and connect id together identify an added or removed IO, as in "add
            // Motor 1".
            add("add " + service.getServiceName() + " " + service.getConnectInfo().getConnectId());
        }

        @Override
        public void didRemoveService(LegoDevice device, LegoService service) {
            add("remove " + service.getServiceName() + " " + service.getConnectInfo().getConnectId());
        }

        @Override
        public void didFailToAddServiceWithError(LegoDevice device, LDSDKError error) {
            add("add failed " + code(error));
        }
    }
}
