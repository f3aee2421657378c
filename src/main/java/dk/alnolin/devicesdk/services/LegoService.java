/*
 * Base service that links one connected service, identified by its ConnectInfo, to the shared IO
 * channel and turns its value bytes into numbers. The constructor registers the service with IO,
 * which then delivers input formats and value packages through the IOCallbackListener methods. A
 * new input format is stored, announced to listeners through callbackHelper and followed by a read
 * request. Value packages are checked against the registered data format that matches the current
 * mode and unit, copied into valueData and announced. The getters split valueData into data sets
 * and decode each one as a little-endian integer or float, depending on the unit; subclasses add
 * data formats, a default input format and typed callbacks.
 */
package dk.alnolin.devicesdk.services;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.device.LegoDevice;
import dk.alnolin.devicesdk.input_output.DataFormat;
import dk.alnolin.devicesdk.input_output.IO;
import dk.alnolin.devicesdk.input_output.IOCallbackListener;
import dk.alnolin.devicesdk.input_output.InputFormat;
import dk.alnolin.devicesdk.logging.LDSDKLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Master for all LEGO services.
 */
public class LegoService implements IOCallbackListener {
    /**
     * Hub indexes from this value upward count as internal; e.g. 50 or 61 make isInternalService
     * true, while 49 makes it false.
     */
    private static final int FIRST_INTERNAL_HUB_INDEX = 50;
    protected ConnectInfo connectInfo;
    /**
     * Last input format received from the device, null until the first one arrives; its mode and
     * unit select which data format applies to value bytes.
     */
    protected InputFormat inputFormat;
    protected IO io;
    protected LegoServiceCallbackHelper callbackHelper;
    private LegoDevice device;
    /**
     * Copy of the last accepted value package; it is replaced only after validation in
     * handleUpdatedValueData.
     */
    private byte[] valueData;
    /**
     * Allowed mode, unit and size combinations; while the set is empty, value packages are
     * accepted without any length check.
     */
    private HashSet<DataFormat> validDataFormats;
    protected LegoService(ConnectInfo connectInfo, IO io) {
        this.validDataFormats = new HashSet<>();
        this.callbackHelper = new LegoServiceCallbackHelper();

        this.io = io;
        // From here on IO may call back into this object through didRequestConnectInfo,
        // didReceiveInputFormat and didReceiveValueData.
        this.io.registerCallbackListener(this);
        this.connectInfo = connectInfo;
    }

    /**
     * LegoService factory that creates a generic service.
     * @param connectInfo For the service
     * @param io For the global io instance
     * @return the generic LegoService.
     */
    public static LegoService createService(ConnectInfo connectInfo, IO io) {
        return new LegoService(connectInfo, io);
    }

    public void setDevice(LegoDevice device) {
        this.device = device;
    }

    public LegoDevice getDevice() {
        return device;
    }

    public IO getIo() {
        return io;
    }

    /**
     * The base returns null, so getInputFormatMode and updateCurrentInputFormatWithNewMode have no
     * fallback for plain services; subclasses return a format to use before the device reports
     * one.
     */
    public InputFormat getDefaultInputFormat() {
        return null;
    }

    public boolean isInternalService() {
        return connectInfo.getHubIndex() >= FIRST_INTERNAL_HUB_INDEX;
    }

    @Override
    public ConnectInfo didRequestConnectInfo(IO io) {
        return connectInfo;
    }

    private void verifyData(byte[] data) throws LDSDKError {
        if (data == null || validDataFormats.size() == 0) {
            /*
            We have to return, as we don't know which data length to expect, as we don't have any
            valid data formats to compare with.
            */
            return;
        }

        // The lookup uses the current inputFormat, so the check always follows the most recently
        // received format.
        DataFormat dataFormat = dataFormatForInputFormat(inputFormat);
        if (dataFormat == null) {
            String errorMessage = String.format(
                    "Did not find a valid input data format.%n" +
                            "The input format received from device is: %s.%n" +
                            "Supported formats: %s", inputFormat.toString(), validDataFormats.toString());

            // Reached when no format matches mode and unit, or when the matching one disagrees
            // with the byte count the device announced; both end as an INTERNAL_ERROR device
            // error.
            throw LDSDKError.deviceError(LDSDKError.ErrorCode.INTERNAL_ERROR, errorMessage);
        }

        verifyData(data, dataFormat);
    }

    /**
     * @return ConnectInfo of this service
     */
    public ConnectInfo getConnectInfo() {
        return connectInfo;
    }

    private void verifyData(byte[] data, DataFormat format) throws LDSDKError {
        // The expected length is set size times set count; e.g. one set of 4 bytes needs exactly 4
        // bytes, so a 2-byte package throws.
        if (data.length != format.getDataSetSize() * format.getDataSetCount()) {
            String errorMessageFormat = "Value for service %s in mode %s unit %s is expected to have %d data sets each with size %d bytes, but did receive package with length %d";
            String errorMessage = String.format(errorMessageFormat, this.getServiceName(), format.getModeName(), format.getUnit().name(), format.getDataSetCount(), format.getDataSetSize(), data.length);
            throw LDSDKError.deviceError(LDSDKError.ErrorCode.INTERNAL_ERROR, errorMessage);
        }
    }

    /**
     * The first entry matching mode and unit decides the result: if its total size differs from
     * the byte count the device announced, an error is logged and null is returned without trying
     * other entries. HashSet order is unspecified, which matters only when several entries share
     * mode and unit.
     */
    private DataFormat dataFormatForInputFormat(InputFormat inputFormat) {
        /*
        Compare the given input format with the sensor's valid data formats.
        Each have different mode and unit.
         */
        for (DataFormat currentItem: validDataFormats) {
            if (currentItem.getMode() != inputFormat.getMode() || currentItem.getUnit() != inputFormat.getUnit()) {
                continue;
            }

            int dataSize = currentItem.getDataSetSize() * currentItem.getDataSetCount();

            if (dataSize != inputFormat.getNumberOfBytes()) {
                String debugString = "%s in mode %s (%s): expected data length is " +
                        "%d data sets of %d bytes input format received from device says %d number of bytes";
                String logMessage = String.format(debugString, this.getServiceName(), currentItem.getModeName(),
                        currentItem.getUnit().name(), currentItem.getDataSetCount(), currentItem.getDataSetSize(),
                        inputFormat.getNumberOfBytes());
                LDSDKLogger.e(logMessage);

                return null;
            }

            return currentItem;
        }

        return null;
    }

    public InputFormat getInputFormat() {
        return inputFormat;
    }

    /**
     * Only sends the format to the device; the inputFormat field changes in
     * handleUpdatedInputFormat, so getInputFormat keeps returning the old format until the device
     * reports the new one.
     */
    public void updateInputFormat(InputFormat inputFormat) {
        io.writeInputFormat(inputFormat, this.connectInfo.getConnectId());
    }

    /**
     * Get the mode set for this service.
     * @return the current mode
     */
    public int getInputFormatMode() {
        // Falls back from the received format to the default format, and then to mode 0.
        if (getInputFormat() != null) {
            return getInputFormat().getMode();
        } else if (getDefaultInputFormat() != null) {
            return getDefaultInputFormat().getMode();
        } else {
            LDSDKLogger.d("No input format set, returning mode 0");
            return 0;
        }
    }

    /**
     * Upate the current input format with a new mode
     * @param newMode
     */
    public void updateCurrentInputFormatWithNewMode(int newMode) {
        // Starts from the received format if there is one, otherwise from the default, so only the
        // mode changes and the rest of the format is kept.
        if (getInputFormat() != null) {
            updateInputFormat(getInputFormat().inputFormatBySettingMode(newMode));
        } else if (getDefaultInputFormat() != null) {
            updateInputFormat(getDefaultInputFormat().inputFormatBySettingMode(newMode));
        } else {
            LDSDKLogger.e("Tried to update input format with new mode, but no current inputFormat or defaultInputFormat is set");
        }
    }

    /**
     * Returns the live set, so changes made by the caller change which packages verifyData
     * accepts.
     */
    public HashSet<DataFormat> getValidDataFormats() {
        return validDataFormats;
    }

    /**
     * Add a valid dataformat to this service.
     * @param validDataFormat
     */
    public void addValidDataFormat(DataFormat validDataFormat) {
        if (validDataFormats == null) {
            validDataFormats = new HashSet<>();
            validDataFormats.add(validDataFormat);
        } else {
            validDataFormats.add(validDataFormat);
        }
    }

    /**
     * Remove a valid dataformat from this service.
     * @param validDataFormat
     */
    public void removeValidDataFormat(DataFormat validDataFormat) {
        if (validDataFormats == null) {
            return;
        }

        validDataFormats.remove(validDataFormat);
    }

    public byte[] getValueData() {
        if (valueData == null) {
            return null;
        }

        // The clone keeps callers from altering the stored bytes.
        return valueData.clone();
    }

    public Number getNumberFromValueData() {
        return getNumberFromValueData(valueData);
    }

    /**
     * get the number representation of the data in a service.
     * @param data from a notification.
     * @return Number if valid data is found
     */
    public Number getNumberFromValueData(byte[] data) {
        List<Number> values = getNumbersFromValueDataSet(data);
        if (values == null) {
            return null;
        }

        // A format with several data sets cannot be one number; e.g. three sets give a list of
        // three, and this returns null after a warning.
        if (values.size() != 1) {
            String errorMessage = String.format(
                    "Cannot get value from service %s as as a number, the active data format is %s",
                    this.getServiceName(), dataFormatForInputFormat(inputFormat));
            LDSDKLogger.w(errorMessage);
            return null;
        }

        return values.get(0);
    }

    /**
     * Get the a number representation of the data in a service.
     * @return
     */
    public List<Number> getNumbersFromValueDataSet() {
        return getNumbersFromValueDataSet(valueData);
    }

    /**
     * Get the number representation of the data in a service.
     * @param data
     * @return
     */
    public List<Number> getNumbersFromValueDataSet(byte[] data) {
        if (data == null) {
            return null;
        }

        // Returns null rather than throwing when there is no data, no matching format or a length
        // mismatch.
        DataFormat dataFormat = dataFormatForInputFormat(inputFormat);
        if (dataFormat == null) {
            return null;
        }

        try {
            verifyData(data, dataFormat);
        } catch (LDSDKError e) {
            return null;
        }

        List<Number> values = new ArrayList<Number>(dataFormat.getDataSetCount());
        // Set i starts at i times the set size; e.g. 8 bytes holding two 4-byte sets are read as
        // bytes 0-3 and 4-7.
        for (int i = 0; i < dataFormat.getDataSetCount(); i++) {
            int start = i * dataFormat.getDataSetSize();
            byte[] dataSet = Arrays.copyOfRange(data, start, start + dataFormat.getDataSetSize());

            // Raw and percentage sets are decoded as signed integers, and every other unit as a
            // 32-bit float.
            if (dataFormat.getUnit() == InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_RAW || dataFormat.getUnit() == InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_PERCENTAGE) {
                values.add(getIntegerFromData(dataSet));
            } else {
                values.add(getFloatFromData(dataSet));
            }
        }

        return values;
    }

    public float getFloatFromData(byte[] data) {
        // Only exactly 4 bytes hold one float; data of any other length gives 0.
        if (data.length != 4) {
            return 0;
        } else {
            // Decodes little-endian IEEE 754 single precision.
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            return buffer.getFloat();
        }
    }

    /**
     * Sign-extends 1, 2 or 4 little-endian bytes; e.g. the single byte 0xFF gives -1, and the
     * bytes 0x10 0x00 give 16. Other lengths log a warning and give 0.
     */
    public Integer getIntegerFromData(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        if (data.length == 1) {
            return (int)buffer.get();
        } else if (data.length == 2) {
            return (int)buffer.getShort();
        } else if (data.length == 4) {
            return buffer.getInt();
        } else {
            LDSDKLogger.w(String.format("Cannot parse service value as singned int, data with size %d too big", data.length));
            return 0;
        }
    }

    /**
     * Both give 0 until value data has been received.
     */
    public long getValueAsInteger() {
        // Reads all of valueData as one integer whatever the data format, so it only works for
        // packages of 1, 2 or 4 bytes.
        return valueData == null ? 0 : getIntegerFromData(valueData);
    }

    public float getValueAsFloat() {
        return valueData == null ? 0 : getFloatFromData(valueData);
    }

    public void sendReadValueRequest() {
        // The connect id is narrowed to a byte before it is passed to IO.
        io.readValueForConnectId((byte) connectInfo.getConnectId());
    }

    public void sendResetStateRequest() {
        io.resetStateForConnectId((byte) connectInfo.getConnectId());
    }

    public void writeData(byte[] data) {
        // Takes the connect id from inputFormat, so an input format must have been received first.
        io.writeData(data, (byte) inputFormat.getConnectId());
    }

    //region IOCallbackListener
    @Override
    public void didReceiveInputFormat(IO io, InputFormat inputFormat) {
        // A repeat of the same format triggers nothing; only a new or changed format is handled.
        if (this.inputFormat == null || !this.inputFormat.equals(inputFormat)) {
            handleUpdatedInputFormat(inputFormat);
        }
    }

    public void handleUpdatedInputFormat(InputFormat newInputFormat) {
        InputFormat oldFormat = this.inputFormat;
        this.inputFormat = newInputFormat;
        // Listeners get both the old and the new format; the old one is null the first time.
        callbackHelper.performDidUpdateInputFormatCallback(this, oldFormat, this.inputFormat);

        // A fresh read is requested so that valueData catches up with the new mode and unit.
        sendReadValueRequest();
    }

    @Override
    public void didReceiveValueData(IO io, byte[] data) {
        // Packages that come before any input format, null packages and packages equal to the
        // stored bytes are dropped, so value callbacks fire only on change.
        if (inputFormat == null || data == null || Arrays.equals(valueData, data)) {
            return;
        }

        try {
            handleUpdatedValueData(data);
        } catch (LDSDKError error) {
            // Validation failures are logged rather than rethrown, and the stored value stays as
            // it was.
            LDSDKLogger.e(error.getMessage());
        }
    }

    public void handleUpdatedValueData(byte[] newValue) throws LDSDKError {
        // Validation happens before valueData is replaced, so a rejected package never becomes the
        // current value.
        verifyData(newValue);
        byte[] oldValue = valueData;
        // The copy keeps later changes to the caller's array out of the stored value.
        valueData = Arrays.copyOf(newValue, newValue.length);
        callbackHelper.performDidUpdateValueDataCallback(this, oldValue, valueData);
    }
    //endregion

    /**
     *  Callback
     */
    public void registerCallbackListener(ServiceCallbackListener callbackListener) {
        callbackHelper.registerCallbackListener(callbackListener);
    }

    public void unregisterCallbackListener(ServiceCallbackListener callbackListener) {
        callbackHelper.unregisterCallbackListener(callbackListener);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LegoService service = (LegoService) o;

        // Services are equal when they have the same class and equal ConnectInfo; hashCode uses
        // ConnectInfo alone to match.
        if (connectInfo != null ? !connectInfo.equals(service.connectInfo) : service.connectInfo != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return (connectInfo != null ? connectInfo.hashCode() : 0);
    }

    /**
     * Subclasses override this; the name appears in error and log messages.
     */
    public String getServiceName() {
        return "Undefined";
    }
}
