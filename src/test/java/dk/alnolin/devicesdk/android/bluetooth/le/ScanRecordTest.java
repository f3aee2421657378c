package dk.alnolin.devicesdk.android.bluetooth.le;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.ParcelUuid;

import dk.alnolin.devicesdk.utils.ByteUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The advert parsing that scanning rests on: the AD structures the hub's advert does not
 * use, UUIDs in their 128-bit form, and a malformed tail that keeps what came before it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanRecordTest {

    @Test
    public void parsesTheStructuresAndKeepsWhatCameBeforeAMalformedOne() {
        byte[] bytes = ByteUtils.fromHexString(
                "05020F180A18" // incomplete list of 16-bit UUIDs 0x180F, 0x180A
                + "072078563412AABB" // service data under the 32-bit UUID 0x12345678
                + "050841424344" // short local name "ABCD"
                + "05FF97030102" // manufacturer 0x0397, data 01 02
                + "0903FFFF"); // a list that runs past the end

        ScanRecord record = ScanRecord.parseFromBytes(bytes);

        assertEquals(List.of(ParcelUuid.fromString("0000180f-0000-1000-8000-00805f9b34fb"),
                ParcelUuid.fromString("0000180a-0000-1000-8000-00805f9b34fb")), record.getServiceUuids());
        assertArrayEquals(new byte[]{(byte) 0xAA, (byte) 0xBB},
                record.getServiceData(ParcelUuid.fromString("12345678-0000-1000-8000-00805f9b34fb")));
        assertEquals("ABCD", record.getDeviceName());
        assertArrayEquals(new byte[]{1, 2}, record.getManufacturerSpecificData().get(0x0397));
        assertSame(bytes, record.getBytes());
    }
}
