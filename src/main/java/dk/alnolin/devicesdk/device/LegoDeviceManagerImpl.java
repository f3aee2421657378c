/*
 * Acts as the SDK's single entry point: it forwards scanning, connecting and query calls to a
 * Bluetooth device manager and relays that manager's events to registered listeners through a
 * DeviceManagerCallbackHelper. The Bluetooth manager is created lazily by the first scan, which
 * also pushes the stored timeout and auto-reconnect settings into it and registers this object as
 * its listener. Setters keep their value locally and forward it only if the Bluetooth manager
 * already exists, so settings made before scanning take effect at scan time. Connect, cancel and
 * devicesInState use the Bluetooth manager directly, so they need scan to have run first.
 */
package dk.alnolin.devicesdk.device;

import android.content.Context;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.bluetooth.LegoBluetoothDevice;
import dk.alnolin.devicesdk.bluetooth.LegoBluetoothDeviceManagerCallbackListener;
import dk.alnolin.devicesdk.bluetooth.LegoBluetoothDeviceManagerImpl;
import dk.alnolin.devicesdk.bluetooth.wrappers.AndroidBluetoothAdapterWrapper;
import dk.alnolin.devicesdk.bluetooth.wrappers.AndroidBluetoothAdapterWrapperImpl;
import dk.alnolin.devicesdk.logging.LDSDKLogger;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class must be used as the entry point for the SDK.
 */
public class LegoDeviceManagerImpl implements LegoDeviceManager, LegoBluetoothDeviceManagerCallbackListener {
    /**
     * Kept in step with the appear and disappear callbacks. The device lists that callers receive
     * come from the Bluetooth manager, not from this set.
     */
    private final Set<LegoBluetoothDevice> devices = new HashSet<>();
    private DeviceManagerCallbackHelper callbackHelper;
    /**
     * Default timeout handed to the Bluetooth manager on scan until
     * setConnectRequestTimeoutInterval replaces it.
     */
    private long connectRequestTimeoutInterval = 10000;
    private boolean automaticReconnectOnConnectionLostEnabled;
    /**
     * Null until the first scan; connectToDevice, cancelDeviceConnection and devicesInState all
     * need it to be set.
     */
    private LegoBluetoothDeviceManagerImpl bluetoothDeviceManager;

    private static LegoDeviceManager instance;

    /**
     * Creates the instance on the first call and returns that same one afterwards. The constructor
     * is private, so this is the only way to obtain it.
     */
    public static LegoDeviceManager getInstance() {
        if (instance == null) {
            instance = new LegoDeviceManagerImpl();
        }

        return instance;
    }

    private LegoDeviceManagerImpl() {
        this.callbackHelper = new DeviceManagerCallbackHelper();
    }

    @Override
    public String getSDKVersion() {
        return "2.4.4";
    }

    @Override
    public void scan(Context context) throws IllegalStateException {
        // Built once from the application context rather than the passed one, so later scans reuse
        // the same manager.
        if (bluetoothDeviceManager == null) {
            bluetoothDeviceManager = new LegoBluetoothDeviceManagerImpl(getAndroidBluetoothAdapter(context.getApplicationContext()));
        }

        // Settings are pushed before scanning starts, so the scan runs with the current values
        // even if they were set before the manager existed.
        bluetoothDeviceManager.setAutomaticReconnectOnConnectionLostEnabled(this.automaticReconnectOnConnectionLostEnabled);
        bluetoothDeviceManager.setConnectRequestTimeoutInterval(connectRequestTimeoutInterval);
        bluetoothDeviceManager.registerCallbackListener(this);
        bluetoothDeviceManager.scan(context);
    }

    @Override
    public void stopScanning() {
        if (bluetoothDeviceManager != null) {
            bluetoothDeviceManager.stopScanning();
        }
    }

    @Override
    public void connectToDevice(Context context, LegoDevice device) {
        if (device instanceof LegoBluetoothDevice) {
            // Only LegoBluetoothDevice instances are passed on; anything else is logged and
            // ignored. Needs a prior scan, because bluetoothDeviceManager is created there.
            bluetoothDeviceManager.connectToDevice(context.getApplicationContext(), (LegoBluetoothDevice) device);
        } else {
            LDSDKLogger.e("Can only connect to devices of type LegoBluetoothDevice");
        }
    }

    @Override
    public void setConnectRequestTimeoutInterval(long connectRequestTimeoutInterval) {
        this.connectRequestTimeoutInterval = connectRequestTimeoutInterval;

        if (bluetoothDeviceManager != null) {
            bluetoothDeviceManager.setConnectRequestTimeoutInterval(this.connectRequestTimeoutInterval);
        }
    }

    @Override
    public long getConnectRequestTimeoutInterval() {
        return connectRequestTimeoutInterval;
    }

    @Override
    public void setAutomaticReconnectOnConnectionLostEnabled(boolean enable) {
        this.automaticReconnectOnConnectionLostEnabled = enable;

        if (bluetoothDeviceManager != null) {
            bluetoothDeviceManager.setAutomaticReconnectOnConnectionLostEnabled(this.automaticReconnectOnConnectionLostEnabled);
        }
    }

    @Override
    public boolean isAutomaticReconnectOnConnectionLostEnabled() {
        return automaticReconnectOnConnectionLostEnabled;
    }

    @Override
    public void cancelDeviceConnection(LegoDevice device) {
        if (device instanceof LegoBluetoothDevice) {
            bluetoothDeviceManager.cancelDeviceConnection((LegoBluetoothDevice) device);
        } else {
            LDSDKLogger.e("Can only connect to devices of type LegoBluetoothDevice");
        }
    }

    @Override
    public List<? extends LegoDevice> devicesInState(LegoDevice.DeviceState deviceState) {
        // Unlike allDevices there is no null check here, so scan must have been called first.
        return bluetoothDeviceManager.devicesInState(deviceState);
    }

    @Override
    public List<? extends LegoDevice> allDevices() {
        if (bluetoothDeviceManager != null) {
            return bluetoothDeviceManager.allDevices();
        }

        // Before any scan there is no Bluetooth manager, so an empty list is returned.
        return Collections.emptyList();
    }

    @Override
    public void registerCallbackListener(DeviceManagerCallbackListener callbackListener) {
        callbackHelper.registerCallbackListener(callbackListener);
    }

    @Override
    public void unregisterCallbackListener(DeviceManagerCallbackListener callbackListener) {
        callbackHelper.unregisterCallbackListener(callbackListener);
    }

    @Override
    public void onDeviceDidAppear(LegoBluetoothDevice device) {
        // Records the device, then hands it to the callback helper for delivery to registered
        // listeners.
        devices.add(device);
        callbackHelper.performDeviceAppearedCallback(device);
    }

    @Override
    public void onDeviceDidDisappear(LegoBluetoothDevice device) {
        devices.remove(device);
        callbackHelper.performDeviceDisappearedCallback(device);
    }

    /**
     * The remaining callbacks pass events straight to the callback helper without touching the
     * devices set.
     */
    @Override
    public void onWillStartConnectingToDevice(LegoBluetoothDevice device) {
        callbackHelper.performWillStartConnectingToDeviceCallback(device);
    }

    @Override
    public void onDidFailToConnectToDevice(LegoBluetoothDevice device, boolean autoReconnect, LDSDKError error) {
        callbackHelper.performDidFailToConnectToDevice(device, autoReconnect, error);
    }

    @Override
    public void onDidDisconnectFromDevice(LegoBluetoothDevice device, boolean autoReconnect, LDSDKError error) {
        callbackHelper.performDidDisconnectFromDevice(device, autoReconnect, error);
    }

    @Override
    public void onDidStartInterrogatingDevice(LegoBluetoothDevice device) {
        callbackHelper.performDidStartInterrogatingDevice(device);
    }

    @Override
    public void onDidFinishInterrogatingDevice(LegoBluetoothDevice device) {
        callbackHelper.performDidFinishInterrogatingDevice(device);
    }

    /**
     * Declared to throw IllegalStateException, which scan passes on to its caller unhandled.
     */
    private AndroidBluetoothAdapterWrapper getAndroidBluetoothAdapter(Context context) throws IllegalStateException {
        return new AndroidBluetoothAdapterWrapperImpl(context);
    }
}
