/*
 * Turns SDK device and service objects into nested String-keyed maps of plain values (strings,
 * numbers, booleans, nested maps and lists). It then writes those maps as JSON text with
 * json-simple, and parses JSON back into maps and colors. Full snapshots come from serializeDevice
 * and serializeService, optionally extended by a per-type ServiceData map chosen by runtime type.
 * Each change event starts from the compact service map (DeviceID plus ConnectID) and adds Old/New
 * fields. Enum-like values are emitted as ordinals or getValue() codes and colors as 0..1
 * fractions, so any reader of the JSON depends on those encodings. The class holds no state.
 */
package dk.alnolin.devicesdk.unity;

import android.graphics.Color;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.device.LegoDevice;
import dk.alnolin.devicesdk.input_output.InputFormat;
import dk.alnolin.devicesdk.logging.LDSDKLogger;
import dk.alnolin.devicesdk.services.CurrentSensor;
import dk.alnolin.devicesdk.services.LegoService;
import dk.alnolin.devicesdk.services.MotionSensor;
import dk.alnolin.devicesdk.services.Motor;
import dk.alnolin.devicesdk.services.PiezoTonePlayer;
import dk.alnolin.devicesdk.services.RGBLight;
import dk.alnolin.devicesdk.services.TiltSensor;
import dk.alnolin.devicesdk.services.VoltageSensor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;

/**
 * JSON serialization helpers for LDSDK objects
 */
@SuppressWarnings("rawtypes")
public class WrapperSerialization {
    /**
     * Builds a snapshot map with a nested DeviceInfo map of four revision and manufacturer
     * strings. String-like fields pass through WrapperUtils.objectToString, while the ID, button
     * flag and last network ID are stored as returned.
     */
    public Map<String, Object> serializeDevice(LegoDevice device) {
        Map<String, Object> deviceInfo = new HashMap<>();
        deviceInfo.put("FirmwareRevision", WrapperUtils.objectToString(device.getDeviceInfo().getFirmwareRevision()));
        deviceInfo.put("HardwareRevision", WrapperUtils.objectToString(device.getDeviceInfo().getHardwareRevision()));
        deviceInfo.put("SoftwareRevision", WrapperUtils.objectToString(device.getDeviceInfo().getSoftwareRevision()));
        deviceInfo.put("ManufacturerName", WrapperUtils.objectToString(device.getDeviceInfo().getManufacturerName()));

        Map<String, Object> deviceObject = new HashMap<>();
        deviceObject.put("DeviceName", WrapperUtils.objectToString(device.getName()));
        deviceObject.put("DeviceID", device.getDeviceId());
        deviceObject.put("DeviceInfo", deviceInfo);
        deviceObject.put("ButtonPressed", device.isButtonPressed());
        // A null battery level is reported as 0, so a reader cannot tell an unknown level from an
        // empty battery.
        deviceObject.put("BatteryLevel", ((device.getBatteryLevel() != null) ? device.getBatteryLevel().intValue() : 0));
        // These three fields are enum ordinals, so reordering or inserting constants in those
        // enums changes the numbers written here.
        deviceObject.put("ConnectedState", device.getConnectState().ordinal());
        deviceObject.put("Category", device.getCategory().ordinal());
        deviceObject.put("SupportedFunctions", device.getSupportedFunctions().ordinal());
        deviceObject.put("LastConnectedNetworkId", device.getLastConnectedNetworkId());

        return deviceObject;
    }

    /**
     * Serializes in list order, each element built independently by serializeDevice; an empty list
     * yields an empty list.
     */
    public List<Map<String, Object>> serializeDevices(List<? extends LegoDevice> devices) {
        List<Map<String, Object>> deviceList = new ArrayList<>();
        for (LegoDevice device : devices)
            deviceList.add(serializeDevice(device));

        return deviceList;
    }

    /**
     * The new name is stored under DeviceName, the same key the full device snapshot uses, so a
     * reader can apply it directly.
     */
    public Map<String, Object> serializeDeviceNameChange(LegoDevice device, String oldName, String newName) {
        Map<String, Object> object = new HashMap<>();
        object.put("DeviceID", device.getDeviceId());
        object.put("OldDeviceName", WrapperUtils.objectToString(oldName));
        object.put("DeviceName", WrapperUtils.objectToString(newName));
        return object;
    }

    /**
     * This and the next three event builders carry only DeviceID plus the one changed value, not
     * the full device snapshot.
     */
    public Map<String, Object> serializeDeviceButtonStateChange(LegoDevice device, boolean newState) {
        Map<String, Object> object = new HashMap<>();
        object.put("DeviceID", device.getDeviceId());
        object.put("ButtonState", newState);
        return object;
    }

    public Map<String, Object> serializeDeviceBatteryLevel(LegoDevice device, int newBatteryLevel) {
        Map<String, Object> object = new HashMap<>();
        object.put("DeviceID", device.getDeviceId());
        object.put("BatteryLevel", newBatteryLevel);
        return object;
    }

    public Map<String, Object> serializeDeviceLowVoltage(LegoDevice device, boolean newLowVoltageState) {
        Map<String, Object> object = new HashMap<>();
        object.put("DeviceID", device.getDeviceId());
        object.put("LowVoltageState", newLowVoltageState);
        return object;
    }

    /**
     * Only the error's message text is sent, not the error object itself.
     */
    public Map<String, Object> serializeDeviceError(LegoDevice device, LDSDKError error) {
        Map<String, Object> object = new HashMap<>();
        object.put("DeviceID", device.getDeviceId());
        object.put("Error", WrapperUtils.objectToString(error.getMessage()));
        return object;
    }

    /**
     * A null format yields an empty map rather than null, so the caller's key is still set. For a
     * non-null format, type and unit must be non-null because getValue() is called on them.
     */
    public Map<String, Object> serializeInputFormat(InputFormat inputFormat) {
        Map<String, Object> object = new HashMap<>();
        if (inputFormat != null) {
            object.put("Revision", inputFormat.getRevision());
            object.put("ConnectID", inputFormat.getConnectId());
            object.put("TypeID", inputFormat.getType().getValue());
            object.put("Mode", inputFormat.getMode());
            object.put("DeltaInterval", inputFormat.getDeltaInterval());
            object.put("Unit", inputFormat.getUnit().getValue());
            object.put("NotificationsEnabled", inputFormat.isNotificationsEnabled());
        }
        return object;
    }

    public Map<String, Object> serializeService(LegoService service) {
        return serializeService(service, false);
    }

    /**
     * Compact mode emits only the two identifiers that locate a service (its device's ID and its
     * connect ID); every change-event builder below uses it as its base. Full mode adds the name,
     * both input formats, the internal flag and a nested ConnectInfo map.
     */
    public Map<String, Object> serializeService(LegoService service, boolean compact) {
        Map<String, Object> object = new HashMap<>();
        if (compact) {
            object.put("DeviceID", service.getDevice().getDeviceId());
            object.put("ConnectID", service.getConnectInfo().getConnectId());
        } else {
            Map<String, Object> connectInfo = new HashMap<>();
            connectInfo.put("ConnectID", service.getConnectInfo().getConnectId());
            connectInfo.put("HubIndex", service.getConnectInfo().getHubIndex());
            connectInfo.put("HardwareRevision", WrapperUtils.objectToString(service.getConnectInfo().getHardwareVersion()));
            connectInfo.put("SoftwareRevision", WrapperUtils.objectToString(service.getConnectInfo().getFirmwareVersion()));
            // Type is written as the connect type's getValue() code, not its name.
            connectInfo.put("Type", service.getConnectInfo().getType().getValue());

            object.put("ServiceName", WrapperUtils.objectToString(service.getServiceName()));
            object.put("DefaultInputFormat", serializeInputFormat(service.getDefaultInputFormat()));
            object.put("InputFormat", serializeInputFormat(service.getInputFormat()));
            object.put("IsInternalService", service.isInternalService());
            object.put("ConnectInfo", connectInfo);
            object.put("DeviceID", service.getDevice().getDeviceId());
        }
        return object;
    }

    /**
     * Starts from the full, non-compact map and adds type-specific data under ServiceData only
     * when there is some.
     */
    public Map<String, Object> serializeServiceWithData(LegoService service) {
        Map<String, Object> serviceData = serializeService(service);
        Map<String, Object> serviceSpecificData = serializeServiceData(service);
        // Null means a PiezoTonePlayer or a service type with no branch in serializeServiceData;
        // the key is then left out rather than set to null.
        if (serviceSpecificData != null)
            serviceData.put("ServiceData", serviceSpecificData);
        return serviceData;
    }

    /**
     * Dispatches on runtime type to the typed overloads below; each cast call binds at compile
     * time to the matching overload, so this is not self-recursion. The first matching instanceof
     * wins, so a service that is an instance of two of these types takes the earlier branch.
     */
    public Map<String, Object> serializeServiceData(LegoService service) {
        if (service instanceof Motor) {
            return serializeServiceData((Motor) service);
        } else if (service instanceof RGBLight) {
            return serializeServiceData((RGBLight) service);
        } else if (service instanceof MotionSensor) {
            return serializeServiceData((MotionSensor) service);
        } else if (service instanceof TiltSensor) {
            return serializeServiceData((TiltSensor) service);
        } else if (service instanceof VoltageSensor) {
            return serializeServiceData((VoltageSensor) service);
        } else if (service instanceof CurrentSensor) {
            return serializeServiceData((CurrentSensor) service);
        } else if (service instanceof PiezoTonePlayer) {
            return serializeServiceData((PiezoTonePlayer) service);
        }
        return null;
    }

    /**
     * Direction is written as its getValue() code; power is stored as returned.
     */
    public Map<String, Object> serializeServiceData(Motor service) {
        Map<String, Object> object = new HashMap<>();
        object.put("Power", service.getPower());
        object.put("MotorDirection", service.getDirection().getValue());
        return object;
    }


    /**
     * Both colors go through serializeColor, so they appear as R/G/B/A fraction maps rather than
     * packed ints, while the indexes are stored as they are.
     */
    public Map<String, Object> serializeServiceData(RGBLight service) {
        Map<String, Object> object = new HashMap<>();
        object.put("RGBLightMode", service.getRGBMode().getValue());
        object.put("Color", serializeColor(service.getColor()));
        object.put("DefaultColor", serializeColor(service.getDefaultColor()));
        object.put("ColorIndex", service.getColorIndex());
        object.put("DefaultColorIndex", service.getDefaultColorIndex());
        return object;
    }

    /**
     * Mode is encoded by getValue(); count and distance are stored as returned.
     */
    public Map<String, Object> serializeServiceData(MotionSensor service) {
        Map<String, Object> object = new HashMap<>();
        object.put("Count", service.getCount());
        object.put("Distance", service.getDistance());
        object.put("MotionSensorMode", service.getMotionSensorMode().getValue());
        return object;
    }

    /**
     * Angle carries only X and Y while Crash carries X, Y and Z; the angle and crash change events
     * below build the same shapes.
     */
    public Map<String, Object> serializeServiceData(TiltSensor service) {
        Map<String, Object> angle = new HashMap<>();
        angle.put("X", service.getAngle().x);
        angle.put("Y", service.getAngle().y);

        Map<String, Object> crash = new HashMap<>();
        crash.put("X", service.getCrash().x);
        crash.put("Y", service.getCrash().y);
        crash.put("Z", service.getCrash().z);

        Map<String, Object> object = new HashMap<>();
        object.put("TiltSensorDirection", service.getDirection().getValue());
        object.put("TiltSensorMode", service.getTiltSensorMode().getValue());
        object.put("Angle", angle);
        object.put("Crash", crash);
        return object;
    }

    /**
     * The MilliVolts key matches the one used by the voltage change event.
     */
    public Map<String, Object> serializeServiceData(VoltageSensor service) {
        Map<String, Object> object = new HashMap<>();
        object.put("MilliVolts", service.getValueAsMilliVolts());
        return object;
    }

    /**
     * MilliAmp (singular) is the same key the current change event uses.
     */
    public Map<String, Object> serializeServiceData(CurrentSensor service) {
        Map<String, Object> object = new HashMap<>();
        object.put("MilliAmp", service.getValueAsMilliAmps());
        return object;
    }

    public Map<String, Object> serializeServiceData(PiezoTonePlayer service) {
        // No data is serialized for a PiezoTonePlayer
        return null;
    }

    /**
     * Decodes the old and new payloads into numbers according to the service's current
     * input-format unit: PERCENTAGE and RAW decode via getIntegerFromData, SI via
     * getFloatFromData. A null payload, or a decode that returns null, leaves that key out. For
     * example, a Motor with no input format ends up RAW and gets integer values. A non-motor with
     * no format stays UNKNOWN and gets only its identifiers plus a logged error.
     */
    public Map<String, Object> serializeServiceValueDataChange(LegoService service, byte[] oldData, byte[] newData) {
        Map<String, Object> object = serializeService(service, true);
        InputFormat.InputFormatUnit inputFormatUnit = InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_UNKNOWN;

        // Motors without a known input format unit are treated as reporting raw values
        if (service.getInputFormat() != null)
            inputFormatUnit = service.getInputFormat().getUnit();
        if (inputFormatUnit == InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_UNKNOWN && service instanceof Motor)
            inputFormatUnit = InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_RAW;

        if (inputFormatUnit == InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_PERCENTAGE ||
            inputFormatUnit == InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_RAW) {
            if (oldData != null) {
                Integer oldValue = service.getIntegerFromData(oldData);
                if (oldValue != null)
                    object.put("OldValue", oldValue);
            }
            if (newData != null) {
                Integer newValue = service.getIntegerFromData(newData);
                if (newValue != null)
                    object.put("NewValue", newValue);
            }
        } else if (inputFormatUnit == InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_SI) {
            if (oldData != null) {
                Float oldValue = service.getFloatFromData(oldData);
                if (oldValue != null)
                    object.put("OldValue", oldValue);
            }
            if (newData != null) {
                Float newValue = service.getFloatFromData(newData);
                if (newValue != null)
                    object.put("NewValue", newValue);
            }
        } else {
            // The compact identity map is still returned here, just without OldValue or NewValue.
            LDSDKLogger.e("Cannot serialize value with unknown input format unit");
        }
        return object;
    }

    /**
     * OldInputFormat is omitted when null, but NewInputFormat is always present, as an empty map
     * if newInputFormat is null.
     */
    public Map<String, Object> serializeServiceInputFormatChange(LegoService service, InputFormat oldInputFormat, InputFormat newInputFormat) {
        Map<String, Object> object = serializeService(service, true);
        if (oldInputFormat != null)
            object.put("OldInputFormat", serializeInputFormat(oldInputFormat));
        object.put("NewInputFormat", serializeInputFormat(newInputFormat));
        return object;
    }

    /**
     * Compact identity plus the new reading only; unlike most change events there is no old value.
     */
    public Map<String, Object> serializeServiceCurrentChange(CurrentSensor service, float milliAmps) {
        Map<String, Object> object = serializeService(service, true);
        object.put("MilliAmp", milliAmps);
        return object;
    }

    /**
     * Both distances are primitive floats, so both keys are always set.
     */
    public Map<String, Object> serializeServiceDistanceChange(MotionSensor service, float oldDistance, float newDistance) {
        Map<String, Object> object = serializeService(service, true);
        object.put("OldDistance", oldDistance);
        object.put("NewDistance", newDistance);
        return object;
    }

    /**
     * Only the new count is sent, not the previous one.
     */
    public Map<String, Object> serializeServiceCountChange(MotionSensor service, int newCount) {
        Map<String, Object> object = serializeService(service, true);
        object.put("Count", newCount);
        return object;
    }

    /**
     * newColor is unboxed when passed to serializeColor, so it must be non-null; only oldColor may
     * be absent, in which case OldColor is left out.
     */
    public Map<String, Object> serializeServiceColorChange(RGBLight service, Integer oldColor, Integer newColor) {
        Map<String, Object> object = serializeService(service, true);
        if (oldColor != null)
            object.put("OldColor", serializeColor(oldColor));
        object.put("NewColor", serializeColor(newColor));
        return object;
    }

    /**
     * Indexes are primitive ints, so both keys are always present.
     */
    public Map<String, Object> serializeServiceColorIndexChange(RGBLight service, int oldColorIndex, int newColorIndex) {
        Map<String, Object> object = serializeService(service, true);
        object.put("OldColorIndex", oldColorIndex);
        object.put("NewColorIndex", newColorIndex);
        return object;
    }

    /**
     * oldDirection is optional, but newDirection is dereferenced and must be non-null.
     */
    public Map<String, Object> serializeServiceDirectionChange(TiltSensor service,
                                                                TiltSensor.TiltSensorDirection oldDirection,
                                                                TiltSensor.TiltSensorDirection newDirection) {
        Map<String, Object> object = serializeService(service, true);
        if (oldDirection != null)
            object.put("OldDirection", oldDirection.getValue());
        object.put("NewDirection", newDirection.getValue());
        return object;
    }

    /**
     * OldAngle appears only when oldAngle is non-null; newAngle is always read and must not be
     * null.
     */
    public Map<String, Object> serializeServiceAngleChange(TiltSensor service,
                                                                TiltSensor.TiltSensorAngle oldAngle,
                                                                TiltSensor.TiltSensorAngle newAngle) {
        Map<String, Object> object = serializeService(service, true);
        if (oldAngle != null) {
            Map<String, Object> angle = new HashMap<>();
            angle.put("X", oldAngle.x);
            angle.put("Y", oldAngle.y);
            object.put("OldAngle", angle);
        }
        // A fresh map is built because the earlier one is scoped to the if block and is already
        // stored under OldAngle.
        Map<String, Object> angle = new HashMap<>();
        angle.put("X", newAngle.x);
        angle.put("Y", newAngle.y);
        object.put("NewAngle", angle);
        return object;
    }

    /**
     * Same pattern as the angle change: OldCrash is optional, while newCrash must be non-null and
     * supplies all three axes.
     */
    public Map<String, Object> serializeServiceCrashChange(TiltSensor service,
                                                                TiltSensor.TiltSensorCrash oldCrash,
                                                                TiltSensor.TiltSensorCrash newCrash) {
        Map<String, Object> object = serializeService(service, true);
        if (oldCrash != null) {
            Map<String, Object> crash = new HashMap<>();
            crash.put("X", oldCrash.x);
            crash.put("Y", oldCrash.y);
            crash.put("Z", oldCrash.z);
            object.put("OldCrash", crash);
        }
        Map<String, Object> crash = new HashMap<>();
        crash.put("X", newCrash.x);
        crash.put("Y", newCrash.y);
        crash.put("Z", newCrash.z);
        object.put("NewCrash", crash);
        return object;
    }

    /**
     * Like the current change, only the new reading is sent.
     */
    public Map<String, Object> serializeServiceVoltageChange(VoltageSensor service, float milliVolts) {
        Map<String, Object> object = serializeService(service, true);
        object.put("MilliVolts", milliVolts);
        return object;
    }

    /**
     * Splits a packed ARGB int into four 0..255 channels and scales each to a double in 0..1. For
     * example, 0xFF8000FF gives A=1.0, R=128/255≈0.502, G=0.0 and B=1.0.
     */
    public Map<String, Object> serializeColor(int color) {
        Map<String, Object> object = new HashMap<>();
        object.put("R", Color.red(color) / 255.0);
        object.put("G", Color.green(color) / 255.0);
        object.put("B", Color.blue(color) / 255.0);
        object.put("A", Color.alpha(color) / 255.0);
        return object;
    }

    /**
     * json-simple writes nested maps and lists as JSON objects and arrays, so the nested builder
     * output is written as one JSON object.
     */
    public String mapToJSONString(Map<String, Object> map) {
        return JSONObject.toJSONString(map);
    }

    /**
     * Overload for lists such as serializeDevices output, producing a JSON array.
     */
    public String mapToJSONString(List<Map<String, Object>> list) {
        return JSONArray.toJSONString(list);
    }

    /**
     * Malformed text raises json-simple's ParseException. Valid JSON that is not an object (an
     * array, number or string) raises IllegalArgumentException, so callers must handle both.
     */
    public Map<String, Object> parseJSONObject(String objectString) throws ParseException {
        Object rawObject = JSONValue.parseWithException(objectString);
        if (rawObject instanceof JSONObject) {
            // json-simple's JSONObject is a raw HashMap, so it can be returned as this map type;
            // its values are json-simple types, with whole numbers as Long and decimals as Double.
            return (JSONObject) rawObject;
        }
        throw new IllegalArgumentException("Passed string is not a single JSON object");
    }

    /**
     * All four of A, R, G and B must be present and numeric, or IllegalArgumentException is
     * thrown. Reading through Number.doubleValue accepts both the Long and Double values
     * json-simple produces, so 1 and 1.0 both mean full intensity.
     */
    public int deserializeColor(Map<String, Object> object) throws IllegalArgumentException {
        if (object.get("A") instanceof Number &&
            object.get("R") instanceof Number &&
            object.get("G") instanceof Number &&
            object.get("B") instanceof Number) {
            // Each 0..1 fraction is scaled by 255 and truncated toward zero by the int cast, so
            // 0.999 becomes 254 rather than 255; this reverses serializeColor's division.
            int alpha = (int)(((Number)object.get("A")).doubleValue() * 0xFF);
            int red = (int)(((Number)object.get("R")).doubleValue() * 0xFF);
            int green = (int)(((Number)object.get("G")).doubleValue() * 0xFF);
            int blue = (int)(((Number)object.get("B")).doubleValue() * 0xFF);
            return Color.argb(alpha, red, green, blue);
        } else
            throw new IllegalArgumentException("Color object does not contain ARGB number components");
    }
}
