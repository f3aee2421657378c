package dk.alnolin.devicesdk.unity;

import static dk.alnolin.devicesdk.hub.HubHarness.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.graphics.Color;

import dk.alnolin.devicesdk.device.LegoDevice;
import dk.alnolin.devicesdk.hub.HubHarness;
import dk.alnolin.devicesdk.hub.HubStandIn;
import dk.alnolin.devicesdk.input_output.InputFormat;
import dk.alnolin.devicesdk.services.LegoService;
import dk.alnolin.devicesdk.services.Motor;
import dk.alnolin.devicesdk.services.RGBLight;
import dk.alnolin.devicesdk.services.TiltSensor;
import dk.alnolin.devicesdk.utils.ByteUtils;

import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * WrapperSerialization turns the devices and services of a hub stand-in, connected from
 * LegoDeviceManagerImpl.getInstance(), and their change events into JSON for Unity.
 */
@RunWith(RobolectricTestRunner.class)
public class WrapperSerializationTest {

    /**
     * Unit codes for sendValueFormat: the tests expect RAW values to be read as integers and SI
     * values as floats, and an UNKNOWN unit to leave the values out of a change event.
     */
    private static final int RAW = 0, SI = 2, UNKNOWN = 3;
    private static final String ID = "00:16:53:00:00:01";

    /**
     * Shared by the helpers of one test; JUnit 4 creates a new test instance, and so a new
     * serializer, for each test method.
     */
    private final WrapperSerialization json = new WrapperSerialization();
    private HubHarness sdk;
    private HubStandIn hub;
    /**
     * Set by each test from sdk.connect before attach is called, because attach searches this
     * device's services.
     */
    private LegoDevice device;

    @Before
    public void setUp() {
        sdk = new HubHarness();
        hub = new HubStandIn(ID, "Hub");
    }

    @SuppressWarnings("unchecked")
    private <T extends LegoService> T attach(int connectId, int hubIndex, int type) {
        hub.attachIO(connectId, hubIndex, type);
        // get() throws NoSuchElementException when no service appeared for the connect id.
        return (T) device.getServices().stream()
                .filter(service -> service.getConnectInfo().getConnectId() == connectId).findFirst().get();
    }

    // The map as Unity gets it: written as JSON and read back.
    private Map<String, Object> viaJson(Map<String, Object> map) throws ParseException {
        // Numbers come back as Long or Double and nested maps as JSON objects, so expected maps
        // must use those types.
        return json.parseJSONObject(json.mapToJSONString(map));
    }

    /**
     * Parsed with json-simple directly because the devices form a JSON array, which
     * parseJSONObject refuses.
     */
    private Object devicesViaJson() throws ParseException {
        return JSONValue.parseWithException(json.mapToJSONString(json.serializeDevices(sdk.manager.allDevices())));
    }

    /**
     * Expected device after a JSON round trip, hence the long values; Category 1 and
     * LastConnectedNetworkId 7 match what the first test sets on the hub, and info must hold at
     * least four strings: firmware, hardware, software revision and manufacturer, in that order.
     */
    private static Map<String, Object> deviceJson(long battery, long state, String... info) {
        return Map.of("DeviceName", "Hub", "DeviceID", ID, "ButtonPressed", false, "BatteryLevel", battery,
                "ConnectedState", state, "Category", 1L, "SupportedFunctions", 2L, "LastConnectedNetworkId", 7L,
                "DeviceInfo", Map.of("FirmwareRevision", info[0], "HardwareRevision", info[1],
                        "SoftwareRevision", info[2], "ManufacturerName", info[3]));
    }

    // A change event: the compact service form and the given keys and values.
    private static Map<String, Object> event(int connectId, Object... pairs) {
        // Copied into a HashMap because Map.of is immutable and the pairs are added next;
        // ConnectID stays an int because event maps are compared without a JSON round trip.
        Map<String, Object> map = new HashMap<>(Map.of("DeviceID", ID, "ConnectID", connectId));
        // pairs alternates key and value; an odd count would throw ArrayIndexOutOfBoundsException
        // at the last key.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private Object data(LegoService service) {
        // Null when the serializer leaves the key out, as it does for the piezo and the plain
        // service.
        return json.serializeServiceWithData(service).get("ServiceData");
    }

    private static Map<String, Object> colour(double r, double g, double b) {
        // Components between 0 and 1 as doubles with alpha 1.0; for example Color.rgb(255, 0, 128)
        // is expected as R 1, G 0 and B 128/255, about 0.502.
        return Map.of("R", r, "G", g, "B", b, "A", 1.0);
    }

    // Devices and services

    @Test
    public void scannedAndConnectedHubAndItsServicesGoThroughJson() throws ParseException {
        // Set before find so the scanned device already reports them.
        hub.category = 1;
        hub.networkId = 7;
        // Only found, not connected: ConnectedState reads 0 here and 4 after connect.
        sdk.find(hub);
        // Not interrogated yet: no revisions ("") nor battery level (0).
        assertEquals(List.of(deviceJson(0, 0, "", "", "", "")), devicesViaJson());

        // Connecting fills in battery level 100, the three revisions and the manufacturer name
        // that the next assertion expects.
        device = sdk.connect(hub);
        Motor motor = attach(1, 0, 0x01);
        // Running right at 50 appears in ServiceData as Power 50 and MotorDirection 2.
        motor.run(Motor.MotorDirection.MOTOR_DIRECTION_RIGHT, 50);

        assertEquals(List.of(deviceJson(100, 4, "1.0.00.0000", "0.1.00.0000", "2.0.00.0000", "Hub Maker")), devicesViaJson());
        assertEquals(Map.of("ServiceName", "Motor", "DeviceID", ID, "IsInternalService", false,
                "DefaultInputFormat", Map.of(), "InputFormat", Map.of(),
                "ConnectInfo", Map.of("ConnectID", 1L, "HubIndex", 0L, "Type", 1L,
                        "HardwareRevision", "1.0.00.0000", "SoftwareRevision", "1.0.00.0000"),
                "ServiceData", Map.of("Power", 50L, "MotorDirection", 2L)),
                viaJson(json.serializeServiceWithData(motor)));
    }

    // Service data by type (Motor: above)

    @Test
    public void serviceDataOfEachServiceType() {
        device = sdk.connect(hub);
        TiltSensor tilt = attach(2, 1, 0x22);
        LegoService generic = attach(3, 0, 0x30);
        LegoService voltage = attach(4, 52, 0x14);
        LegoService piezo = attach(5, 51, 0x16);
        RGBLight light = attach(6, 50, 0x17);
        LegoService current = attach(7, 53, 0x15);
        LegoService motion = attach(8, 0, 0x23);
        // Mode 0, delta interval 260, RAW, notifications on; the value bytes 10 and -5 then read
        // as angle X 10 and Y -5, and as direction 10.
        hub.sendValueFormat(2, 0x22, 0, 260, RAW, true, 2);
        hub.sendValue(2, bytes(10, -5));
        // Voltage, current and motion use SI, so each four-byte little-endian float comes back as
        // the same float: 4200.5, 120.25 and 5.5.
        hub.sendValueFormat(4, 0x14, 0, 30, SI, false, 4);
        hub.sendValue(4, ByteUtils.byteArrayFromFloatLE(4200.5f));
        hub.sendValueFormat(7, 0x15, 0, 30, SI, false, 4);
        hub.sendValue(7, ByteUtils.byteArrayFromFloatLE(120.25f));
        hub.sendValueFormat(8, 0x23, 0, 1, SI, true, 4);
        hub.sendValue(8, ByteUtils.byteArrayFromFloatLE(5.5f));
        light.setColor(Color.rgb(255, 0, 128));
        hub.sendValueFormat(6, 0x17, 1, 1, RAW, false, 3);

        // Crash stays all zero because no crash bytes were sent.
        assertEquals(Map.of("TiltSensorDirection", 10, "TiltSensorMode", 0, "Angle", Map.of("X", 10f, "Y", -5f),
                "Crash", Map.of("X", 0, "Y", 0, "Z", 0)), data(tilt));
        assertEquals(Map.of("MilliVolts", 4200.5f), data(voltage));
        assertEquals(Map.of("MilliAmp", 120.25f), data(current));
        assertEquals(Map.of("Count", 0, "Distance", 5.5f, "MotionSensorMode", 0), data(motion));
        // The colour that was set appears next to the light's default colour (0, 0, 1) and index
        // 3; RGBLightMode 1 comes from the format sent after setColor.
        assertEquals(Map.of("RGBLightMode", 1, "Color", colour(1, 0, 128 / 255.0), "DefaultColor", colour(0, 0, 1),
                "ColorIndex", 3, "DefaultColorIndex", 3), data(light));
        // The piezo and a plain service are described without the ServiceData key.
        assertFalse(json.serializeServiceWithData(piezo).containsKey("ServiceData"));
        assertFalse(json.serializeServiceWithData(generic).containsKey("ServiceData"));
    }

    // Change events

    @Test
    public void valueDataChangeIsDecodedByTheUnitOfTheInputFormat() {
        device = sdk.connect(hub);
        LegoService generic = attach(3, 0, 0x30);
        Motor motor = attach(1, 0, 0x01);

        // RAW with two bytes reads each array as a little-endian signed integer: 0x2C 0x01 gives
        // 300 and 0xFE 0xFF gives -2.
        hub.sendValueFormat(3, 0x30, 0, 1, RAW, true, 2);
        assertEquals(event(3, "OldValue", 300, "NewValue", -2),
                json.serializeServiceValueDataChange(generic, bytes(0x2C, 0x01), bytes(0xFE, 0xFF)));
        // SI with four bytes reads each array as a little-endian float.
        hub.sendValueFormat(3, 0x30, 0, 1, SI, true, 4);
        assertEquals(event(3, "OldValue", 5.5f, "NewValue", -1.25f),
                json.serializeServiceValueDataChange(generic, ByteUtils.byteArrayFromFloatLE(5.5f), ByteUtils.byteArrayFromFloatLE(-1.25f)));
        // An UNKNOWN unit leaves both values out, so only DeviceID and ConnectID remain.
        hub.sendValueFormat(3, 0x30, 0, 1, UNKNOWN, true, 4);
        assertEquals(event(3), json.serializeServiceValueDataChange(generic, bytes(1), bytes(2)));

        // A motor gets no input format: the power it sent, fed back as its value, reads as RAW.
        motor.run(Motor.MotorDirection.MOTOR_DIRECTION_LEFT, 50);
        // A null old value leaves OldValue out; direction left at power 50 reads as -50.
        assertEquals(event(1, "NewValue", -50), json.serializeServiceValueDataChange(motor, null, motor.getValueData()));
    }

    @Test
    public void changeEventsCarryTheOldReadingOnlyWhenThereIsOne() {
        device = sdk.connect(hub);
        RGBLight light = attach(6, 50, 0x17);
        TiltSensor tilt = attach(2, 1, 0x22);

        // A null old colour leaves the old key out, so the map holds only NewColor.
        assertEquals(event(6, "NewColor", colour(1, 0, 128 / 255.0)),
                json.serializeServiceColorChange(light, null, Color.rgb(255, 0, 128)));

        hub.sendValueFormat(2, 0x22, 0, 260, RAW, true, 2);
        // Captured before the later sendValueFormat so the event can compare the old format with
        // the new one.
        InputFormat format = tilt.getInputFormat();
        hub.sendValue(2, bytes(10, -5));
        // Read between two values so old and new differ: (10, -5), then (20, 5).
        TiltSensor.TiltSensorAngle angle = tilt.getAngle();
        hub.sendValue(2, bytes(20, 5));
        assertEquals(event(2, "OldAngle", Map.of("X", 10f, "Y", -5f), "NewAngle", Map.of("X", 20f, "Y", 5f)),
                json.serializeServiceAngleChange(tilt, angle, tilt.getAngle()));

        // Mode 1, delta interval 1, notifications off; the one-byte values sent next read as
        // directions 9 and 3.
        hub.sendValueFormat(2, 0x22, 1, 1, RAW, false, 1);
        Map<String, Object> formatJson = Map.of("Revision", 1, "ConnectID", 2, "TypeID", 0x22, "Mode", 0,
                "DeltaInterval", 260, "Unit", RAW, "NotificationsEnabled", true);
        assertEquals(event(2, "OldInputFormat", formatJson, "NewInputFormat", Map.of("Revision", 1, "ConnectID", 2,
                "TypeID", 0x22, "Mode", 1, "DeltaInterval", 1, "Unit", RAW, "NotificationsEnabled", false)),
                json.serializeServiceInputFormatChange(tilt, format, tilt.getInputFormat()));

        hub.sendValue(2, bytes(9));
        TiltSensor.TiltSensorDirection direction = tilt.getDirection();
        hub.sendValue(2, bytes(3));
        assertEquals(event(2, "OldDirection", 9, "NewDirection", 3),
                json.serializeServiceDirectionChange(tilt, direction, tilt.getDirection()));

        // Mode 2 with three-byte values: the bytes become crash X, Y and Z in order.
        hub.sendValueFormat(2, 0x22, 2, 1, RAW, true, 3);
        hub.sendValue(2, bytes(1, 2, 3));
        TiltSensor.TiltSensorCrash crash = tilt.getCrash();
        hub.sendValue(2, bytes(4, 5, 6));
        assertEquals(event(2, "OldCrash", Map.of("X", 1, "Y", 2, "Z", 3), "NewCrash", Map.of("X", 4, "Y", 5, "Z", 6)),
                json.serializeServiceCrashChange(tilt, crash, tilt.getCrash()));
    }

    // Reading JSON back

    @Test
    public void parseJSONObjectTakesOnlyAnObject() throws ParseException {
        // json-simple parses whole numbers as Long.
        assertEquals(Map.of("Name", "Hub", "Level", 100L, "Pressed", true),
                json.parseJSONObject("{\"Name\":\"Hub\",\"Level\":100,\"Pressed\":true}"));
        // Valid JSON that is not an object throws IllegalArgumentException, while malformed JSON
        // keeps json-simple's ParseException.
        assertThrows(IllegalArgumentException.class, () -> json.parseJSONObject("[1,2]"));
        assertThrows(ParseException.class, () -> json.parseJSONObject("{\"Name\":"));
    }

    @Test
    public void deserializeColorUndoesSerializeColorAndNeedsEveryComponent() throws ParseException {
        // Through JSON as Unity sends it back.
        int color = Color.argb(128, 255, 7, 0);
        // The same int comes back, so alpha 128 and each colour survive scaling to components and
        // back through JSON.
        assertEquals(color, json.deserializeColor(viaJson(json.serializeColor(color))));
        // serializeColor returns a mutable map, so a component can be removed; with one missing,
        // deserializeColor throws.
        Map<String, Object> noAlpha = json.serializeColor(Color.RED);
        noAlpha.remove("A");
        assertThrows(IllegalArgumentException.class, () -> json.deserializeColor(noAlpha));
    }
}
