package dk.alnolin.devicesdk.bluetooth;

import android.content.Context;

import dk.alnolin.devicesdk.device.LegoDevice;

import java.util.List;

/**
 * Scans for, connects to and keeps track of the devices reached over Bluetooth LE.
 */
public interface LegoBluetoothDeviceManager {

    /**
     * Starts scanning for devices.
     * @throws IllegalStateException if Bluetooth is not available or not enabled
     */
    void scan(Context context) throws IllegalStateException;

    void stopScanning();

    void connectToDevice(Context context, LegoBluetoothDevice device);

    boolean isAutomaticReconnectOnConnectionLostEnabled();

    void setAutomaticReconnectOnConnectionLostEnabled(boolean enabled);

    long getConnectRequestTimeoutInterval();

    void setConnectRequestTimeoutInterval(long connectTimeout);

    void registerCallbackListener(LegoBluetoothDeviceManagerCallbackListener callbackListener);

    void unregisterCallbackListener(LegoBluetoothDeviceManagerCallbackListener callbackListener);

    long getAdvertisingDevicesInterval();

    void updateAdvertisingDevicesInterval(long updateAdvertisingDevicesInterval);

    void cancelDeviceConnection(LegoBluetoothDevice device);

    List<LegoBluetoothDevice> devicesInState(LegoDevice.DeviceState state);

    List<LegoBluetoothDevice> allDevices();
}
