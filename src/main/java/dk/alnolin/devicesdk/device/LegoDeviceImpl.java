/*
 * Holds the state that every concrete device shares and answers the LegoDevice getters straight
 * from it; subclasses write the protected fields as data from the device arrives. The service list
 * is the one source for getServices, getInternalServices and getExternalServices, and listener
 * registration is passed to this device's own DeviceCallbackHelper.
 */
package dk.alnolin.devicesdk.device;

import dk.alnolin.devicesdk.services.LegoService;

import java.util.ArrayList;
import java.util.List;

/**
 * The state every device keeps, whatever it is reached through, and the getters of
 * <code>LegoDevice</code> that read it. Subclasses fill the state in.
 */
public abstract class LegoDeviceImpl implements LegoDevice {

    protected String name;
    protected List<LegoService> services = new ArrayList<>();
    /**
     * Null while the level is not known.
     */
    protected Integer batteryLevel;
    /**
     * A new device starts disconnected and not advertising, with unknown category and functions,
     * until a subclass updates these fields.
     */
    protected DeviceState connectState = DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_NOT_ADVERTISING;
    protected DeviceCategory category = DeviceCategory.DEVICE_CATEGORY_UNKNOWN;
    protected DeviceFunction supportedFunctions = DeviceFunction.DEVICE_FUNCTION_UNKNOWN;
    protected int lastConnectedNetworkId;
    protected boolean buttonPressed;
    protected boolean lowVoltage;
    protected DeviceInfo deviceInfo = new DeviceInfo();
    /**
     * Each device has its own helper, so registering on one device does not register on any other.
     */
    protected DeviceCallbackHelper callbackHelper = new DeviceCallbackHelper();

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    @Override
    public List<LegoService> getServices() {
        // Returns the field itself, not a copy, so a change a caller makes to this list changes
        // the device's services.
        return services;
    }

    /**
     * The services built into the device (see <code>LegoService.isInternalService</code>).
     */
    @Override
    public List<LegoService> getInternalServices() {
        // Builds a new list on each call in the order of services; with getExternalServices it
        // puts every service into exactly one of the two lists.
        List<LegoService> internalServices = new ArrayList<>();
        for (LegoService service : services) {
            if (service.isInternalService()) {
                internalServices.add(service);
            }
        }
        return internalServices;
    }

    /**
     * The services attached to the device's ports.
     */
    @Override
    public List<LegoService> getExternalServices() {
        List<LegoService> externalServices = new ArrayList<>();
        for (LegoService service : services) {
            if (!service.isInternalService()) {
                externalServices.add(service);
            }
        }
        return externalServices;
    }

    @Override
    public DeviceState getConnectState() {
        return connectState;
    }

    @Override
    public void registerCallbackListener(DeviceCallbackListener listener) {
        callbackHelper.registerCallbackListener(listener);
    }

    @Override
    public void unregisterCallbackListener(DeviceCallbackListener listener) {
        callbackHelper.unregisterCallbackListener(listener);
    }

    @Override
    public Integer getBatteryLevel() {
        return batteryLevel;
    }

    @Override
    public boolean isButtonPressed() {
        return buttonPressed;
    }
}
