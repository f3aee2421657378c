/*
 * Fans each device event out to the registered DeviceCallbackListener objects: every perform
 * method walks the shared listener set and calls the matching listener method with its arguments
 * unchanged. The helper keeps no state besides that set and does not remember past events, so a
 * listener registered late sees only later ones.
 */
package dk.alnolin.devicesdk.device;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.services.LegoService;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Holds the listeners of one device and calls each of them, in the order they registered, for
 * every event. A listener registered twice is held once.
 */
public class DeviceCallbackHelper {

    /**
     * CopyOnWriteArraySet iterates over a snapshot, so a listener may register or unregister
     * listeners, itself included, during a callback without a ConcurrentModificationException; the
     * change applies from the next event. Each add or remove copies the backing array.
     */
    private final Set<DeviceCallbackListener> listeners = new CopyOnWriteArraySet<>();

    public void registerCallbackListener(DeviceCallbackListener listener) {
        // Adding a listener already in the set does nothing and keeps its first position.
        listeners.add(listener);
    }

    public void unregisterCallbackListener(DeviceCallbackListener listener) {
        listeners.remove(listener);
    }

    public void performDidChangeNameCallback(LegoDevice device, String oldName, String newName) {
        for (DeviceCallbackListener listener : listeners) {
            // A RuntimeException thrown by a listener leaves this loop, so listeners after it miss
            // the event and the exception reaches the caller.
            listener.didChangeNameFrom(device, oldName, newName);
        }
    }

    public void performDidChangeButtonStateCallback(LegoDevice device, boolean pressed) {
        for (DeviceCallbackListener listener : listeners) {
            listener.didChangeButtonState(device, pressed);
        }
    }

    public void performDidUpdateBatteryLevelCallback(LegoDevice device, int batteryLevel) {
        for (DeviceCallbackListener listener : listeners) {
            listener.didUpdateBatteryLevel(device, batteryLevel);
        }
    }

    public void performDidUpdateLowVoltageStateCallback(LegoDevice device, boolean lowVoltage) {
        for (DeviceCallbackListener listener : listeners) {
            listener.didUpdateLowVoltageState(device, lowVoltage);
        }
    }

    public void performDidUpdateDeviceInfoCallback(LegoDevice device, DeviceInfo deviceInfo, LDSDKError error) {
        for (DeviceCallbackListener listener : listeners) {
            listener.didUpdateDeviceInfo(device, deviceInfo, error);
        }
    }

    public void performDidAddServiceCallback(LegoDevice device, LegoService service) {
        for (DeviceCallbackListener listener : listeners) {
            listener.didAddService(device, service);
        }
    }

    public void performDidRemoveServiceCallback(LegoDevice device, LegoService service) {
        for (DeviceCallbackListener listener : listeners) {
            listener.didRemoveService(device, service);
        }
    }

    public void performDidFailToAddServiceWithErrorCallback(LegoDevice device, LDSDKError error) {
        for (DeviceCallbackListener listener : listeners) {
            listener.didFailToAddServiceWithError(device, error);
        }
    }
}
