package dk.alnolin.devicesdk.services;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.input_output.IO;
import dk.alnolin.devicesdk.input_output.InputFormat;
import dk.alnolin.devicesdk.logging.LDSDKLogger;

/**
 * Reports milliamps from a float reading. It registers no valid data formats, so LegoService
 * accepts value data of any length for this service.
 */
public class CurrentSensor extends LegoService {
    private static final String SERVICE_CURRENT_SENSOR_NAME = "Current Sensor";

    private CurrentSensor(ConnectInfo connectInfo, IO io) {
        super(connectInfo, io);
    }

    @Override
    public InputFormat getDefaultInputFormat() {
        return InputFormat.inputFormat(getConnectInfo().getConnectId(), getConnectInfo().getType(), 0, 30, InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_SI, false);
    }

    /**
     * CurrentSensor factory method that makes a generic current sensor master service.
     *
     * @param connectInfo ConnectInfo of the sensor
     * @param io IO object used for talking to the device
     * @return a CurrentSensor master service to be used for talking to the current sensor
     */
    public static CurrentSensor createService(ConnectInfo connectInfo, IO io) {
        return new CurrentSensor(connectInfo, io);
    }

    /**
     * Gets the milli amps as a float. Only works if the Current Sensor is in Mode 0 and reports SI
     * values thus being a float.
     *
     * @return The milli amps as a decimal number
     */
    public float getValueAsMilliAmps() {
        // Checks the format reported by the device, not the default one. Until mode 0 with SI
        // units has been received, this returns 0, which looks the same as a real zero reading.
        if (inputFormat == null || inputFormat.getMode() != 0 || inputFormat.getUnit() != InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_SI) {
            LDSDKLogger.w("Can only retrieve milli amps from Current Sensor when sensor is in mode 0 and uses SI units");
            return 0;
        } else {
            return getValueAsFloat();
        }
    }

    @Override
    public void handleUpdatedValueData(byte[] newValue) throws LDSDKError {
        // The stored value must be updated first, so the milliamp callback reads the new data.
        super.handleUpdatedValueData(newValue);

        callbackHelper.performDidUpdateMilliAmps(this, getValueAsMilliAmps());
    }

    @Override
    public String getServiceName() {
        return SERVICE_CURRENT_SENSOR_NAME;
    }
}
