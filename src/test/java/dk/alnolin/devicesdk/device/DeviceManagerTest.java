package dk.alnolin.devicesdk.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import dk.alnolin.devicesdk.hub.HubHarness;
import dk.alnolin.devicesdk.hub.HubStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import dk.alnolin.devicesdk.bluetooth.LegoBluetoothDevice;
import dk.alnolin.devicesdk.bluetooth.LegoBluetoothDeviceManager;
import dk.alnolin.devicesdk.device.LegoDevice.DeviceState;

/**
 * Scanning, connecting and the hub's events, run from LegoDeviceManagerImpl.getInstance()
 * against the hub stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {

    private HubHarness sdk;
    private HubStandIn hub;

    /**
     * Runs before every test. The harness resets the manager singleton, so no devices, settings or
     * listeners carry over from an earlier test. Each test also gets a new hub with a fixed
     * address and name.
     */
    @Before
    public void setUp() {
        sdk = new HubHarness();
        hub = new HubStandIn("00:16:53:00:00:01", "Hub");
    }

    // Scan

    @Test
    public void scanFindsHubFromItsAdvertAndIgnoresOtherDevices() {
        // These advert fields come back through the device getters below: button 1 as pressed,
        // category 3 as TECHNIC, functions 2 as IO_PORTS and network id 7 as the last connected
        // network.
        hub.advertisedButton = 1;
        hub.category = 3;
        hub.functions = 2;
        hub.networkId = 7;
        HubStandIn other = new HubStandIn("00:16:53:00:00:02", "Other");
        other.advertisesDeviceService = false;
        sdk.manager.scan(sdk.context);
        LegoDevice device = sdk.find(hub); // scans a second time: the manager's listener stays registered once
        other.advertise(-40);

        assertEquals(List.of("appear Hub"), sdk.events);
        assertEquals(1, sdk.manager.allDevices().size());
        assertTrue(device.isButtonPressed());
        assertEquals(LegoDevice.DeviceCategory.DEVICE_CATEGORY_TECHNIC, device.getCategory());
        assertEquals(LegoDevice.DeviceFunction.DEVICE_FUNCTION_IO_PORTS, device.getSupportedFunctions());
        assertEquals(7, device.getLastConnectedNetworkId());
        assertEquals(List.of(device), sdk.manager.devicesInState(DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_ADVERTISING));
    }

    @Test
    public void devicesAreSortedByTheMedianOfTheirLatestRssiSamples() {
        // The second hub is created before find(hub) so that the scan started there also hears it.
        HubStandIn second = new HubStandIn("00:16:53:00:00:02", "Second");
        LegoDevice first = sdk.find(hub);
        for (int rssi : new int[]{-80, -60, -70}) {
            hub.advertise(rssi);
        }
        second.advertise(-72);

        // The first sample (-50, from find) is dropped when the device is made: -80, -60, -70
        // sort to [-80, -70, -60], whose middle is -70.
        assertEquals(-70, ((LegoBluetoothDevice) first).getRSSIValue());
        List<? extends LegoDevice> all = sdk.manager.allDevices();
        // Hub comes first because its median of -70 is stronger than the -72 of Second.
        assertEquals(Arrays.asList("Hub", "Second"), Arrays.asList(all.get(0).getName(), all.get(1).getName()));
        // Whatever samples Second had before, its latest two are now -40 and -40, which is above
        // Hub's -70, so it moves to the front.
        second.advertise(-40);
        second.advertise(-40);
        assertEquals("Second", sdk.manager.allDevices().get(0).getName());
    }

    @Test
    public void hubDisappearsWhenItStopsAdvertising() throws Exception {
        LegoDevice device = sdk.find(hub);
        // Shortens the advertising timeout to one second through the private field, so the test
        // does not have to wait out the default.
        bluetoothManager().updateAdvertisingDevicesInterval(1000);
        sdk.events.clear();

        // The manager stamps adverts with the wall clock, so real time has to pass.
        Thread.sleep(1100);
        // The 1.1 s of real sleep puts the last advert past the timeout. Advancing the looper by 4
        // s then lets the manager's delayed check run and report the disappearance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));

        assertEquals(List.of("disappear Hub"), sdk.events);
        assertTrue(sdk.manager.allDevices().isEmpty());
        assertEquals(DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_NOT_ADVERTISING, device.getConnectState());
    }

    @Test
    public void scanThrowsWhenBluetoothIsOffAndStopScanningStopsTheLeScan() {
        BluetoothAdapter adapter = sdk.context.getSystemService(BluetoothManager.class).getAdapter();
        sdk.find(hub);
        sdk.manager.stopScanning();
        // After stopScanning no LE scan callback may stay registered on the adapter.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        // With the adapter off, scan fails at once by throwing instead of reporting an error
        // through the listener.
        shadowOf(adapter).setEnabled(false);
        assertThrows(IllegalStateException.class, () -> sdk.manager.scan(sdk.context));
    }

    // Connect

    @Test
    public void connectInterrogatesTheHub() {
        LegoDevice device = sdk.connect(hub);

        // The device info is reported once the firmware check has queried the other services.
        assertEquals(List.of("appear Hub", "connecting", "interrogating", "interrogated", "battery 100", "info 1.0.00.0000 null"), sdk.events);
        assertEquals(DeviceState.DEVICE_CONNECTION_STATE_INTERROGATION_FINISHED, device.getConnectState());
        assertEquals("Hub Maker", device.getDeviceInfo().getManufacturerName());
        assertEquals("2.0.00.0000", device.getDeviceInfo().getSoftwareRevision().toString());
        // notifications were turned on at the hub: it can send them
        assertTrue(hub.notify(HubStandIn.ATTACHED_IO, new byte[]{1, 0}));
        assertTrue(hub.notify(HubStandIn.SENSOR_VALUE, new byte[]{1, 1}));
    }

    @Test
    public void unsupportedFirmwareIsReportedAndInterrogationStops() {
        // The read value "2.0.0.0000" comes back in the event as "2.0.00.0000", so the revision is
        // parsed and reformatted before it is reported.
        hub.setReadValue(HubStandIn.FIRMWARE_REVISION, "2.0.0.0000");
        LegoDevice device = sdk.connect(hub);

        assertTrue(sdk.events.contains("info 2.0.00.0000 BLUETOOTH_UNSUPPORTED_FIRMWARE_VERSION"));
        assertFalse(sdk.events.contains("battery 100"));
        // Interrogation stops at the firmware check: no battery event arrives and the state never
        // reaches INTERROGATION_FINISHED.
        assertEquals(DeviceState.DEVICE_CONNECTION_STATE_INTERROGATING, device.getConnectState());
    }

    @Test
    public void connectTimesOutWhenTheHubDoesNotAnswer() {
        hub.answersConnect = false;
        // The timeout is set before connecting, so the request scheduled by connect already uses
        // 3000 ms, and advancing exactly that far fires it.
        sdk.manager.setConnectRequestTimeoutInterval(3000);
        LegoDevice device = sdk.connect(hub);
        assertEquals(DeviceState.DEVICE_CONNECTION_STATE_CONNECTING, device.getConnectState());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));

        assertEquals(List.of("appear Hub", "connecting", "fail reconnect=false BLUETOOTH_CONNECTION_TIMEOUT"), sdk.events);
        // A connect that timed out also drops the device from the manager's list.
        assertTrue(sdk.manager.allDevices().isEmpty());
    }

    @Test
    public void firstAttemptThatFailsIsReportedAndItsGattClosed() {
        hub.answersConnect = false;
        sdk.connect(hub);

        // Status 133 arrives while the first connect attempt is still pending, so it is reported
        // as a failure with no error object and not as a disconnect.
        hub.dropConnection(133);

        assertEquals(List.of("appear Hub", "connecting", "fail reconnect=false null"), sdk.events);
        // The first GATT the device opened must be closed after the failure.
        assertTrue(shadowOf(shadowOf(hub.getDevice()).getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    public void lostConnectionIsReconnectedWhenEnabled() {
        sdk.manager.setAutomaticReconnectOnConnectionLostEnabled(true);
        LegoDevice device = sdk.connect(hub);
        sdk.events.clear();

        // Status 8 on a live connection is a lost link, and with reconnect enabled the callback
        // says a reconnect will follow.
        hub.dropConnection(8);
        assertEquals(List.of("disconnect reconnect=true BLUETOOTH_CONNECTION_ERROR"), sdk.events);
        // Values read on the old connection are cleared at once, before the reconnect has run.
        assertNull(device.getBatteryLevel());
        HubHarness.idle();

        // Only the first five events are compared, because the new interrogation may report more
        // after these.
        assertEquals(List.of("disconnect reconnect=true BLUETOOTH_CONNECTION_ERROR",
                "connecting", "interrogating", "interrogated", "battery 100"), sdk.events.subList(0, 5));
        assertEquals(DeviceState.DEVICE_CONNECTION_STATE_INTERROGATION_FINISHED, device.getConnectState());
        // Reads queued again on the new connection stay reads, so a write still reaches the hub.
        device.setName("Blue");
        List<byte[]> names = hub.writesTo(HubStandIn.NAME);
        assertEquals("Blue", new String(names.get(names.size() - 1), StandardCharsets.UTF_8));
    }

    @Test
    public void lostConnectionWithoutReconnectRemovesTheDevice() {
        sdk.connect(hub);
        sdk.events.clear();

        // Reconnect is off by default, so the same lost link ends the device.
        hub.dropConnection(8);
        HubHarness.idle();

        assertEquals(List.of("disconnect reconnect=false BLUETOOTH_CONNECTION_ERROR"), sdk.events);
        assertTrue(sdk.manager.allDevices().isEmpty());
    }

    @Test
    public void cancelDeviceConnectionDisconnectsWithoutError() {
        // A disconnect the user asked for is never reconnected.
        sdk.manager.setAutomaticReconnectOnConnectionLostEnabled(true);
        LegoDevice device = sdk.connect(hub);
        sdk.events.clear();

        // A user cancel is reported with reconnect=false and no error even though reconnect is
        // enabled, and the device leaves the manager's list.
        sdk.manager.cancelDeviceConnection(device);

        assertEquals(List.of("disconnect reconnect=false null"), sdk.events);
        assertEquals(DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_NOT_ADVERTISING, device.getConnectState());
        assertTrue(sdk.manager.allDevices().isEmpty());
    }

    // Hub events

    @Test
    public void nameIsReadAndSetOnlyWhenConnected() {
        LegoDevice device = sdk.find(hub);
        // A name set before connecting is neither kept nor sent; the advertised name stays.
        device.setName("Early");
        assertEquals("Hub", device.getName());

        hub.setReadValue(HubStandIn.NAME, "Green");
        device = sdk.connect(hub);
        assertTrue(sdk.events.contains("name Hub -> Green"));

        device.setName("Blue");
        assertEquals("Blue", new String(hub.writesTo(HubStandIn.NAME).get(0), StandardCharsets.UTF_8));
        // The name written on connect counts as one write, so the read of "Green" did not trigger
        // a write back.
        assertEquals(1, hub.writesTo(HubStandIn.NAME).size());
        assertTrue(sdk.events.contains("name Green -> Blue"));
    }

    @Test
    public void refusedNameWritesAreReadBackAndLaterWritesStillGoOut() {
        hub.refusedWrites.add(HubStandIn.NAME);
        LegoDevice device = sdk.connect(hub);
        sdk.events.clear();

        device.setName("Blue");
        device.setName("Red");
        // Both writes reach the hub although the first was refused. Each name shows at once and
        // then the hub's name is read back, which gives the final "Red -> Hub" and restores "Hub".
        HubHarness.idle();

        assertEquals(2, hub.writesTo(HubStandIn.NAME).size());
        assertEquals(List.of("name Hub -> Blue", "name Blue -> Red", "name Red -> Hub"), sdk.events);
        assertEquals("Hub", device.getName());
    }

    @Test
    public void buttonBatteryAndLowVoltageReachTheListener() {
        LegoDevice device = sdk.connect(hub);
        sdk.events.clear();

        hub.pressButton(true);
        // The repeated press gives no second event, so only a change in button state is reported.
        hub.pressButton(true);
        hub.sendBatteryLevel(42);
        hub.sendLowVoltage(true);
        hub.pressButton(false);

        assertEquals(List.of("button true", "battery 42", "low voltage true", "button false"), sdk.events);
        assertEquals(Integer.valueOf(42), device.getBatteryLevel());
        assertTrue(device.isLowVoltage());
    }

    /**
     * Reads the manager's private Bluetooth manager by reflection, for settings that
     * LegoDeviceManager does not expose.
     */
    private LegoBluetoothDeviceManager bluetoothManager() throws ReflectiveOperationException {
        Field field = LegoDeviceManagerImpl.class.getDeclaredField("bluetoothDeviceManager");
        field.setAccessible(true);
        return (LegoBluetoothDeviceManager) field.get(sdk.manager);
    }
}
