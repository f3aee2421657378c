/*
 * Discovers LEGO hubs over Bluetooth LE and keeps a set of seen devices, each with a
 * last-advertised timestamp. It also drives GATT connection, interrogation, connect timeout and a
 * single automatic reconnect, reporting each stage through a callback helper. Scan results arrive
 * through the adapter listener registered in the constructor, which filters them and adds or
 * updates entries in the shared device set. scan gives HandlerHelper a handler on the
 * application's main looper and then posts the scanning and clean-up loops. Connecting stops
 * scanning and starts a timeout timer. The GATT callback then reports the connection and service
 * discovery, or routes failures to the disconnect or fail-to-connect handling, and restarts
 * scanning.
 */
package dk.alnolin.devicesdk.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.ParcelUuid;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.android.bluetooth.le.ScanRecord;
import dk.alnolin.devicesdk.bluetooth.service_definitions.BluetoothServiceDefinition;
import dk.alnolin.devicesdk.bluetooth.service_definitions.DeviceServiceDefinition;
import dk.alnolin.devicesdk.bluetooth.wrappers.AndroidBluetoothAdapterWrapper;
import dk.alnolin.devicesdk.bluetooth.wrappers.AndroidBluetoothDeviceWrapper;
import dk.alnolin.devicesdk.bluetooth.wrappers.AndroidBluetoothScanCallbackListener;
import dk.alnolin.devicesdk.device.LegoDevice;
import dk.alnolin.devicesdk.logging.LDSDKLogger;
import dk.alnolin.devicesdk.utils.HandlerHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * State is shared by the scan listener, the GATT callbacks and the runnables posted through
 * HandlerHelper; of these, only onLeScan is declared synchronized.
 */
public class LegoBluetoothDeviceManagerImpl implements LegoBluetoothDeviceManager {

    /**
     * Below this API level, scanning is switched on and off by the startScan and stopScan
     * runnables instead of running continuously.
     */
    public static final int ANDROID_LOLLIPOP_API = 21;

    private static final long REFRESH_DEVICE_LIST_MINIMUM_INTERVAL = 1000; //Minimum interval at which we remove devices from the list, which haven't advertised
    /**
     * This is the default for how long a device may go without advertising before the clean-up
     * pass clears its advertising flag. It is also the delay between clean-up passes.
     */
    private static final long REFRESH_DEVICE_LIST_DEFAULT_INTERVAL = 4000;
    private static final long START_STOP_SCANNING_INTERVAL = 2000; //Interval at which to start and stop scan

    /**
     * Puts the strongest signal first. For RSSI -40 and -70, compare returns -1, so the -40 device
     * sorts first. Equal values return 0, and Collections.sort is stable, so ties keep their
     * order.
     */
    private static final Comparator<LegoBluetoothDevice> rssiComparatorDescending = new Comparator<LegoBluetoothDevice>() {
        @Override
        public int compare(LegoBluetoothDevice lhs, LegoBluetoothDevice rhs) {
            //We want the highest rssi value first
            int leftRssiValue = lhs.getRSSIValue();
            int rightRssiValue = rhs.getRSSIValue();
            if (leftRssiValue == rightRssiValue) {
                return 0;
            }
            else if (leftRssiValue < rightRssiValue) {
                return 1;
            }
            else {
                return -1;
            }
        }
    };

    /**
     * Holds the last non-null context passed to connectToDevice. Reconnects pass null and reuse
     * it, and the GATT callbacks use it to restart scanning.
     */
    private Context applicationContext = null;

    private final AndroidBluetoothAdapterWrapper bluetoothAdapter;

    /**
     * Entries leave the set through the clean-up pass, cancelDeviceConnection, or performReconnect
     * when no reconnect follows.
     */
    private final Set<LegoBluetoothDevice> devices = new HashSet<>();
    /**
     * Maps a device id to the wall-clock milliseconds of its last handled advertisement. The
     * clean-up pass only ages out devices that have an entry here.
     */
    private final Map<String, Long> deviceIdentifierToLastSeenTimeStamp = new HashMap<>();

    //Timer handling
    private final Map<String, DeviceConnectTimeoutCountDownTimer> deviceToConnectTimerDic = new HashMap<>();

    //Auto reconnect handling
    private final Map<String, Long> deviceToReconnectCount = new HashMap<>();

    //Configuration properties
    private long updateAdvertisingDevicesInterval = REFRESH_DEVICE_LIST_DEFAULT_INTERVAL;
    /**
     * The constructor fills this list with four service UUIDs.
     */
    private List<UUID> primaryServiceUUIDs = new ArrayList<>();
    /**
     * Given in milliseconds and read each time connectToDevice creates a timeout timer, so a
     * change only affects later connect attempts.
     */
    private long connectRequestTimeoutInterval = 10000;

    /**
     * While this is false, shouldAllowReconnectToDevice returns false, so a lost connection or
     * failed connect handled by the GATT callback ends with the device removed from the set.
     */
    private boolean automaticReconnectOnConnectionLostEnabled = false;

    private BluetoothDeviceManagerCallbackHelper callbackHelper = new BluetoothDeviceManagerCallbackHelper();

    /**
     * Registers the only scan listener. Every scan result reaches the device set through it and
     * handleLegoDevice.
     */
    public LegoBluetoothDeviceManagerImpl(final AndroidBluetoothAdapterWrapper bluetoothAdapter) {
        primaryServiceUUIDs.add(BluetoothServiceDefinition.ioServiceDefinition().getServiceUUID());
        primaryServiceUUIDs.add(BluetoothServiceDefinition.deviceServiceDefinition().getServiceUUID());
        primaryServiceUUIDs.add(BluetoothServiceDefinition.batteryServiceDefinition().getServiceUUID());
        primaryServiceUUIDs.add(BluetoothServiceDefinition.deviceInfoServiceDefinition().getServiceUUID());

        this.bluetoothAdapter = bluetoothAdapter;
        this.bluetoothAdapter.connectCallbackListener(new AndroidBluetoothScanCallbackListener() {

            // An advertisement whose service UUID list contains this UUID is accepted without any
            // name check.
            final ParcelUuid deviceServiceDefinitionParcelUuid = new ParcelUuid(DeviceServiceDefinition.getInstance().getServiceUUID());
            // Names longer than this are only logged, never added, when the record carries neither
            // the device service UUID nor a payload.
            final int HUB_NAME_MAX_LENGTH = 19;

            // Only a record of exactly 62 bytes is inspected. It counts as having a payload when
            // any byte from index 32 to the end is non-zero, so an all-zero tail or any other
            // length returns false.
            public boolean hasScanResultPayload(byte[] scanRecord) {
                if (scanRecord.length == 62) {
                    byte[] remainingBytes = Arrays.copyOfRange(scanRecord, 32, scanRecord.length);
                    for (int i = 0; i < remainingBytes.length; i++) {
                        if (remainingBytes[i] != 0) {
                            return true;
                        }
                    }
                }
                return false;
            }


            // Tests run in order: a listed device service UUID wins, then a record with a payload
            // is ignored, and only then is the device name consulted. A null scan record is
            // dropped entirely.
            @Override
            public synchronized void onLeScan(final AndroidBluetoothDeviceWrapper bluetoothDevice, int rssi, final ScanRecord scanRecord) {
                if (scanRecord != null) {
                    if (scanRecord.getServiceUuids() != null && scanRecord.getServiceUuids().contains(deviceServiceDefinitionParcelUuid)) {
                        handleLegoDevice(bluetoothDevice, rssi, scanRecord);
                    } else if (hasScanResultPayload(scanRecord.getBytes())) {
                        //There is a scan response. For now we assume that the hub has already responded and no more data will come.
                        //Any other device will most likely not respond.
                    } else {
                        // A hub still carrying this default name passes even though its service
                        // UUID list did not match.
                        if ("LPF2 Smart Hub 2 I/O".equals(bluetoothDevice.getName())) {
                            LDSDKLogger.d("Hub with default name detected and empty service uuid list - allowing it to pass the device filter");
                            handleLegoDevice(bluetoothDevice, rssi, scanRecord);
                        } else if (bluetoothDevice.getName() != null && bluetoothDevice.getName().length() > HUB_NAME_MAX_LENGTH) {
                            LDSDKLogger.i("Hub " + bluetoothDevice.getName() + " [" + bluetoothDevice.getAddress() + "] found with an empty scan response and a name longer than " + HUB_NAME_MAX_LENGTH + " - This may- or may not be a LEGO device");
                        }
                    }
                }
            }
        });
    }

    /**
     * Matches the address against each device's id with a linear search. It returns null when no
     * device matches, and the caller treats that as a new device.
     */
    LegoBluetoothDevice getLegoBluetoothDeviceWithAddress(String address) {
        for (LegoBluetoothDevice device : devices) {
            if (device.getDeviceId().equals(address)) {
                return device;
            }
        }
        return null;
    }

    /**
     * A new device is created, added, and announced to listeners once. Later advertisements from
     * the same address only refresh its advertisement data and RSSI.
     */
    private void handleLegoDevice(AndroidBluetoothDeviceWrapper bluetoothDevice, int rssi, ScanRecord scanRecord) {
        LegoBluetoothDeviceImpl foundDevice = (LegoBluetoothDeviceImpl) getLegoBluetoothDeviceWithAddress(bluetoothDevice.getAddress());
        if (foundDevice == null) {
            LDSDKLogger.d("Adding new peripheral " + bluetoothDevice.getName());
            foundDevice = (LegoBluetoothDeviceImpl) LegoBluetoothDeviceImpl.deviceWithWrapper(bluetoothDevice, scanRecord, rssi);
            devices.add(foundDevice);
            callbackHelper.performDeviceDidAppearCallback(foundDevice);
        }
        else {
            foundDevice.updateWithAdvertisementDataAndRSSI(scanRecord, rssi);
        }

        // A device with an empty address gets no timestamp, so the clean-up pass never ages it
        // out.
        if (!bluetoothDevice.getAddress().isEmpty()) {
            deviceIdentifierToLastSeenTimeStamp.put(bluetoothDevice.getAddress(), Calendar.getInstance().getTimeInMillis());
        }
        // Set on every advertisement; the clean-up pass clears it again once the device goes quiet
        // longer than the interval.
        foundDevice.setAdvertising(true);
    }


    @Override
    public void scan(Context context) throws IllegalStateException {
        // The handler is installed before the Bluetooth checks, so it is replaced even when scan
        // then throws.
        HandlerHelper.getInstance().setMainHandler(new Handler(context.getApplicationContext().getMainLooper()));
        if (!isBluetoothAvailable()) {
            throw new IllegalStateException("Bluetooth is not available on device");
        }

        if (!isBluetoothEnabled()) {
            throw new IllegalStateException("Bluetooth is not enabled");
        }

        //Start scanning
        startRepeatingScanning();
        // Both loops are posted rather than run inline, so the first scan start and clean-up pass
        // happen on the handler's thread.
        startRepeatingCleanUpListOfDiscoveredDevices();
    }

    @Override
    public void stopScanning() {
        // Clean-up is stopped along with scanning, because without scanning no timestamps are
        // refreshed and every device would otherwise age out.
        LDSDKLogger.i("Stop scanning...");
        stopRepeatingDeviceDisappearanceDiscovery();
        stopRepeatingScanning();
    }


    @Override
    public void connectToDevice(final Context context, final LegoBluetoothDevice device) {

        // Listeners hear about the attempt before scanning stops and before the timeout timer
        // starts.
        callbackHelper.performWillStartConnectingToDeviceCallback(device);

        // Scanning is restarted later by the scan calls inside the GATT callback, on success or
        // failure.
        stopScanning();

        addConnectTimeoutTimerForDevice(device,connectRequestTimeoutInterval);

        LDSDKLogger.d("Connecting to device: " + device.getAndroidBluetoothDevice().getAddress());

        // A null context, as passed by reconnectToDevice, keeps the previously stored application
        // context.
        if (context != null) {
            applicationContext = context.getApplicationContext();
        }

        ((LegoBluetoothDeviceImpl)device).connectGatt(applicationContext, false, new BaseBluetoothGattCallback() {

            // This per-attempt flag decides whether a later failure is reported as a disconnect or
            // as a failed connect.
            private boolean connected = false;

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);

                // Any non-success status ends the attempt, whatever newState is.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    LDSDKLogger.i("onConnectionStateChange, not success");
                    bailOut("Unable to connect. Failed with status: " + status, status);
                    scan(applicationContext);
                } else {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        connected = true;
                        deviceDidConnect(device);

                        // discoverServices returning false means discovery did not start, so the
                        // attempt is ended here rather than waiting for onServicesDiscovered.
                        if (!gatt.discoverServices()) {
                            bailOut("Discovering services failed with status: " + status, status);
                            scan(applicationContext);
                        }
                    } else
                    if (newState == BluetoothProfile.STATE_CONNECTING || newState == BluetoothProfile.STATE_DISCONNECTING) {
                        // Connecting and disconnecting are passed through without action; only a
                        // settled state leads to connect or bail-out handling.
                        LDSDKLogger.i("onConnectionStateChange, ignoring transient state, newState is " + newState);
                    } else {
                        LDSDKLogger.i("onConnectionStateChange, not connected, newState is " + newState);
                        bailOut("Disconnected from device", status);
                        scan(applicationContext);
                    }
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);

                // Scanning resumes before the status check, so it restarts whether discovery
                // succeeded or not.
                scan(applicationContext);
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    bailOut("Fetching services failed with status: " + status, status);
                } else {
                    deviceInterrogationFinished(device);
                }
            }

            // Logs the message, then chooses between the disconnect and fail-to-connect paths
            // based on whether a connected state was seen.
            private void bailOut(String errorMessage, int status) {
                LDSDKLogger.d(errorMessage);
                if (connected) {
                    deviceDidDisconnect(device, status);
                } else {
                    deviceDidFailToConnect(device, status);
                }
            }
        });
    }

    /**
     * Cleans up the device and builds an optional error from the status. It then notifies
     * listeners with the reconnect decision before acting on that decision.
     */
    private void deviceDidDisconnect(LegoBluetoothDevice device, int status) {
        ((LegoBluetoothDeviceImpl)device).cleanUp();

        String errorMessage = "";
        switch(status) {
            case BluetoothGatt.GATT_SUCCESS:
                break;
            case 8: //Connection timeout
                errorMessage = String.format("Connection lost to device: %s", device.getName());
                LDSDKLogger.d(errorMessage);
                break;
            case 19: //Connection terminated by the remote device
                LDSDKLogger.d(String.format("Connection closed from device: %s", device.getName()));
                break;
            default:
                errorMessage = String.format("Connection closed unexpectedly to device: %s", device.getName());
                LDSDKLogger.w(errorMessage);
                break;
        }

        // Success and status 19 leave the message empty, so listeners receive a null error for
        // those cases.
        LDSDKError ldsdkError = null;
        if (!errorMessage.isEmpty()) {
            ldsdkError = LDSDKError.deviceError(LDSDKError.ErrorCode.BLUETOOTH_CONNECTION_ERROR, errorMessage);
        }

        LDSDKLogger.d(String.format("Device did disconnect with status %d", status));

        // The decision is computed once and used both in the callback and in performReconnect, so
        // listeners are told exactly what happens next.
        boolean shouldReconnect = shouldAllowReconnectToDevice(device);
        callbackHelper.performDidDisconnectFromDeviceCallback(device, shouldReconnect, ldsdkError);
        performReconnect(device, shouldReconnect);
    }

    /**
     * Cancels any pending timeout so it cannot fire a second failure callback for this attempt.
     */
    private void deviceDidFailToConnect(LegoBluetoothDevice device, int status) {
        LDSDKLogger.d(String.format("Device did fail to connect with status %d", status));
        ((LegoBluetoothDeviceImpl)device).cleanUp();
        removeConnectTimeoutTimerForDevice(device);

        boolean shouldReconnect = shouldAllowReconnectToDevice(device);
        callbackHelper.performDidFailToConnectToDeviceCallback(device, shouldReconnect, null);
        performReconnect(device, shouldReconnect);
    }

    /**
     * Without a reconnect, the count is reset and the device leaves the set, so it reappears only
     * when a later scan sees it again.
     */
    private void performReconnect(LegoBluetoothDevice device, boolean shouldReconnect) {
        if (shouldReconnect) {
            reconnectToDevice(device);
        } else {
            resetReconnectCountForDevice(device);
            ((LegoBluetoothDeviceImpl) device).disconnectGatt(false);
            devices.remove(device);
        }
    }

    /**
     * Removing the timer on connect means service discovery is not bounded by the connect timeout.
     */
    private void deviceDidConnect(LegoBluetoothDevice device) {
        removeConnectTimeoutTimerForDevice(device);
        callbackHelper.performDidStartInterrogatingDeviceCallback(device);
    }

    /**
     * A completed interrogation clears the reconnect count, so a later drop may reconnect again.
     */
    private void deviceInterrogationFinished(LegoBluetoothDevice device) {
        resetReconnectCountForDevice(device);
        callbackHelper.performDidFinishInterrogatingDeviceCallback(device);
    }

    @Override
    public boolean isAutomaticReconnectOnConnectionLostEnabled() {
        return automaticReconnectOnConnectionLostEnabled;
    }

    @Override
    public void setAutomaticReconnectOnConnectionLostEnabled(boolean enabled) {
        this.automaticReconnectOnConnectionLostEnabled = enabled;
    }

    @Override
    public long getConnectRequestTimeoutInterval() {
        return this.connectRequestTimeoutInterval;
    }

    @Override
    public void setConnectRequestTimeoutInterval(long connectTimeout) {
        // Timers already running keep the timeout they were created with.
        this.connectRequestTimeoutInterval = connectTimeout;
    }

    /**
     * The timer is stored under the device address so that a connect, a failure or the timer
     * itself can find and cancel it.
     */
    private void addConnectTimeoutTimerForDevice(LegoBluetoothDevice device, long timeout) {
        DeviceConnectTimeoutCountDownTimer countDown = new DeviceConnectTimeoutCountDownTimer(device, timeout);
        countDown.start();
        deviceToConnectTimerDic.put(device.getAndroidBluetoothDevice().getAddress(), countDown);
    }

    /**
     * Cancels first and then drops the map entry. It does nothing harmful when no timer exists for
     * the address.
     */
    public void removeConnectTimeoutTimerForDevice(LegoBluetoothDevice device) {
        final DeviceConnectTimeoutCountDownTimer countDown = deviceToConnectTimerDic.get(device.getAndroidBluetoothDevice().getAddress());
        if (countDown != null) {
            countDown.cancel();
        }
        deviceToConnectTimerDic.remove(device.getAndroidBluetoothDevice().getAddress());
    }

    /**
     * Uses CountDownTimer only for its finish callback; onTick does nothing.
     */
    private class DeviceConnectTimeoutCountDownTimer extends CountDownTimer {
        private LegoBluetoothDevice device = null;
        private DeviceConnectTimeoutCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        public DeviceConnectTimeoutCountDownTimer(LegoBluetoothDevice device, long timeout) {
            // The tick interval is 1 ms, and ticks are ignored.
            this(timeout, 1);
            this.device = device;
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // The device is only null if the private two-argument constructor was used directly.
            if (device == null) {
                LDSDKLogger.e("Received a connection time out but could not find device to cancel connect request for");
                return;
            }

            LDSDKLogger.w(String.format("Connect request timed out for device: %s", device.getName()));
            // Removes its own map entry before cancelling, so the address no longer maps to a
            // finished timer.
            removeConnectTimeoutTimerForDevice(device);
            cancelDeviceConnection(device);

            LDSDKError error = LDSDKError.deviceError(LDSDKError.ErrorCode.BLUETOOTH_CONNECTION_TIMEOUT, "Connect request timed out");
            // A timeout is always reported with reconnect false and no reconnect is attempted,
            // unlike the GATT failure paths.
            callbackHelper.performDidFailToConnectToDeviceCallback(device, false, error);
        }
    }

    @Override
    public void registerCallbackListener(LegoBluetoothDeviceManagerCallbackListener callbackListener) {
        callbackHelper.registerCallbackListener(callbackListener);
    }

    @Override
    public void unregisterCallbackListener(LegoBluetoothDeviceManagerCallbackListener callbackListener) {
        callbackHelper.unregisterCallbackListener(callbackListener);
    }

    /**
     * Tells how often the SDK checks if devices are still available and removes them if they are not.
     * @return The advertising devices interval
     */
    @Override
    public long getAdvertisingDevicesInterval() {
        return updateAdvertisingDevicesInterval;
    }

    /**
     * Sets at which interval the SDK will check if devices are still available.
     * @param updateAdvertisingDevicesInterval - The interval at which the SDK checks if devices are not responding
     */
    @Override
    public void updateAdvertisingDevicesInterval(long updateAdvertisingDevicesInterval) {
        //Check for minimum refresh interval
        if (updateAdvertisingDevicesInterval > REFRESH_DEVICE_LIST_MINIMUM_INTERVAL) {
            // Values above 1000 ms are kept as given. For example, 500 and exactly 1000 both
            // become 1000, while 2500 stays 2500. The clean-up pass reads this field on each run,
            // so both its age threshold and its next delay use the new value.
            this.updateAdvertisingDevicesInterval = updateAdvertisingDevicesInterval;
        }
        else {
            this.updateAdvertisingDevicesInterval = REFRESH_DEVICE_LIST_MINIMUM_INTERVAL;
        }
    }

    @Override
    public void cancelDeviceConnection(LegoBluetoothDevice device) {
        ((LegoBluetoothDeviceImpl) device).disconnectGatt(true);
        // Removing the device means it disappears from devicesInState and allDevices until it
        // advertises again.
        devices.remove(device);
    }

    @Override
    public List<LegoBluetoothDevice> devicesInState(LegoDevice.DeviceState state) {
        // Collects devices whose current connect state equals the requested one.
        List<LegoBluetoothDevice> devicesInState = new ArrayList<>();
        for (LegoBluetoothDevice device : devices) {
            if (device.getConnectState() == state) {
                devicesInState.add(device);
            }
        }

        // Only the advertising and connecting lists are sorted strongest first; other states keep
        // the set's iteration order.
        if (devicesInState.size() > 0 && (state == LegoDevice.DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_ADVERTISING || state == LegoDevice.DeviceState.DEVICE_CONNECTION_STATE_CONNECTING)) {
            Collections.sort(devicesInState, rssiComparatorDescending);
        }
        return devicesInState;
    }

    @Override
    public List<LegoBluetoothDevice> allDevices() {
        // Copies the set so sorting and later changes by the caller leave the internal set
        // untouched.
        List<LegoBluetoothDevice> allDevices = new ArrayList<>(devices);
        Collections.sort(allDevices, rssiComparatorDescending);
        return allDevices;
    }

    public boolean isBluetoothEnabled() {
        // Both checks must pass, so an available adapter that is switched off returns false.
        return bluetoothAdapter.isBluetoothAvailable() && bluetoothAdapter.isBluetoothEnabledOnDevice();
    }

    public boolean isBluetoothAvailable () {
        return bluetoothAdapter.isBluetoothAvailable();
    }

    private void resetReconnectCountForDevice(LegoBluetoothDevice device) {
        // Clears the entry keyed by device id, while reconnectToDevice counts under the Bluetooth
        // address.
        deviceToReconnectCount.remove(device.getDeviceId());
    }

    private void reconnectToDevice(final LegoBluetoothDevice device) {
        // Example: with no entry the count starts at 0 and is stored as 1.
        long reconnectCount = deviceToReconnectCount.containsKey(device.getAndroidBluetoothDevice().getAddress()) ? deviceToReconnectCount.get(device.getAndroidBluetoothDevice().getAddress()) : 0;
        deviceToReconnectCount.put(device.getAndroidBluetoothDevice().getAddress(), reconnectCount + 1);
        // Posting defers the reconnect until the current GATT callback has returned; the old GATT
        // is disconnected before connecting again.
        HandlerHelper.getInstance().post(new Runnable() {
            @Override
            public void run() {
                ((LegoBluetoothDeviceImpl)device).disconnectGatt(false);
                connectToDevice(null, device);
            }
        });
    }

    /**
     * Returns false when auto reconnect is off or the user started the disconnect; otherwise it
     * permits a reconnect only while this address has no recorded attempt.
     */
    private boolean shouldAllowReconnectToDevice(LegoBluetoothDevice device) {

        if (!automaticReconnectOnConnectionLostEnabled) {
            return false;
        }

        if (((LegoBluetoothDeviceImpl)device).hasUserInitiatedDisconnect()) {
            return false;
        }

        // Trace: on a first drop the map is empty, so the result is true and the count becomes 1.
        // If that reconnect then fails, the count is 1 and the result is false, so the device is
        // reset and removed.
        if (deviceToReconnectCount.size() > 0) {
            Long reconnectCount = deviceToReconnectCount.get(device.getAndroidBluetoothDevice().getAddress());
            return reconnectCount == null || reconnectCount < 1;
        }

        return true;
    }

    //region Repeating scanning and discovery of devices
    private Runnable startScan = new Runnable() {
        // On API 21 and above, one start keeps scanning until stopRepeatingScanning runs. Below
        // that, it schedules stopScan after 2000 ms, giving a 2 s on, 2 s off cycle.
        @Override
        public void run() {
            bluetoothAdapter.startLeScan();
            if (Build.VERSION.SDK_INT < ANDROID_LOLLIPOP_API) {
                HandlerHelper.getInstance().postDelayed(stopScan, START_STOP_SCANNING_INTERVAL);
            }
        }
    };

    /**
     * Below API 21, this schedules the next start, keeping the cycle going until
     * stopRepeatingScanning removes both runnables.
     */
    private Runnable stopScan = new Runnable() {
        @Override
        public void run() {
            bluetoothAdapter.stopLeScan();
            if (Build.VERSION.SDK_INT < ANDROID_LOLLIPOP_API) {
                HandlerHelper.getInstance().postDelayed(startScan, START_STOP_SCANNING_INTERVAL);
            }
        }
    };

    /**
     * Walks the device set with an explicit iterator so entries can be removed during the loop. It
     * then reschedules itself.
     */
    private final Runnable cleanUpListOfDiscoveredDevices = new Runnable() {
        @Override
        public void run() {

            for (final Iterator<LegoBluetoothDevice> iterator = devices.iterator(); iterator.hasNext(); ) {
                LegoBluetoothDeviceImpl device = (LegoBluetoothDeviceImpl)iterator.next();
                // Devices without a timestamp are skipped and stay in the set.
                if (device != null && deviceIdentifierToLastSeenTimeStamp.containsKey(device.getDeviceId())) {
                    long lastSeen = deviceIdentifierToLastSeenTimeStamp.get(device.getDeviceId());
                    //Remove device if we have exceeded the refresh interval since we last saw it advertise, unless the device has connected or we are interrogating the device.
                    boolean removeFromList = Calendar.getInstance().getTimeInMillis() - lastSeen > updateAdvertisingDevicesInterval;

                    // Example: a device last seen 5000 ms ago with a 4000 ms interval loses its
                    // advertising flag, whatever its connect state.
                    if (removeFromList) {
                        device.setAdvertising(false);
                    }

                    // Only disconnected devices are removed. Connecting or connected devices stay
                    // in the set even after their advertising flag is cleared.
                    if (device.getConnectState() == LegoDevice.DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_NOT_ADVERTISING || device.getConnectState() == LegoDevice.DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_ADVERTISING) {
                        if (removeFromList) {
                            deviceIdentifierToLastSeenTimeStamp.remove(device.getDeviceId());
                            LDSDKLogger.d("cleanUpListOfDiscoveredDevices Filtering out " + device.getName());
                            // The timestamp is removed too, so a later advertisement from this
                            // device counts as a new appearance.
                            iterator.remove();

                            //Inform listeners that we have removed devices from the list of devices.
                            callbackHelper.performDeviceDidDisappearCallback(device);
                        }
                    }
                }
            }


            // Reposts with the current interval, so the loop runs until
            // stopRepeatingDeviceDisappearanceDiscovery removes it.
            HandlerHelper.getInstance().postDelayed(cleanUpListOfDiscoveredDevices, updateAdvertisingDevicesInterval);
        }
    };

    private void startRepeatingScanning() {
        // Posting startScan also starts the pre-Lollipop toggle cycle.
        HandlerHelper.getInstance().post(startScan);
    }

    private void stopRepeatingScanning() {
        // Both runnables are removed so a pending toggle cannot restart scanning after this call.
        HandlerHelper.getInstance().removeCallbacks(startScan);
        HandlerHelper.getInstance().removeCallbacks(stopScan);
        // Stops the adapter directly, since a pending stopScan may have just been removed.
        bluetoothAdapter.stopLeScan();
    }

    private void startRepeatingCleanUpListOfDiscoveredDevices() {
        // The first pass runs as soon as the handler processes it, then repeats every interval.
        HandlerHelper.getInstance().post(cleanUpListOfDiscoveredDevices);
    }

    private void stopRepeatingDeviceDisappearanceDiscovery() {
        // Removes only pending passes; a pass that is already running still reposts itself once.
        HandlerHelper.getInstance().removeCallbacks(cleanUpListOfDiscoveredDevices);
    }
    //endregion

}
