/*
 * Looks up a characteristic on a GATT service and turns the property bits of a characteristic into
 * readable names for logging.
 */
package dk.alnolin.devicesdk.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Small helpers for GATT services and characteristics.
 */
public class BluetoothHelper {

    /**
     * @return the service's characteristic with this UUID, or null if the service has none
     */
    public static BluetoothGattCharacteristic create(UUID uuid, BluetoothGattService service) {
        // BluetoothIO's constructor checks for this null before it turns on notifications.
        return service.getCharacteristic(uuid);
    }

    /**
     * Names the property bits that are set, e.g. 0x12 gives [READ, NOTIFY].
     */
    public static List<String> arrayOfStringsFromCharacteristicProperties(int properties) {
        // Names come out in bit order from low to high, for example 0x0C gives [WRITE_NO_RESPONSE,
        // WRITE]. Bits outside these eight are ignored, and 0 gives an empty list.
        List<String> names = new ArrayList<>();
        if ((properties & BluetoothGattCharacteristic.PROPERTY_BROADCAST) != 0) {
            names.add("BROADCAST");
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
            names.add("READ");
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
            names.add("WRITE_NO_RESPONSE");
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
            names.add("WRITE");
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            names.add("NOTIFY");
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
            names.add("INDICATE");
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) != 0) {
            names.add("SIGNED_WRITE");
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) != 0) {
            names.add("EXTENDED_PROPS");
        }
        return names;
    }
}
