/*
 * Passes each manager event to every registered listener in turn. The CopyOnWriteArraySet hands
 * each loop a snapshot, so a listener may register or unregister during a callback without a
 * ConcurrentModificationException. That change takes effect from the next event. An exception
 * thrown by a listener leaves the loop, so the listeners after it miss that event.
 */
package dk.alnolin.devicesdk.bluetooth;

import dk.alnolin.devicesdk.LDSDKError;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Holds the listeners of a <code>LegoBluetoothDeviceManager</code> and calls each of them, in the
 * order they registered, for every event. A listener registered twice is held once.
 */
public class BluetoothDeviceManagerCallbackHelper {

    /**
     * Keeps insertion order and rejects duplicates by equals.
     */
    private final Set<LegoBluetoothDeviceManagerCallbackListener> listeners = new CopyOnWriteArraySet<>();

    public void registerCallbackListener(LegoBluetoothDeviceManagerCallbackListener listener) {
        // Has no effect if the listener is already held.
        listeners.add(listener);
    }

    public void unregisterCallbackListener(LegoBluetoothDeviceManagerCallbackListener listener) {
        // Has no effect if the listener is not held.
        listeners.remove(listener);
    }

    public void performDeviceDidAppearCallback(LegoBluetoothDevice device) {
        for (LegoBluetoothDeviceManagerCallbackListener listener : listeners) {
            listener.onDeviceDidAppear(device);
        }
    }

    public void performDeviceDidDisappearCallback(LegoBluetoothDevice device) {
        for (LegoBluetoothDeviceManagerCallbackListener listener : listeners) {
            listener.onDeviceDidDisappear(device);
        }
    }

    public void performWillStartConnectingToDeviceCallback(LegoBluetoothDevice device) {
        for (LegoBluetoothDeviceManagerCallbackListener listener : listeners) {
            listener.onWillStartConnectingToDevice(device);
        }
    }

    public void performDidFailToConnectToDeviceCallback(LegoBluetoothDevice device, boolean autoReconnect, LDSDKError error) {
        for (LegoBluetoothDeviceManagerCallbackListener listener : listeners) {
            // autoReconnect and error are passed to every listener unchanged, and error may be
            // null.
            listener.onDidFailToConnectToDevice(device, autoReconnect, error);
        }
    }

    public void performDidDisconnectFromDeviceCallback(LegoBluetoothDevice device, boolean autoReconnect, LDSDKError error) {
        for (LegoBluetoothDeviceManagerCallbackListener listener : listeners) {
            listener.onDidDisconnectFromDevice(device, autoReconnect, error);
        }
    }

    public void performDidStartInterrogatingDeviceCallback(LegoBluetoothDevice device) {
        for (LegoBluetoothDeviceManagerCallbackListener listener : listeners) {
            listener.onDidStartInterrogatingDevice(device);
        }
    }

    public void performDidFinishInterrogatingDeviceCallback(LegoBluetoothDevice device) {
        for (LegoBluetoothDeviceManagerCallbackListener listener : listeners) {
            listener.onDidFinishInterrogatingDevice(device);
        }
    }
}
