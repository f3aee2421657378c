package dk.alnolin.devicesdk.device;

import android.content.Context;

import java.util.List;

/**
 * The SDK's entry point (<code>LegoDeviceManagerImpl.getInstance()</code>): scans for devices,
 * connects to them and reports through <code>DeviceManagerCallbackListener</code>.
 */
public interface LegoDeviceManager {

    String getSDKVersion();

    /**
     * Starts scanning for devices.
     * @throws IllegalStateException if Bluetooth is not available or not enabled
     */
    void scan(Context context) throws IllegalStateException;

    void stopScanning();

    void connectToDevice(Context context, LegoDevice device);

    void setConnectRequestTimeoutInterval(long connectRequestTimeoutInterval);

    long getConnectRequestTimeoutInterval();

    void setAutomaticReconnectOnConnectionLostEnabled(boolean enable);

    boolean isAutomaticReconnectOnConnectionLostEnabled();

    void cancelDeviceConnection(LegoDevice device);

    List<? extends LegoDevice> devicesInState(LegoDevice.DeviceState deviceState);

    List<? extends LegoDevice> allDevices();

    void registerCallbackListener(DeviceManagerCallbackListener callbackListener);

    void unregisterCallbackListener(DeviceManagerCallbackListener callbackListener);
}
