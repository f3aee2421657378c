/*
 * Describes how one IO reports values and converts that description from the device's notification
 * bytes. inputFormatFromData decodes the 11-byte layout field by field, inputFormat builds a
 * format to write, and inputFormatBySettingMode derives a copy with a different mode. Every field
 * is final, so a change always yields a new object. equals and hashCode use all eight fields, so a
 * format built with inputFormat equals a parsed one only if the parsed revision and number of
 * bytes are also 0.
 */
package dk.alnolin.devicesdk.input_output;

import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.logging.LDSDKLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * How the device reports one IO: its mode, the unit of its values, how often it sends them and
 * how many bytes a value has. Two formats with the same fields are equal.
 */
public class InputFormat {
    /**
     * A value format notification is 11 bytes: revision, connect id, type, mode, delta interval
     * (4 bytes little-endian), unit, notifications enabled (0 or 1), number of bytes.
     */
    public static final int SIZE_OF_INPUT_FORMAT_DATA = 11;

    private final int revision;
    private final int connectId;
    private final ConnectInfo.IOType type;
    private final int mode;
    private final int deltaInterval;
    private final InputFormatUnit unit;
    private final boolean notificationsEnabled;
    private final int numberOfBytes;

    private InputFormat(int revision, int connectId, ConnectInfo.IOType type, int mode, int deltaInterval,
                        InputFormatUnit unit, boolean notificationsEnabled, int numberOfBytes) {
        this.revision = revision;
        this.connectId = connectId;
        this.type = type;
        this.mode = mode;
        this.deltaInterval = deltaInterval;
        this.unit = unit;
        this.notificationsEnabled = notificationsEnabled;
        this.numberOfBytes = numberOfBytes;
    }

    /**
     * A format to write to the device. Revision and number of bytes are 0: only the device sets
     * them.
     */
    public static InputFormat inputFormat(int connectId, ConnectInfo.IOType type, int mode, int deltaInterval,
                                          InputFormatUnit unit, boolean notificationsEnabled) {
        return new InputFormat(0, connectId, type, mode, deltaInterval, unit, notificationsEnabled, 0);
    }

    /**
     * Reads a value format notification (layout above). Data of another length gives null.
     */
    public static InputFormat inputFormatFromData(byte[] data) {
        if (data == null || data.length != SIZE_OF_INPUT_FORMAT_DATA) {
            // For null data the message reports length 0. Shorter and longer arrays are both
            // rejected; for example, 10 bytes log "must be 11 bytes, but was 10" and give null.
            // Without this check a short array would underflow the buffer reads below.
            LDSDKLogger.e(String.format("Input format data must be %d bytes, but was %d", SIZE_OF_INPUT_FORMAT_DATA, data == null ? 0 : data.length));
            return null;
        }

        // Little-endian order only affects the 4-byte delta interval; the single-byte reads give
        // the same result in either order.
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // Masking with 0xFF turns the signed Java byte into 0..255, so a byte 0xFF reads as 255
        // rather than -1.
        int revision = buffer.get() & 0xFF;
        int connectId = buffer.get() & 0xFF;
        ConnectInfo.IOType type = ConnectInfo.IOType.fromInteger(buffer.get() & 0xFF);
        int mode = buffer.get() & 0xFF;
        // Reads bytes 4 to 7 as a signed int; for example, 1E 00 00 00 gives 30. A value with the
        // top bit set comes out negative.
        int deltaInterval = buffer.getInt();
        InputFormatUnit unit = InputFormatUnit.fromInteger(buffer.get() & 0xFF);
        // Only the exact byte 0x01 means enabled; 0x00, 0x02 and 0xFF all give false.
        boolean notificationsEnabled = buffer.get() == 0x01;
        // The last byte reads as 0..255, the byte size of one value as the device reports it.
        int numberOfBytes = buffer.get() & 0xFF;
        return new InputFormat(revision, connectId, type, mode, deltaInterval, unit, notificationsEnabled, numberOfBytes);
    }

    /**
     * A copy with another mode, every other field kept.
     */
    public InputFormat inputFormatBySettingMode(int mode) {
        // Unlike inputFormat, this keeps the revision and number of bytes that came from the
        // device.
        return new InputFormat(revision, connectId, type, mode, deltaInterval, unit, notificationsEnabled, numberOfBytes);
    }

    public int getRevision() {
        return revision;
    }

    public int getConnectId() {
        return connectId;
    }

    public ConnectInfo.IOType getType() {
        return type;
    }

    public int getMode() {
        return mode;
    }

    public int getDeltaInterval() {
        return deltaInterval;
    }

    public InputFormatUnit getUnit() {
        return unit;
    }

    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    public int getNumberOfBytes() {
        return numberOfBytes;
    }

    @Override
    public String toString() {
        return "InputFormat{" +
                "revision=" + revision +
                ", connectId=" + connectId +
                ", type=" + type +
                ", mode=" + mode +
                ", deltaInterval=" + deltaInterval +
                ", unit=" + unit +
                ", notificationsEnabled=" + notificationsEnabled +
                ", numberOfBytes=" + numberOfBytes +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        InputFormat that = (InputFormat) o;

        if (revision != that.revision) return false;
        if (connectId != that.connectId) return false;
        if (mode != that.mode) return false;
        if (deltaInterval != that.deltaInterval) return false;
        if (notificationsEnabled != that.notificationsEnabled) return false;
        if (numberOfBytes != that.numberOfBytes) return false;
        // Type and unit are enum constants, so comparing by identity matches equals.
        if (type != that.type) return false;
        return unit == that.unit;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal formats hash alike. A null type or
        // unit contributes 0; a parsed unit is never null because fromInteger falls back to
        // UNKNOWN.
        int result = revision;
        result = 31 * result + connectId;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + mode;
        result = 31 * result + deltaInterval;
        result = 31 * result + (unit != null ? unit.hashCode() : 0);
        result = 31 * result + (notificationsEnabled ? 1 : 0);
        result = 31 * result + numberOfBytes;
        return result;
    }

    //region InputFormatUnit
    public enum InputFormatUnit {
        INPUT_FORMAT_UNIT_RAW(0),
        INPUT_FORMAT_UNIT_PERCENTAGE(1),
        INPUT_FORMAT_UNIT_SI(2),
        INPUT_FORMAT_UNIT_UNKNOWN(3);

        /**
         * The numeric code for this unit; for UNKNOWN, getValue returns 3.
         */
        private int value;

        InputFormatUnit(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Any code other than 0, 1 or 2 maps to UNKNOWN.
         */
        public static InputFormatUnit fromInteger(int value) {
            switch (value) {
                case 0:
                    return INPUT_FORMAT_UNIT_RAW;
                case 1:
                    return INPUT_FORMAT_UNIT_PERCENTAGE;
                case 2:
                    return INPUT_FORMAT_UNIT_SI;
                default:
                    return INPUT_FORMAT_UNIT_UNKNOWN;
            }
        }
    }
    //endregion
}
