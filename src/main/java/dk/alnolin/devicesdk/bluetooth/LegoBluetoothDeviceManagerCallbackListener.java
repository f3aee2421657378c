package dk.alnolin.devicesdk.bluetooth;

import dk.alnolin.devicesdk.LDSDKError;

/**
 * Receives the events of a <code>LegoBluetoothDeviceManager</code>.
 */
public interface LegoBluetoothDeviceManagerCallbackListener {

    void onDeviceDidAppear(LegoBluetoothDevice device);

    void onDeviceDidDisappear(LegoBluetoothDevice device);

    void onWillStartConnectingToDevice(LegoBluetoothDevice device);

    /**
     * @param autoReconnect true if the manager will try to connect again
     * @param error the reason, or null
     */
    void onDidFailToConnectToDevice(LegoBluetoothDevice device, boolean autoReconnect, LDSDKError error);

    /**
     * @param autoReconnect true if the manager will try to connect again
     * @param error the reason, or null for an expected disconnect
     */
    void onDidDisconnectFromDevice(LegoBluetoothDevice device, boolean autoReconnect, LDSDKError error);

    void onDidStartInterrogatingDevice(LegoBluetoothDevice device);

    void onDidFinishInterrogatingDevice(LegoBluetoothDevice device);
}
