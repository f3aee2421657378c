/*
 * Fans each connection and scanning event out to the registered DeviceManagerCallbackListener
 * objects: each perform method loops over the listener set and passes its arguments on unchanged,
 * keeping no record of events. It mirrors DeviceCallbackHelper, with the listener set as its only
 * state.
 */
package dk.alnolin.devicesdk.device;

import dk.alnolin.devicesdk.LDSDKError;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Holds the listeners of the <code>LegoDeviceManager</code> and calls each of them, in the order
 * they registered, for every event. A listener registered twice is held once.
 */
public class DeviceManagerCallbackHelper {

    /**
     * Iteration reads a snapshot of the set, so listeners can be added or removed from inside a
     * callback, even by the listener being called, and the change only shows in the next event.
     */
    private final Set<DeviceManagerCallbackListener> listeners = new CopyOnWriteArraySet<>();

    public void registerCallbackListener(DeviceManagerCallbackListener listener) {
        listeners.add(listener);
    }

    public void unregisterCallbackListener(DeviceManagerCallbackListener listener) {
        // Removing a listener that was never registered leaves the set unchanged.
        listeners.remove(listener);
    }

    public void performDeviceAppearedCallback(LegoDevice device) {
        for (DeviceManagerCallbackListener listener : listeners) {
            listener.deviceDidAppear(device);
        }
    }

    public void performDeviceDisappearedCallback(LegoDevice device) {
        for (DeviceManagerCallbackListener listener : listeners) {
            listener.deviceDidDisappear(device);
        }
    }

    public void performWillStartConnectingToDeviceCallback(LegoDevice device) {
        for (DeviceManagerCallbackListener listener : listeners) {
            listener.deviceWillStartConnecting(device);
        }
    }

    public void performDidFailToConnectToDevice(LegoDevice device, boolean autoReconnect, LDSDKError error) {
        // autoReconnect and error reach every listener as given; a listener that throws stops the
        // loop, so those after it are not told.
        for (DeviceManagerCallbackListener listener : listeners) {
            listener.deviceDidFailToConnect(device, autoReconnect, error);
        }
    }

    public void performDidDisconnectFromDevice(LegoDevice device, boolean autoReconnect, LDSDKError error) {
        for (DeviceManagerCallbackListener listener : listeners) {
            listener.deviceDidDisconnect(device, autoReconnect, error);
        }
    }

    public void performDidStartInterrogatingDevice(LegoDevice device) {
        for (DeviceManagerCallbackListener listener : listeners) {
            listener.deviceDidStartInterrogating(device);
        }
    }

    public void performDidFinishInterrogatingDevice(LegoDevice device) {
        for (DeviceManagerCallbackListener listener : listeners) {
            listener.deviceDidFinishInterrogating(device);
        }
    }
}
