/*
 * Holds the identity of one attached IO (connect id, hub index and raw type code) plus optional
 * hardware and firmware revisions, and maps the raw code to the nested IOType enum. The main
 * constructor stores the fields and builds validTypes. The IOType constructor converts the enum to
 * its code and leaves both revisions null. getType maps the code directly, while getTypeEnum and
 * getTypeString first check it against validTypes and fall back to IO_TYPE_GENERIC. equals and
 * hashCode cover all five fields, so two infos with the same ids but different revisions are
 * unequal.
 */
package dk.alnolin.devicesdk.device;

import java.util.ArrayList;
import java.util.List;

public class ConnectInfo {
    private int connectId;
    private int hubIndex;
    private int type;
    private Revision hardwareVersion;
    private Revision firmwareVersion;

    /**
     * Raw type codes that getTypeEnum accepts, filled once per instance by populateValidTypes.
     */
    private List<Integer> validTypes;

    public ConnectInfo(int connectId, int hubIndex, int type,
                       Revision hardwareVersion, Revision firmwareVersion) {
        this.connectId = connectId;
        this.hubIndex = hubIndex;
        this.type = type;
        this.hardwareVersion = hardwareVersion;
        this.firmwareVersion = firmwareVersion;
        populateValidTypes();
    }

    public ConnectInfo(int connectId, int hubIndex, IOType type) {
        this(connectId, hubIndex, type.getValue(), null, null);
    }

    /**
     * The switch value is fixed at IO_TYPE_MOTOR and no case breaks, so the list always ends up
     * holding all eight codes, 0x00 included.
     */
    private void populateValidTypes() {
        validTypes = new ArrayList<>();

        // Falls through so that every type from IO_TYPE_MOTOR onwards is added
        switch (IOType.IO_TYPE_MOTOR) {
            case IO_TYPE_MOTOR:
                validTypes.add(IOType.IO_TYPE_MOTOR.getValue());
            case IO_TYPE_VOLTAGE:
                validTypes.add(IOType.IO_TYPE_VOLTAGE.getValue());
            case IO_TYPE_CURRENT:
                validTypes.add(IOType.IO_TYPE_CURRENT.getValue());
            case IO_TYPE_PIEZO_TONE_PLAYER:
                validTypes.add(IOType.IO_TYPE_PIEZO_TONE_PLAYER.getValue());
            case IO_TYPE_RGB_LIGHT:
                validTypes.add(IOType.IO_TYPE_RGB_LIGHT.getValue());
            case IO_TYPE_TILT_SENSOR:
                validTypes.add(IOType.IO_TYPE_TILT_SENSOR.getValue());
            case IO_TYPE_MOTION_SENSOR:
                validTypes.add(IOType.IO_TYPE_MOTION_SENSOR.getValue());
            case IO_TYPE_GENERIC:
                validTypes.add(IOType.IO_TYPE_GENERIC.getValue());
        }
    }

    public int getConnectId() {
        return connectId;
    }

    public int getHubIndex() {
        return hubIndex;
    }

    /**
     * Unknown codes map to IO_TYPE_GENERIC inside fromInteger, e.g. 0x99 gives IO_TYPE_GENERIC.
     */
    public ConnectInfo.IOType getType() {
        return IOType.fromInteger(type);
    }

    public Revision getHardwareVersion() {
        return hardwareVersion;
    }

    public Revision getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getTypeString() {
        return getTypeEnum().name();
    }

    public ConnectInfo.IOType getTypeEnum() {
        // A code not in validTypes, e.g. 0x42, yields IO_TYPE_GENERIC. Since validTypes holds
        // every enum code, the result matches getType.
        if (validTypes.contains(type)) {
            return IOType.fromInteger(type);
        } else {
            return IOType.IO_TYPE_GENERIC;
        }
    }

    @Override
    public String toString() {
        // Leaves out both revisions, so two unequal infos can print the same text.
        return "ConnectInfo{" +
                ", connectId=" + connectId +
                ", hubIndex=" + hubIndex +
                ", type=" + type +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ConnectInfo that = (ConnectInfo) o;

        if (connectId != that.connectId) return false;
        if (hubIndex != that.hubIndex) return false;
        if (type != that.type) return false;
        // Revisions are compared null-safely: both null counts as equal, while only one being null
        // counts as unequal.
        if (firmwareVersion != null ? !firmwareVersion.equals(that.firmwareVersion) : that.firmwareVersion != null)
            return false;
        if (hardwareVersion != null ? !hardwareVersion.equals(that.hardwareVersion) : that.hardwareVersion != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = connectId;
        result = 31 * result + hubIndex;
        result = 31 * result + type;
        result = 31 * result + (hardwareVersion != null ? hardwareVersion.hashCode() : 0);
        result = 31 * result + (firmwareVersion != null ? firmwareVersion.hashCode() : 0);
        return result;
    }

    public enum IOType {
        IO_TYPE_MOTOR(0x01),
        IO_TYPE_VOLTAGE(0x14),
        IO_TYPE_CURRENT(0x15),
        IO_TYPE_PIEZO_TONE_PLAYER(0x16),
        IO_TYPE_RGB_LIGHT(0x17),
        IO_TYPE_TILT_SENSOR(0x22),
        IO_TYPE_MOTION_SENSOR(0x23),
        IO_TYPE_GENERIC(0x00);

        private int value;

        IOType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Codes are matched as plain ints. Any value not listed, including negative ones and 0x00
         * itself, falls through to IO_TYPE_GENERIC.
         */
        public static IOType fromInteger(int value) {
            switch(value) {
                case 0x01: return IO_TYPE_MOTOR;

                case 0x14: return IO_TYPE_VOLTAGE;
                case 0x15: return IO_TYPE_CURRENT;
                case 0x16: return IO_TYPE_PIEZO_TONE_PLAYER;
                case 0x17: return IO_TYPE_RGB_LIGHT;

                case 0x22: return IO_TYPE_TILT_SENSOR;
                case 0x23: return IO_TYPE_MOTION_SENSOR;
            }

            return IO_TYPE_GENERIC;
        }
    }
}
