package dk.alnolin.devicesdk.services;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.input_output.IO;
import dk.alnolin.devicesdk.input_output.InputFormat;
import dk.alnolin.devicesdk.logging.LDSDKLogger;

/**
 * Reports millivolts from a float reading. Like CurrentSensor it registers no valid data formats,
 * so LegoService accepts value data of any length for this service.
 */
public class VoltageSensor extends LegoService {
    private static final String SERVICE_VOLTAGE_SENSOR_NAME = "Voltage Sensor";

    private VoltageSensor(ConnectInfo connectInfo, IO io) {
        super(connectInfo, io);
    }

    @Override
    public InputFormat getDefaultInputFormat() {
        return InputFormat.inputFormat(getConnectInfo().getConnectId(), getConnectInfo().getType(), 0, 30, InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_SI, false);
    }

    public static VoltageSensor createService(ConnectInfo connectInfo, IO io) {
        return new VoltageSensor(connectInfo, io);
    }

    /**
     * Gets the millivolts as a float. Only works in mode 0 with SI units, where the value is a
     * float; otherwise 0.
     */
    public float getValueAsMilliVolts() {
        if (inputFormat == null || inputFormat.getMode() != 0 || inputFormat.getUnit() != InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_SI) {
            LDSDKLogger.w("Can only retrieve milli volts from Voltage Sensor when sensor is in mode 0 and uses SI units");
            return 0;
        } else {
            return getValueAsFloat();
        }
    }

    @Override
    public void handleUpdatedValueData(byte[] newValue) throws LDSDKError {
        // The stored value must be updated first, so the millivolt callback reads the new data.
        super.handleUpdatedValueData(newValue);

        callbackHelper.performDidUpdateMilliVolts(this, getValueAsMilliVolts());
    }

    @Override
    public String getServiceName() {
        return SERVICE_VOLTAGE_SENSOR_NAME;
    }
}
