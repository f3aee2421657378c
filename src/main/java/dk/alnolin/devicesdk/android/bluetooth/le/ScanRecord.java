package dk.alnolin.devicesdk.android.bluetooth.le;

import android.os.ParcelUuid;
import android.util.SparseArray;

import dk.alnolin.devicesdk.logging.LDSDKLogger;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The parsed content of a Bluetooth LE advert (with its scan response), as the legacy LE scan
 * callback hands it over in raw bytes. The bytes are a run of AD structures: one length byte
 * (counting the type byte and the data), one AD type byte, then the data. A length of 0 ends the
 * significant part; the rest is padding.
 */
public class ScanRecord {

    // AD types read here (Bluetooth Assigned Numbers, Generic Access Profile).
    private static final int AD_TYPE_FLAGS = 0x01;
    private static final int AD_TYPE_SERVICE_UUIDS_16_BIT_INCOMPLETE = 0x02;
    private static final int AD_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE = 0x03;
    private static final int AD_TYPE_SERVICE_UUIDS_32_BIT_INCOMPLETE = 0x04;
    private static final int AD_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE = 0x05;
    private static final int AD_TYPE_SERVICE_UUIDS_128_BIT_INCOMPLETE = 0x06;
    private static final int AD_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE = 0x07;
    private static final int AD_TYPE_LOCAL_NAME_SHORT = 0x08;
    private static final int AD_TYPE_LOCAL_NAME_COMPLETE = 0x09;
    private static final int AD_TYPE_TX_POWER_LEVEL = 0x0A;
    private static final int AD_TYPE_SERVICE_DATA_16_BIT = 0x16;
    private static final int AD_TYPE_SERVICE_DATA_32_BIT = 0x20;
    private static final int AD_TYPE_SERVICE_DATA_128_BIT = 0x21;
    private static final int AD_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    /**
     * 16- and 32-bit UUIDs are short forms of xxxxxxxx-0000-1000-8000-00805f9b34fb, the Bluetooth
     * base UUID.
     */
    private static final long BASE_UUID_LEAST_SIGNIFICANT_BITS = 0x800000805F9B34FBL;
    private static final long BASE_UUID_MOST_SIGNIFICANT_BITS_LOW_PART = 0x0000000000001000L;

    private final byte[] bytes;
    private List<ParcelUuid> serviceUuids = null;
    private final Map<ParcelUuid, byte[]> serviceData = new HashMap<>();
    private SparseArray<byte[]> manufacturerSpecificData = null;
    private String deviceName = null;

    private ScanRecord(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Parses the raw advert. A structure that runs past the end of the bytes stops the parsing:
     * the record keeps what was read before it, so a malformed advert never throws.
     */
    public static ScanRecord parseFromBytes(byte[] scanRecord) {
        ScanRecord record = new ScanRecord(scanRecord);
        int position = 0;
        while (position < scanRecord.length) {
            int length = scanRecord[position] & 0xFF;
            if (length == 0) {
                break;
            }
            if (position + 1 + length > scanRecord.length) {
                LDSDKLogger.w(String.format("Malformed advert: structure at %d with length %d runs past the end (%d bytes)", position, length, scanRecord.length));
                break;
            }
            int type = scanRecord[position + 1] & 0xFF;
            int dataStart = position + 2;
            int dataLength = length - 1;
            record.parseStructure(type, scanRecord, dataStart, dataLength);
            position += 1 + length;
        }
        return record;
    }

    private void parseStructure(int type, byte[] source, int start, int length) {
        switch (type) {
            case AD_TYPE_SERVICE_UUIDS_16_BIT_INCOMPLETE:
            case AD_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE:
                addServiceUuids(source, start, length, 2);
                break;
            case AD_TYPE_SERVICE_UUIDS_32_BIT_INCOMPLETE:
            case AD_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE:
                addServiceUuids(source, start, length, 4);
                break;
            case AD_TYPE_SERVICE_UUIDS_128_BIT_INCOMPLETE:
            case AD_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE:
                addServiceUuids(source, start, length, 16);
                break;
            case AD_TYPE_LOCAL_NAME_SHORT:
            case AD_TYPE_LOCAL_NAME_COMPLETE:
                deviceName = new String(source, start, length, StandardCharsets.UTF_8);
                break;
            case AD_TYPE_SERVICE_DATA_16_BIT:
                addServiceData(source, start, length, 2);
                break;
            case AD_TYPE_SERVICE_DATA_32_BIT:
                addServiceData(source, start, length, 4);
                break;
            case AD_TYPE_SERVICE_DATA_128_BIT:
                addServiceData(source, start, length, 16);
                break;
            case AD_TYPE_MANUFACTURER_SPECIFIC_DATA:
                // The company identifier comes first, 2 bytes little-endian.
                if (length >= 2) {
                    if (manufacturerSpecificData == null) {
                        manufacturerSpecificData = new SparseArray<>();
                    }
                    int companyId = (source[start] & 0xFF) | ((source[start + 1] & 0xFF) << 8);
                    manufacturerSpecificData.put(companyId, copy(source, start + 2, length - 2));
                }
                break;
            case AD_TYPE_FLAGS:
            case AD_TYPE_TX_POWER_LEVEL:
                // Known, but not read by the SDK.
                break;
            default:
                break;
        }
    }

    /**
     * A list may hold several UUIDs of one size; a trailing part shorter than a UUID is skipped.
     */
    private void addServiceUuids(byte[] source, int start, int length, int uuidLength) {
        if (serviceUuids == null) {
            serviceUuids = new ArrayList<>();
        }
        for (int offset = 0; offset + uuidLength <= length; offset += uuidLength) {
            serviceUuids.add(uuidFromLittleEndian(source, start + offset, uuidLength));
        }
    }

    /**
     * Service data starts with the service's UUID (little-endian), the rest is the data. It is
     * kept under the full 128-bit form of the UUID.
     */
    private void addServiceData(byte[] source, int start, int length, int uuidLength) {
        if (length < uuidLength) {
            return;
        }
        ParcelUuid uuid = uuidFromLittleEndian(source, start, uuidLength);
        serviceData.put(uuid, copy(source, start + uuidLength, length - uuidLength));
    }

    /**
     * Turns a 2-, 4- or 16-byte little-endian UUID into its full 128-bit form.
     */
    private static ParcelUuid uuidFromLittleEndian(byte[] source, int start, int uuidLength) {
        if (uuidLength == 16) {
            long leastSignificant = 0;
            long mostSignificant = 0;
            for (int i = 7; i >= 0; i--) {
                leastSignificant = (leastSignificant << 8) | (source[start + i] & 0xFF);
                mostSignificant = (mostSignificant << 8) | (source[start + 8 + i] & 0xFF);
            }
            return new ParcelUuid(new UUID(mostSignificant, leastSignificant));
        }
        long shortUuid = 0;
        for (int i = uuidLength - 1; i >= 0; i--) {
            shortUuid = (shortUuid << 8) | (source[start + i] & 0xFF);
        }
        long mostSignificant = (shortUuid << 32) | BASE_UUID_MOST_SIGNIFICANT_BITS_LOW_PART;
        return new ParcelUuid(new UUID(mostSignificant, BASE_UUID_LEAST_SIGNIFICANT_BITS));
    }

    private static byte[] copy(byte[] source, int start, int length) {
        byte[] result = new byte[length];
        System.arraycopy(source, start, result, 0, length);
        return result;
    }

    /**
     * The advertised service UUIDs, each in its 128-bit form, or null when the advert lists none.
     */
    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }

    /**
     * The service data advertised under the given 128-bit UUID, or null.
     */
    public byte[] getServiceData(ParcelUuid serviceDataUuid) {
        return serviceData.get(serviceDataUuid);
    }

    /**
     * Manufacturer specific data keyed by company identifier, or null when the advert has none.
     */
    public SparseArray<byte[]> getManufacturerSpecificData() {
        return manufacturerSpecificData;
    }

    /**
     * The complete or shortened local name, or null.
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * The raw bytes the record was parsed from.
     */
    public byte[] getBytes() {
        return bytes;
    }
}
