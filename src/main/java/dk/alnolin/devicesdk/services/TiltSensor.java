package dk.alnolin.devicesdk.services;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.input_output.DataFormat;
import dk.alnolin.devicesdk.input_output.IO;
import dk.alnolin.devicesdk.input_output.InputFormat;

import java.util.List;

/**
 * The tilt sensor reports, depending on its mode, an angle (x, y), a tilt direction or crash
 * counts (x, y, z).
 */
public class TiltSensor extends LegoService {
    private static final String SERVICE_TILT_SENSOR_NAME = "Tilt Sensor";

    private TiltSensor(ConnectInfo connectInfo, IO io) {
        super(connectInfo, io);
        // Runs after super, so the formats are in place before any value data is checked.
        addValidDataFormats();
    }

    public static TiltSensor createService(ConnectInfo connectInfo, IO io) {
        return new TiltSensor(connectInfo, io);
    }

    @Override
    public InputFormat getDefaultInputFormat() {
        return InputFormat.inputFormat(getConnectInfo().getConnectId(), getConnectInfo().getType(), TiltSensorMode.TILT_SENSOR_MODE_ANGLE.getValue(), 1, InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_SI, true);
    }

    private void addValidDataFormats() {
        // Angle mode: two sets, x and y; 1 byte each in raw and percentage, 4-byte floats in SI.
        addValidDataFormat(DataFormat.create("Angle", TiltSensorMode.TILT_SENSOR_MODE_ANGLE.getValue(), InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_RAW, 1, 2));
        addValidDataFormat(DataFormat.create("Angle", TiltSensorMode.TILT_SENSOR_MODE_ANGLE.getValue(), InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_PERCENTAGE, 1, 2));
        addValidDataFormat(DataFormat.create("Angle", TiltSensorMode.TILT_SENSOR_MODE_ANGLE.getValue(), InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_SI, 4, 2));

        // Tilt mode: one set, the direction.
        addValidDataFormat(DataFormat.create("Tilt", TiltSensorMode.TILT_SENSOR_MODE_TILT.getValue(), InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_RAW, 1, 1));
        addValidDataFormat(DataFormat.create("Tilt", TiltSensorMode.TILT_SENSOR_MODE_TILT.getValue(), InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_PERCENTAGE, 1, 1));
        addValidDataFormat(DataFormat.create("Tilt", TiltSensorMode.TILT_SENSOR_MODE_TILT.getValue(), InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_SI, 4, 1));

        // Crash mode: three sets, x, y and z.
        addValidDataFormat(DataFormat.create("Crash", TiltSensorMode.TILT_SENSOR_MODE_CRASH.getValue(), InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_RAW, 1, 3));
        addValidDataFormat(DataFormat.create("Crash", TiltSensorMode.TILT_SENSOR_MODE_CRASH.getValue(), InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_PERCENTAGE, 1, 3));
        addValidDataFormat(DataFormat.create("Crash", TiltSensorMode.TILT_SENSOR_MODE_CRASH.getValue(), InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_SI, 4, 3));
    }

    /**
     * Outside angle mode, or without a valid value, the angle is (0, 0).
     */
    public TiltSensorAngle getAngle() {
        if (getTiltSensorMode() != TiltSensorMode.TILT_SENSOR_MODE_ANGLE) {
            return new TiltSensorAngle(0, 0);
        }

        List<Number> values = getNumbersFromValueDataSet();
        if (values == null || values.size() != 2) {
            return new TiltSensorAngle(0, 0);
        }
        return new TiltSensorAngle(values.get(0).floatValue(), values.get(1).floatValue());
    }

    /**
     * Outside tilt mode, or without a valid value, the direction is unknown.
     */
    public TiltSensorDirection getDirection() {
        if (getTiltSensorMode() != TiltSensorMode.TILT_SENSOR_MODE_TILT) {
            return TiltSensorDirection.TILT_SENSOR_DIRECTION_UNKNOWN;
        }

        Number value = getNumberFromValueData();
        return value != null ? TiltSensorDirection.fromInteger(value.intValue()) : TiltSensorDirection.TILT_SENSOR_DIRECTION_UNKNOWN;
    }

    /**
     * Outside crash mode, or without a valid value, the crash counts are (0, 0, 0).
     */
    public TiltSensorCrash getCrash() {
        if (getTiltSensorMode() != TiltSensorMode.TILT_SENSOR_MODE_CRASH) {
            return new TiltSensorCrash(0, 0, 0);
        }

        List<Number> values = getNumbersFromValueDataSet();
        if (values == null || values.size() != 3) {
            return new TiltSensorCrash(0, 0, 0);
        }
        return new TiltSensorCrash(values.get(0).intValue(), values.get(1).intValue(), values.get(2).intValue());
    }

    public TiltSensorMode getTiltSensorMode() {
        return TiltSensorMode.fromInteger(getInputFormatMode());
    }

    @Override
    public void handleUpdatedValueData(byte[] newValue) throws LDSDKError {
        // Read before super replaces valueData, so the old readings come from the old value.
        TiltSensorAngle oldAngle = getAngle();
        TiltSensorDirection oldDirection = getDirection();
        TiltSensorCrash oldCrash = getCrash();
        super.handleUpdatedValueData(newValue);

        switch (getTiltSensorMode()) {
            case TILT_SENSOR_MODE_ANGLE:
                callbackHelper.performDidUpdateTiltSensorAngleCallback(this, oldAngle, getAngle());
                break;
            case TILT_SENSOR_MODE_TILT:
                callbackHelper.performDidUpdateTiltSensorDirectionCallback(this, oldDirection, getDirection());
                break;
            case TILT_SENSOR_MODE_CRASH:
                callbackHelper.performDidUpdateTiltSensorCrashCallback(this, oldCrash, getCrash());
                break;
            default:
                break;
        }
    }

    @Override
    public String getServiceName() {
        return SERVICE_TILT_SENSOR_NAME;
    }

    //region TiltSensorAngle
    /**
     * The angle in degrees around the x and y axes.
     */
    public static class TiltSensorAngle {
        public final float x;
        public final float y;

        public TiltSensorAngle(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }
    //endregion

    //region TiltSensorCrash
    /**
     * The crash counts along the x, y and z axes.
     */
    public static class TiltSensorCrash {
        public final int x;
        public final int y;
        public final int z;

        public TiltSensorCrash(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }
    //endregion

    //region TiltSensorMode
    public enum TiltSensorMode {
        TILT_SENSOR_MODE_ANGLE(0),
        TILT_SENSOR_MODE_TILT(1),
        TILT_SENSOR_MODE_CRASH(2),
        TILT_SENSOR_MODE_UNKNOWN(3);

        private int value;

        TiltSensorMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Any value other than 0, 1 or 2 maps to UNKNOWN.
         */
        public static TiltSensorMode fromInteger(int value) {
            switch (value) {
                case 0:
                    return TILT_SENSOR_MODE_ANGLE;
                case 1:
                    return TILT_SENSOR_MODE_TILT;
                case 2:
                    return TILT_SENSOR_MODE_CRASH;
                default:
                    return TILT_SENSOR_MODE_UNKNOWN;
            }
        }
    }
    //endregion

    //region TiltSensorDirection
    /**
     * The direction codes the sensor reports in tilt mode.
     */
    public enum TiltSensorDirection {
        TILT_SENSOR_DIRECTION_NEUTRAL(0),
        TILT_SENSOR_DIRECTION_BACKWARD(3),
        TILT_SENSOR_DIRECTION_RIGHT(5),
        TILT_SENSOR_DIRECTION_LEFT(7),
        TILT_SENSOR_DIRECTION_FORWARD(9),
        TILT_SENSOR_DIRECTION_UNKNOWN(10);

        private int value;

        TiltSensorDirection(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Any code other than 0, 3, 5, 7 or 9 maps to UNKNOWN.
         */
        public static TiltSensorDirection fromInteger(int value) {
            switch (value) {
                case 0:
                    return TILT_SENSOR_DIRECTION_NEUTRAL;
                case 3:
                    return TILT_SENSOR_DIRECTION_BACKWARD;
                case 5:
                    return TILT_SENSOR_DIRECTION_RIGHT;
                case 7:
                    return TILT_SENSOR_DIRECTION_LEFT;
                case 9:
                    return TILT_SENSOR_DIRECTION_FORWARD;
                default:
                    return TILT_SENSOR_DIRECTION_UNKNOWN;
            }
        }
    }
    //endregion
}
