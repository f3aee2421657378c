package dk.alnolin.devicesdk.device;

import dk.alnolin.devicesdk.LDSDKError;

/**
 * Receives the events of the <code>LegoDeviceManager</code>: devices that appear and disappear
 * while scanning, and each step of a connection.
 */
public interface DeviceManagerCallbackListener {

    void deviceDidAppear(LegoDevice device);

    void deviceDidDisappear(LegoDevice device);

    void deviceWillStartConnecting(LegoDevice device);

    /**
     * @param autoReconnect true if the SDK will try to connect again
     * @param error the reason, or null
     */
    void deviceDidFailToConnect(LegoDevice device, boolean autoReconnect, LDSDKError error);

    /**
     * @param autoReconnect true if the SDK will try to connect again
     * @param error the reason, or null for an expected disconnect
     */
    void deviceDidDisconnect(LegoDevice device, boolean autoReconnect, LDSDKError error);

    void deviceDidStartInterrogating(LegoDevice device);

    void deviceDidFinishInterrogating(LegoDevice device);
}
