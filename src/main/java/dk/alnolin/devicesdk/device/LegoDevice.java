package dk.alnolin.devicesdk.device;

import dk.alnolin.devicesdk.services.LegoService;

import java.util.List;

/**
 * Public view of one device found by the SDK. The nested category and function enums carry integer
 * codes, and their fromInteger methods never return null.
 */
public interface LegoDevice {

    /**
     * These states carry no integer code. LegoDeviceManager.devicesInState() filters devices by
     * them.
     */
    enum DeviceState {
        /**
         * The device is not connected but is sending adverts
         */
        DEVICE_CONNECTION_STATE_DISCONNECTED_ADVERTISING,

        /**
         * The device is not connected and is not sending adverts
         */
        DEVICE_CONNECTION_STATE_DISCONNECTED_NOT_ADVERTISING,

        /**
         * The device is in the process of connecting but the connection has not been established yet
         */
        DEVICE_CONNECTION_STATE_CONNECTING,

        /**
         * The device has connected and now the SDK is discovering which services the device supports
         */
        DEVICE_CONNECTION_STATE_INTERROGATING,

        /**
         * Interrogation is finished and the connection is ready for use
         */
        DEVICE_CONNECTION_STATE_INTERROGATION_FINISHED,
    }

    /**
     * Codes run from 0 to 5 and equal each constant's declaration position. When a category is
     * added, getValue() and fromInteger() must be kept in step.
     */
    enum DeviceCategory {
        /**
         * A WeDo device
         */
        DEVICE_CATEGORY_WEDO(0),

        /**
         * A DUPLO device
         */
        DEVICE_CATEGORY_DUPLO(1),

        /**
         * A system device
         */
        DEVICE_CATEGORY_SYSTEM(2),

        /**
         * A Technic device
         */
        DEVICE_CATEGORY_TECHNIC(3),

        /**
         * A Mindstorms device
         */
        DEVICE_CATEGORY_MINDSTORMS(4),

        /**
         * The device type is unknown
         */
        DEVICE_CATEGORY_UNKNOWN(5);

        /**
         * Fixed per constant at declaration and never changed afterwards.
         */
        private int value;

        DeviceCategory(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Any code other than 0 to 4, such as 5 or -1, yields DEVICE_CATEGORY_UNKNOWN. A round
         * trip through getValue() therefore returns the same constant for every category.
         */
        public static DeviceCategory fromInteger(int value) {
            switch (value) {
                case 0: return DEVICE_CATEGORY_WEDO;
                case 1: return DEVICE_CATEGORY_DUPLO;
                case 2: return DEVICE_CATEGORY_SYSTEM;
                case 3: return DEVICE_CATEGORY_TECHNIC;
                case 4: return DEVICE_CATEGORY_MINDSTORMS;
            }

            return DEVICE_CATEGORY_UNKNOWN;
        }
    }

    /**
     * Codes run from 0 to 4. getSupportedFunctions() returns a single constant, so a device
     * reports one function through it rather than a set of flags.
     */
    enum DeviceFunction {
        /**
         * The device can act as a central via Bluetooth
         */
        DEVICE_FUNCTION_CENTRAL_MODE(0),

        /**
         * The device can act as a peripheral via Bluetooth
         */
        DEVICE_FUNCTION_PERIPHERAL_MODE(1),

        /**
         * The device has IO ports
         */
        DEVICE_FUNCTION_IO_PORTS(2),

        /**
         * The device can act as a remote controller e.g. LEDs, Button etc
         */
        DEVICE_FUNCTION_ACTS_AS_REMOTE_CONTROLLER(3),

        /**
         * The device does not support any of the functionality above
         */
        DEVICE_FUNCTION_UNKNOWN(4);

        private int value;

        DeviceFunction(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Any code other than 0 to 3, such as 4 or 9, yields DEVICE_FUNCTION_UNKNOWN.
         */
        public static DeviceFunction fromInteger(int value) {
            switch (value) {
                case 0: return DEVICE_FUNCTION_CENTRAL_MODE;
                case 1: return DEVICE_FUNCTION_PERIPHERAL_MODE;
                case 2: return DEVICE_FUNCTION_IO_PORTS;
                case 3: return DEVICE_FUNCTION_ACTS_AS_REMOTE_CONTROLLER;
            }

            return DEVICE_FUNCTION_UNKNOWN;
        }
    }

    /**
     * A unique identifier that can be used to identify the device
     * @return A unique identifier that can be used to identify the device
     */
    String getDeviceId();

    /**
     * Some device have an internal name that can be read.
     * This name is held in cache and therefore returns the last name that has been read.
     * @return A name of the device.
     */
    String getName();

    /**
     * Updates the last cached name of the device to something else in order to identify the device with this name.
     * @param name The new name of the device
     */
    void setName(String name);

    /**
     * Returns an enum describing the category of the device
     * @return an enum describing the category of the device
     */
    DeviceCategory getCategory();

    /**
     * Some devices have specific functions/capabilities.
     * @return Returns an enum describing what functionality that the device supports
     */
    DeviceFunction getSupportedFunctions();

    /**
     * Returns an object with information about the device firmware revision string etc.
     * @return an object with information about the device firmware revision string etc
     */
    DeviceInfo getDeviceInfo();

    /**
     * Returns a list of the services on the device that the SDK is interested in.
     * @return A list of the services that the SDK is interested in
     */
    List<LegoService> getServices();

    /**
     * Returns a list of internal services on the device.
     * @return A list of internal services on the device
     */
    List<LegoService> getInternalServices();

    /**
     * Returns a list of external services on the device.
     * @return A list of external services on the device
     */
    List<LegoService> getExternalServices();

    /**
     * Returns the current connection state of the device
     * @return the current connection state of the device
     */
    LegoDevice.DeviceState getConnectState();

    /**
     * Adds a callback listener for the device
     * @param listener The callback listener to be added
     */
    void registerCallbackListener(DeviceCallbackListener listener);

    /**
     * Removes a callback listener for the device
     * @param listener The callback listener to be removed
     */
    void unregisterCallbackListener(DeviceCallbackListener listener);

    /**
     * Returns the battery level of the device. A null value indicates that the battery level is not known.
     * @return the battery level
     */
    Integer getBatteryLevel();

    /**
     * Returns true if the button of the device is currently being pressed
     * @return true if the button is pressed
     */
    boolean isButtonPressed();

    /**
     * Returns true if a low voltage state has been detected.
     * @return true if a low voltage state is active
     */
    boolean isLowVoltage();

    /**
     * Returns the network id for hub.
     * @return the network id for hub.
     */
    int getLastConnectedNetworkId();
}
