package dk.alnolin.devicesdk.device;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.services.LegoService;

/**
 * Receives the events of one device: name, button, battery, low voltage, device info, and the
 * services that come and go as IO is attached and detached.
 */
public interface DeviceCallbackListener {

    void didChangeNameFrom(LegoDevice device, String oldName, String newName);

    void didChangeButtonState(LegoDevice device, boolean pressed);

    void didUpdateBatteryLevel(LegoDevice device, int batteryLevel);

    void didUpdateLowVoltageState(LegoDevice device, boolean lowVoltage);

    /**
     * @param error set when the device info shows a device the SDK does not support, else null
     */
    void didUpdateDeviceInfo(LegoDevice device, DeviceInfo deviceInfo, LDSDKError error);

    void didAddService(LegoDevice device, LegoService service);

    void didRemoveService(LegoDevice device, LegoService service);

    void didFailToAddServiceWithError(LegoDevice device, LDSDKError error);
}
