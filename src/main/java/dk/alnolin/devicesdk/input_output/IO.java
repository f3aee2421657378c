package dk.alnolin.devicesdk.input_output;

/**
 * The input/output channel of a device: services write their commands through it and receive
 * their input formats and values from it.
 */
public interface IO {

    /**
     * A listener gets the input formats and values whose connect id matches the one in the
     * ConnectInfo it returns from didRequestConnectInfo.
     */
    void registerCallbackListener(IOCallbackListener callbackListener);

    void writeInputFormat(InputFormat inputFormat, int connectId);

    void readValueForConnectId(byte connectId);

    void resetStateForConnectId(byte connectId);

    void writeData(byte[] data, byte connectId);

    /**
     * Sends the power as it is, from -100 to 100, or one of the brake (127) and drift (0) values.
     */
    void writeMotorPower(int power, int connectId);

    /**
     * The motor needs at least offset percent to turn, so a non-zero power p is sent as
     * sign(p) * (offset + |p| * (100 - offset) / 100). For example, 50 with offset 35 sends 67.
     */
    void writeMotorPower(int power, int offset, int connectId);

    void writePiezoToneFrequency(int frequency, int milliseconds, int connectId);

    void writePiezoToneStop(int connectId);

    void writeColor(int red, int green, int blue, int connectId);

    void writeColorIndex(int colorIndex, int connectId);
}
