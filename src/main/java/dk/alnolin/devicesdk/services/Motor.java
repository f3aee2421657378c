/*
 * Motor service that keeps the last power it sent instead of reading a value from the device. run
 * caps power at 100, signs it by direction and treats 0 as drift, while brake and drift send fixed
 * special values. sendPower writes to IO, adding an offset when the device reports firmware major
 * version 1 or later, records the value and feeds it back through handleUpdatedValueData as a
 * 4-byte little-endian package, so listeners see it like a device reading. getPower, isBraking and
 * isDrifting read that recorded value.
 */
package dk.alnolin.devicesdk.services;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.input_output.IO;
import dk.alnolin.devicesdk.logging.LDSDKLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Motor extends LegoService {
    private static final String SERVICE_MOTOR_NAME = "Motor";

    public static final int MOTOR_MAX_SPEED = 100;
    public static final int MOTOR_MIN_SPEED = 1;
    /**
     * The brake and drift codes are sent without an offset, and getPower reports both as 0.
     */
    public static final int MOTOR_POWER_BRAKE = 127;
    public static final int MOTOR_POWER_DRIFT = 0;
    /**
     * Offset passed to IO with ordinary powers once the firmware major version is 1 or higher.
     */
    public static final int MOTOR_POWER_OFFSET = 35;

    /**
     * The motor starts in the braking state, so isBraking is true and getPower is 0 before
     * anything is sent.
     */
    private MotorDirection direction = MotorDirection.MOTOR_DIRECTION_BRAKING;
    private int mostRecentSentPower = MOTOR_POWER_BRAKE;

    protected Motor(ConnectInfo connectInfo, IO io) {
        super(connectInfo, io);
    }

    public static Motor createService(ConnectInfo connectInfo, IO io) {
        return new Motor(connectInfo, io);
    }

    public int getPower() {
        // The brake and drift codes give 0; any other value gives its magnitude, e.g. a sent -60
        // gives 60.
        if (mostRecentSentPower == MOTOR_POWER_BRAKE) {
            return 0;
        } else if (mostRecentSentPower == MOTOR_POWER_DRIFT) {
            return 0;
        }

        return Math.abs(mostRecentSentPower);
    }

    public MotorDirection getDirection() {
        return direction;
    }

    public boolean isBraking() {
        return mostRecentSentPower == MOTOR_POWER_BRAKE;
    }

    public boolean isDrifting() {
        return mostRecentSentPower == MOTOR_POWER_DRIFT;
    }

    public void run(MotorDirection inDirection, int power) {
        // A power of 0 means drift, not a signed zero.
        if (power == 0) {
            drift();
        } else {
            int signedPower = convertUnsignedMotorPowerToSigned(power, inDirection);
            sendPower(signedPower);
            // The direction is updated only after the power has been sent.
            direction = inDirection;
        }
    }

    public void brake() {
        sendPower(MOTOR_POWER_BRAKE);
        direction = MotorDirection.MOTOR_DIRECTION_BRAKING;
    }

    public void drift() {
        sendPower(MOTOR_POWER_DRIFT);
        direction = MotorDirection.MOTOR_DIRECTION_DRIFTING;
    }

    private void sendPower(final int power) {
        LDSDKLogger.d(String.format("Setting motor power %d for connectID %d", power, connectInfo.getConnectId()));

        if (power == MOTOR_POWER_BRAKE || power == MOTOR_POWER_DRIFT) {
            io.writeMotorPower(power, connectInfo.getConnectId());

        } else {
            // Handle firmware version differences
            int offset;

            try {
                // A null anywhere along this chain, such as when no device is set yet, lands in
                // the catch, and the power is sent without an offset.
                if (getDevice().getDeviceInfo().getFirmwareRevision().getMajorVersion() >= 1) { // Offset applies from firmware major version 1
                    offset = MOTOR_POWER_OFFSET;
                } else {
                    offset = 0;
                }
            } catch (NullPointerException e) {
                offset = 0;
            }

            io.writeMotorPower(power, offset, connectInfo.getConnectId());
        }

        mostRecentSentPower = power;

        // Make the sdk think that the power getting send down is the new power read from the device
        try {
            // Motor registers no data formats, so verifyData accepts this package; e.g. -60
            // becomes the bytes C4 FF FF FF, which getValueAsInteger reads back as -60. Calling
            // this directly skips the input-format and duplicate checks in didReceiveValueData, so
            // the callback fires even before any format is received.
            handleUpdatedValueData(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(mostRecentSentPower).array());
        } catch (LDSDKError error) {
            LDSDKLogger.e(error.getMessage());
        }
    }

    private int convertUnsignedMotorPowerToSigned(int power, MotorDirection direction) {
        // Powers above the maximum are capped; e.g. 150 becomes 100, and 60 with LEFT becomes -60
        // while any other direction keeps it positive.
        power = power >= MOTOR_MAX_SPEED ? MOTOR_MAX_SPEED : power;

        if (direction == MotorDirection.MOTOR_DIRECTION_LEFT) {
            power = -power;
        }

        return power;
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
        return SERVICE_MOTOR_NAME;
    }

    //region MotorDirection
    public enum MotorDirection {
        /**
         * The numeric values match what fromInteger accepts.
         */
        MOTOR_DIRECTION_DRIFTING(0),
        MOTOR_DIRECTION_LEFT(1),
        MOTOR_DIRECTION_RIGHT(2),
        MOTOR_DIRECTION_BRAKING(3);

        private int value;

        MotorDirection(int val) {
            this.value = val;
        }

        public int getValue() {
            return value;
        }

        public static MotorDirection fromInteger(int value) {
            switch(value) {
                case 0:
                    return MotorDirection.MOTOR_DIRECTION_DRIFTING;
                case 1:
                    return MotorDirection.MOTOR_DIRECTION_LEFT;
                case 2:
                    return MotorDirection.MOTOR_DIRECTION_RIGHT;
                case 3:
                    return MotorDirection.MOTOR_DIRECTION_BRAKING;
                default:
                    // Unknown values fall back to drifting after a warning instead of throwing.
                    LDSDKLogger.w(String.format("Reached default case when trying to determine MotorDirection for value: %s direction set to %s", value, MotorDirection.MOTOR_DIRECTION_DRIFTING.name()));
                    return MotorDirection.MOTOR_DIRECTION_DRIFTING;
            }
        }
    }

    //endregion
}
