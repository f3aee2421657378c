package dk.alnolin.devicesdk.services;

import dk.alnolin.devicesdk.input_output.InputFormat;

/**
 * Receives the changes of a service: its value and input format, and the readings of each kind
 * of service.
 */
public interface ServiceCallbackListener {

    /**
     * @param oldValue null for the first value
     */
    void didUpdateValueData(LegoService service, byte[] oldValue, byte[] newValue);

    /**
     * @param oldFormat null for the first format the device reports
     */
    void didUpdateInputFormat(LegoService service, InputFormat oldFormat, InputFormat newFormat);

    void didUpdateMotionSensorDistance(MotionSensor motionSensor, float oldDistance, float newDistance);

    void didUpdateMotionSensorCount(MotionSensor motionSensor, int count);

    void didUpdateMilliAmps(CurrentSensor currentSensor, float milliAmps);

    void didUpdateMilliVolts(VoltageSensor voltageSensor, float milliVolts);

    void didUpdateTiltSensorAngle(TiltSensor tiltSensor, TiltSensor.TiltSensorAngle oldAngle, TiltSensor.TiltSensorAngle newAngle);

    void didUpdateTiltSensorDirection(TiltSensor tiltSensor, TiltSensor.TiltSensorDirection oldDirection, TiltSensor.TiltSensorDirection newDirection);

    void didUpdateTiltSensorCrash(TiltSensor tiltSensor, TiltSensor.TiltSensorCrash oldCrash, TiltSensor.TiltSensorCrash newCrash);

    /**
     * @param oldColor null until a colour has been set
     */
    void didUpdateRGBLightColor(RGBLight rgbLight, Integer oldColor, Integer newColor);

    void didUpdateRGBLightColorIndex(RGBLight rgbLight, int oldColorIndex, int newColorIndex);
}
