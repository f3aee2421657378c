package dk.alnolin.devicesdk.services;

import static org.junit.Assert.assertArrayEquals;
import static dk.alnolin.devicesdk.hub.HubHarness.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Color;

import dk.alnolin.devicesdk.device.LegoDevice;
import dk.alnolin.devicesdk.hub.HubHarness;
import dk.alnolin.devicesdk.hub.HubStandIn;
import dk.alnolin.devicesdk.input_output.InputFormat;
import dk.alnolin.devicesdk.utils.ByteUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Attached IO, the motor, the sensors, the RGB light and the piezo, run through a hub stand-in
 * connected from LegoDeviceManagerImpl.getInstance().
 */
@RunWith(RobolectricTestRunner.class)
public class IOServicesTest {

    /**
     * These are the unit values passed in value formats and expected in the written input
     * commands.
     */
    private static final int RAW = 0, SI = 2;

    private HubHarness sdk;
    private HubStandIn hub;
    private LegoDevice device;
    /**
     * One recorder is shared by every service that attach returns, so its lines from several
     * services appear in one list in arrival order.
     */
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() {
        sdk = new HubHarness();
        hub = new HubStandIn("00:16:53:00:00:01", "Hub");
    }

    private void connect() {
        device = sdk.connect(hub);
        // Clears the connect events so that tests see only the events of the IO that follows.
        sdk.events.clear();
    }

    @SuppressWarnings("unchecked")
    private <T extends LegoService> T attach(int connectId, int hubIndex, int type) {
        hub.attachIO(connectId, hubIndex, type);
        for (LegoService service : device.getServices()) {
            if (service.getConnectInfo().getConnectId() == connectId) {
                service.registerCallbackListener(recorder);
                return (T) service;
            }
        }
        throw new AssertionError("no service " + connectId);
    }

    /**
     * Returns the latest write to a characteristic. It throws if nothing was written there yet.
     */
    private byte[] lastWrite(UUID characteristic) {
        List<byte[]> writes = hub.writesTo(characteristic);
        return writes.get(writes.size() - 1);
    }

    // Attached IO

    @Test
    public void attachCreatesTheServiceOfItsTypeAndDetachRemovesIt() {
        connect();
        // Each row is connect id, hub index and IO type. The order of the classes below follows
        // these rows.
        int[][] attached = {{1, 0, 0x01}, {2, 1, 0x22}, {3, 0, 0x30}, {4, 52, 0x14}, {5, 51, 0x16}, {6, 50, 0x17}, {7, 53, 0x15}, {8, 0, 0x23}};
        for (int[] io : attached) {
            hub.attachIO(io[0], io[1], io[2]);
        }
        List<Class<?>> classes = new ArrayList<>();
        for (LegoService service : device.getServices()) {
            classes.add(service.getClass());
            assertSame(device, service.getDevice());
        }
        // Type 0x30 is not one of the specialised types, so it gets the plain LegoService.
        assertEquals(Arrays.asList(Motor.class, TiltSensor.class, LegoService.class, VoltageSensor.class,
                PiezoTonePlayer.class, RGBLight.class, CurrentSensor.class, MotionSensor.class), classes);
        // Four of the eight services count as internal.
        assertEquals(4, device.getInternalServices().size());

        hub.detachIO(2);
        assertEquals(7, device.getServices().size());
        assertEquals("remove Tilt Sensor 2", sdk.events.get(sdk.events.size() - 1));

        // The same IO attached again is a new service, and it gets that connect id's formats.
        TiltSensor again = attach(2, 1, 0x22);
        hub.sendValueFormat(2, 0x22, 1, 1, RAW, true, 1);
        assertEquals(TiltSensor.TiltSensorMode.TILT_SENSOR_MODE_TILT, again.getTiltSensorMode());
    }

    @Test
    public void shortMalformedAndRepeatedAttachNotifications() {
        connect();
        // A one-byte notification and the four-byte one below both fail to add a service and are
        // reported as INTERNAL_ERROR.
        hub.notify(HubStandIn.ATTACHED_IO, bytes(1));
        hub.notify(HubStandIn.ATTACHED_IO, bytes(1, 1, 0, 1));
        hub.attachIO(1, 0, 0x01);
        // Attaching the same connect id again adds no second service and no second event.
        hub.attachIO(1, 0, 0x01);
        // Detaching a connect id that was never attached produces no event.
        hub.detachIO(9);

        assertEquals(Arrays.asList("add failed INTERNAL_ERROR", "add failed INTERNAL_ERROR", "add Motor 1"), sdk.events);
        assertEquals(1, device.getServices().size());
    }

    @Test
    public void onlyTheDevicesCurrentServiceHearsItsConnectId() {
        connect();
        // The same IO is attached twice before attach looks it up, so the device still holds a
        // single service for connect id 2.
        hub.attachIO(2, 0, 0x23);
        attach(2, 0, 0x23);
        hub.sendValueFormat(2, 0x23, 0, 1, SI, true, 4);
        hub.detachIO(2);
        attach(2, 1, 0x22);
        hub.sendValueFormat(2, 0x22, 1, 1, RAW, true, 1);

        // Each service heard only its own format. Had the detached motion sensor also heard the
        // tilt format, a "format 0 -> 1" line would appear.
        assertEquals(Arrays.asList("format null -> 0", "format null -> 1"), recorder);
        int readRequests = 0;
        for (byte[] write : hub.writesTo(HubStandIn.INPUT_COMMAND)) {
            // Counts the writes equal to 00 01 02, which have the shape of the request written
            // after the motion sensor's format below, here for connect id 2.
            readRequests += Arrays.equals(bytes(0x00, 0x01, 2), write) ? 1 : 0;
        }
        assertEquals(2, readRequests);
    }

    // Motor

    @Test
    public void motorCommandsCarryTheFirmwareOffset() {
        connect();
        Motor motor = attach(1, 0, 0x01);

        // Power 50 to the right is expected as 67 in the last byte.
        motor.run(Motor.MotorDirection.MOTOR_DIRECTION_RIGHT, 50);
        assertArrayEquals(bytes(1, 1, 1, 67), lastWrite(HubStandIn.OUTPUT_COMMAND));
        motor.run(Motor.MotorDirection.MOTOR_DIRECTION_LEFT, 150);
        // Power 150 to the left is expected as -100 in the last byte.
        assertArrayEquals(bytes(1, 1, 1, -100), lastWrite(HubStandIn.OUTPUT_COMMAND));
        assertEquals(Motor.MotorDirection.MOTOR_DIRECTION_LEFT, motor.getDirection());
        motor.brake();
        // Brake and drift send 127 and 0 in the same position. Each call writes exactly once, four
        // in all.
        assertArrayEquals(bytes(1, 1, 1, 127), lastWrite(HubStandIn.OUTPUT_COMMAND));
        motor.drift();
        assertArrayEquals(bytes(1, 1, 1, 0), lastWrite(HubStandIn.OUTPUT_COMMAND));
        assertEquals(4, hub.writesTo(HubStandIn.OUTPUT_COMMAND).size());
    }

    @Test
    public void motorOnFirmwareZeroSendsThePowerAsItIs() {
        hub.setReadValue(HubStandIn.FIRMWARE_REVISION, "0.9.0.0000");
        connect();
        Motor motor = attach(1, 0, 0x01);

        motor.run(Motor.MotorDirection.MOTOR_DIRECTION_LEFT, 50);
        // With a firmware revision below 1, power 50 to the left is sent as -50, with no offset
        // added.
        assertArrayEquals(bytes(1, 1, 1, -50), lastWrite(HubStandIn.OUTPUT_COMMAND));
    }

    // Sensors

    @Test
    public void motionSensorFollowsFormatsAndValuesAndRejectsWrongLengths() {
        connect();
        MotionSensor sensor = attach(1, 0, 0x23);

        // The mode 0 format sets a delta interval of 260, and the request that follows it is taken
        // as the format's last write.
        hub.sendValueFormat(1, 0x23, 0, 260, SI, true, 4);
        assertEquals(260, sensor.getInputFormat().getDeltaInterval());
        assertArrayEquals(bytes(0x00, 0x01, 1), lastWrite(HubStandIn.INPUT_COMMAND));
        hub.sendValue(1, ByteUtils.byteArrayFromFloatLE(5.5f));
        // A one-byte value does not match the four-byte format, so it gives no "distance" line.
        hub.sendValue(1, bytes(3));

        sensor.setMotionSensorMode(MotionSensor.MotionSensorMode.MOTION_SENSOR_MODE_COUNT);
        // The mode write keeps the current interval: 260 is 0x0104, sent little-endian as 04 01 00
        // 00 after connect id 1, type 0x23 and mode 1.
        assertArrayEquals(bytes(0x01, 0x02, 1, 0x23, 1, 4, 1, 0, 0, SI, 1), lastWrite(HubStandIn.INPUT_COMMAND));
        hub.sendValueFormat(1, 0x23, 1, 260, RAW, true, 4);
        // In count mode the four raw bytes are a little-endian integer: 0x012C is 300.
        hub.sendValue(1, bytes(0x2C, 0x01, 0, 0));

        assertEquals(Arrays.asList("format null -> 0", "distance 0.0 -> 5.5", "format 0 -> 1", "count 300"), recorder);
        assertEquals(300, sensor.getCount());
    }

    @Test
    public void valueIsRejectedWhenTheReportedByteCountDisagreesWithTheDataFormat() {
        connect();
        MotionSensor sensor = attach(1, 0, 0x23);

        // This format declares one-byte values, so the four-byte float that follows does not match
        // and is dropped.
        hub.sendValueFormat(1, 0x23, 0, 1, SI, true, 1);
        hub.sendValue(1, ByteUtils.byteArrayFromFloatLE(5.5f));

        assertEquals(Arrays.asList("format null -> 0"), recorder);
        // The distance stays at its initial 0.
        assertEquals(0, sensor.getDistance(), 0);
    }

    @Test
    public void tiltSensorReportsAngleDirectionAndCrashByMode() {
        connect();
        TiltSensor tilt = attach(2, 1, 0x22);

        hub.sendValueFormat(2, 0x22, 0, 1, RAW, true, 2);
        // In mode 0 the two bytes 10 and -5 become the x and y angles.
        hub.sendValue(2, bytes(10, -5));
        hub.sendValueFormat(2, 0x22, 1, 1, RAW, true, 1);
        // In mode 1 the single byte 9 is expected to decode as FORWARD.
        hub.sendValue(2, bytes(9));
        hub.sendValueFormat(2, 0x22, 2, 1, RAW, true, 3);
        // The crash format declares three bytes, so this two-byte value is dropped and only the
        // three-byte value after it is reported.
        hub.sendValue(2, bytes(1, 2));
        hub.sendValue(2, bytes(1, 2, 3));

        assertEquals(Arrays.asList("format null -> 0", "angle 0.0,0.0 -> 10.0,-5.0", "format 0 -> 1",
                "direction TILT_SENSOR_DIRECTION_UNKNOWN -> TILT_SENSOR_DIRECTION_FORWARD", "format 1 -> 2",
                "crash 0,0,0 -> 1,2,3"), recorder);
    }

    @Test
    public void voltageAndCurrentSensorsReportTheirSiValues() {
        connect();
        VoltageSensor voltage = attach(4, 52, 0x14);
        CurrentSensor current = attach(7, 53, 0x15);

        // Both sensors use SI formats of four bytes, so their values are read as little-endian
        // floats.
        hub.sendValueFormat(4, 0x14, 0, 30, SI, false, 4);
        hub.sendValue(4, ByteUtils.byteArrayFromFloatLE(4200.5f));
        hub.sendValueFormat(7, 0x15, 0, 30, SI, false, 4);
        hub.sendValue(7, ByteUtils.byteArrayFromFloatLE(120.25f));

        assertEquals(Arrays.asList("format null -> 0", "mV 4200.5", "format null -> 0", "mA 120.25"), recorder);
        assertEquals(4200.5f, voltage.getValueAsMilliVolts(), 0);
        assertEquals(120.25f, current.getValueAsMilliAmps(), 0);
    }

    // RGB light

    @Test
    public void rgbLightWritesColourAndIndexAndReportsTheChange() {
        connect();
        RGBLight light = attach(6, 50, 0x17);

        // Setting a colour first switches the light to mode 1 by an input command, then writes
        // red, green and blue as the last three output bytes: FF 00 80.
        light.setColor(Color.rgb(255, 0, 128));
        List<byte[]> inputs = hub.writesTo(HubStandIn.INPUT_COMMAND);
        assertArrayEquals(bytes(0x01, 0x02, 6, 0x17, 1, 1, 0, 0, 0, RAW, 0), inputs.get(inputs.size() - 1));
        assertArrayEquals(bytes(6, 4, 3, 0xFF, 0, 0x80), lastWrite(HubStandIn.OUTPUT_COMMAND));
        // The hub's mode 1 format arrives after the colour command, which is why the recorder logs
        // the colour before the format.
        hub.sendValueFormat(6, 0x17, 1, 1, RAW, false, 3);

        light.setColorIndex(9);
        // Setting an index switches the light back to mode 0 before the index 9 goes out.
        assertArrayEquals(bytes(0x01, 0x02, 6, 0x17, 0, 1, 0, 0, 0, RAW, 0), lastWrite(HubStandIn.INPUT_COMMAND));
        assertArrayEquals(bytes(6, 4, 1, 9), lastWrite(HubStandIn.OUTPUT_COMMAND));

        // Color.rgb sets full alpha, so the colour shows as ffff0080. The index changes from 3,
        // which is what the light held before.
        assertEquals(Arrays.asList("color null -> ffff0080", "format null -> 1", "index 3 -> 9"), recorder);
        assertEquals(Color.rgb(255, 0, 128), light.getColor());
    }

    // Piezo tone player

    @Test
    public void piezoPlaysAFrequencyForADurationAndStops() {
        connect();
        PiezoTonePlayer piezo = attach(5, 51, 0x16);

        piezo.playFrequency(440, 500);
        // Both values go out little-endian: 440 is 0x01B8, sent as B8 01, and 500 is 0x01F4, sent
        // as F4 01.
        assertArrayEquals(bytes(5, 2, 4, 0xB8, 0x01, 0xF4, 0x01), lastWrite(HubStandIn.OUTPUT_COMMAND));
        piezo.stopPlaying();
        // Stopping sends a command of its own with a zero byte.
        assertArrayEquals(bytes(5, 3, 0), lastWrite(HubStandIn.OUTPUT_COMMAND));
    }

    // The rule the sensors rest on: raw values are integers of 1, 2 or 4 bytes and SI values
    // floats of 4 bytes; other lengths, or no value yet, give 0.

    @Test
    public void integersOfAnOtherLengthDecodeAsZero() {
        connect();
        LegoService service = attach(3, 0, 0x30);

        // Three bytes is not a length that decodes as an integer, so the result is 0.
        assertEquals(Integer.valueOf(0), service.getIntegerFromData(bytes(1, 2, 3)));
    }

    @Test
    public void siValuesNotYetReceivedOrOfAnotherLengthReadAsZero() {
        connect();
        VoltageSensor voltage = attach(4, 52, 0x14);

        hub.sendValueFormat(4, 0x14, 0, 30, SI, false, 4);
        // Before any value arrives, the voltage reads 0.
        assertEquals(0, voltage.getValueAsMilliVolts(), 0);
        // A two-byte value is still reported, but as 0.0, since an SI value must have four bytes.
        hub.sendValue(4, bytes(1, 2));

        assertEquals(Arrays.asList("format null -> 0", "mV 0.0"), recorder);
    }

    /**
     * Writes down each service callback as one short line.
     */
    private static class Recorder extends ArrayList<String> implements ServiceCallbackListener {
        /**
         * Left empty so that raw value updates do not show; only the decoded callbacks appear in
         * the recorded lines.
         */
        @Override
        public void didUpdateValueData(LegoService service, byte[] oldValue, byte[] newValue) {
        }

        @Override
        public void didUpdateInputFormat(LegoService service, InputFormat oldFormat, InputFormat newFormat) {
            // The format that came before is null until a service receives its first format, which
            // gives lines such as "format null -> 0".
            add("format " + (oldFormat == null ? "null" : oldFormat.getMode()) + " -> " + newFormat.getMode());
        }

        @Override
        public void didUpdateMotionSensorDistance(MotionSensor motionSensor, float oldDistance, float newDistance) {
            add("distance " + oldDistance + " -> " + newDistance);
        }

        @Override
        public void didUpdateMotionSensorCount(MotionSensor motionSensor, int count) {
            add("count " + count);
        }

        @Override
        public void didUpdateMilliAmps(CurrentSensor currentSensor, float milliAmps) {
            add("mA " + milliAmps);
        }

        @Override
        public void didUpdateMilliVolts(VoltageSensor voltageSensor, float milliVolts) {
            add("mV " + milliVolts);
        }

        @Override
        public void didUpdateTiltSensorAngle(TiltSensor tiltSensor, TiltSensor.TiltSensorAngle oldAngle, TiltSensor.TiltSensorAngle newAngle) {
            add("angle " + oldAngle.x + "," + oldAngle.y + " -> " + newAngle.x + "," + newAngle.y);
        }

        @Override
        public void didUpdateTiltSensorDirection(TiltSensor tiltSensor, TiltSensor.TiltSensorDirection oldDirection, TiltSensor.TiltSensorDirection newDirection) {
            add("direction " + oldDirection + " -> " + newDirection);
        }

        @Override
        public void didUpdateTiltSensorCrash(TiltSensor tiltSensor, TiltSensor.TiltSensorCrash oldCrash, TiltSensor.TiltSensorCrash newCrash) {
            add("crash " + oldCrash.x + "," + oldCrash.y + "," + oldCrash.z + " -> " + newCrash.x + "," + newCrash.y + "," + newCrash.z);
        }

        @Override
        public void didUpdateRGBLightColor(RGBLight rgbLight, Integer oldColor, Integer newColor) {
            // The earlier colour is null until the first colour is set. Colours are written as
            // unsigned hex, alpha first.
            add("color " + (oldColor == null ? "null" : Integer.toHexString(oldColor)) + " -> " + Integer.toHexString(newColor));
        }

        @Override
        public void didUpdateRGBLightColorIndex(RGBLight rgbLight, int oldColorIndex, int newColorIndex) {
            add("index " + oldColorIndex + " -> " + newColorIndex);
        }
    }
}
