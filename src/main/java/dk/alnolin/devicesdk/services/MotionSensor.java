/*
 * Motion sensor service that reports either a distance or a count, depending on the mode in its
 * input format. The constructor registers six data formats, three units for each of the two modes,
 * so each value package is length-checked against the entry matching the current mode and unit.
 * getDistance and getCount decode the stored value only in their own mode and give 0 otherwise.
 * handleUpdatedValueData reads the distance before the base class stores the new package, then
 * fires the distance or count callback for the current mode.
 */
package dk.alnolin.devicesdk.services;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.input_output.DataFormat;
import dk.alnolin.devicesdk.input_output.IO;
import dk.alnolin.devicesdk.input_output.InputFormat;

public class MotionSensor extends LegoService {
    public static final int MAX_DISTANCE = 10;
    public static final int MIN_DISTANCE = 0;

    private static final String SERVICE_MOTION_SENSOR_NAME = "Motion Sensor";

    private MotionSensor(ConnectInfo connectInfo, IO io) {
        super(connectInfo, io);
        // Without these formats, verifyData would accept value packages of any length.
        addValidDataFormats();
    }

    public static MotionSensor createService(ConnectInfo connectInfo, IO io) {
        return new MotionSensor(connectInfo, io);
    }

    @Override
    public InputFormat getDefaultInputFormat() {
        // Until the device reports a format, getInputFormatMode uses this one, so the sensor
        // counts as being in Detect mode.
        return InputFormat.inputFormat(getConnectInfo().getConnectId(), getConnectInfo().getType(), MotionSensorMode.MOTION_SENSOR_MODE_DETECT.getValue(), 1, InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_SI, true);
    }

    private void addValidDataFormats() {
        // Each entry's total size is its two numbers multiplied: Detect expects 1 byte for raw and
        // percentage and 4 for SI, while Count expects 4 for raw, 1 for percentage and 4 for SI.
        addValidDataFormat(DataFormat.create("Detect", MotionSensorMode.MOTION_SENSOR_MODE_DETECT.getValue(), InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_RAW, 1, 1));
        addValidDataFormat(DataFormat.create("Detect", MotionSensorMode.MOTION_SENSOR_MODE_DETECT.getValue(), InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_PERCENTAGE, 1, 1));
        addValidDataFormat(DataFormat.create("Detect", MotionSensorMode.MOTION_SENSOR_MODE_DETECT.getValue(), InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_SI, 4, 1));

        addValidDataFormat(DataFormat.create("Count", MotionSensorMode.MOTION_SENSOR_MODE_COUNT.getValue(), InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_RAW, 4, 1));
        addValidDataFormat(DataFormat.create("Count", MotionSensorMode.MOTION_SENSOR_MODE_COUNT.getValue(), InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_PERCENTAGE, 1, 1));
        addValidDataFormat(DataFormat.create("Count", MotionSensorMode.MOTION_SENSOR_MODE_COUNT.getValue(), InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_SI, 4, 1));
    }

    public float getDistance() {
        // In any other mode, including UNKNOWN, the value is not a distance, so 0 is returned.
        if (getMotionSensorMode() != MotionSensorMode.MOTION_SENSOR_MODE_DETECT) {
            return 0;
        }

        // An SI package decodes as a float, and raw or percentage as an integer; null, from no
        // value, no matching format or a bad length, also gives 0.
        Number value = getNumberFromValueData();
        return value != null ? value.floatValue() : 0;
    }

    public int getCount() {
        if (getMotionSensorMode() != MotionSensorMode.MOTION_SENSOR_MODE_COUNT) {
            return 0;
        }

        Number value = getNumberFromValueData();
        // intValue truncates an SI count decoded as a float toward zero, e.g. 3.7 becomes 3.
        return value != null ? value.intValue() : 0;
    }

    public MotionSensorMode getMotionSensorMode() {
        // Mode values other than 0 and 1 map to UNKNOWN.
        return MotionSensorMode.fromInteger(getInputFormatMode());
    }

    public void setMotionSensorMode(MotionSensorMode mode) {
        // Only requests the change; getMotionSensorMode reflects it once the device reports the
        // new input format.
        updateCurrentInputFormatWithNewMode(mode.getValue());
    }

    @Override
    public void handleUpdatedValueData(byte[] newValue) throws LDSDKError {
        // Read before super replaces valueData, so this is the previous distance, or 0 when not in
        // Detect mode.
        float oldDistance = getDistance();
        super.handleUpdatedValueData(newValue);

        if (getMotionSensorMode() == MotionSensorMode.MOTION_SENSOR_MODE_DETECT) {
            callbackHelper.performDidUpdateMotionSensorDistanceCallback(this, oldDistance, getDistance());
        } else {
            // Every mode other than Detect, UNKNOWN included, lands here, and outside Count mode
            // getCount gives 0.
            callbackHelper.performDidUpdateMotionSensorCountCallback(this, getCount());
        }
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public String getServiceName() {
        return SERVICE_MOTION_SENSOR_NAME;
    }

    //region MotionSensorMode
    public enum MotionSensorMode {
        MOTION_SENSOR_MODE_DETECT(0),
        MOTION_SENSOR_MODE_COUNT(1),
        MOTION_SENSOR_MODE_UNKNOWN(2);

        private int value;

        MotionSensorMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static MotionSensorMode fromInteger(int value) {
            switch(value) {
                case 0:
                    return MotionSensorMode.MOTION_SENSOR_MODE_DETECT;
                case 1:
                    return MotionSensorMode.MOTION_SENSOR_MODE_COUNT;
                default:
                    return MotionSensorMode.MOTION_SENSOR_MODE_UNKNOWN;
            }
        }
    }
    //endregion
}
