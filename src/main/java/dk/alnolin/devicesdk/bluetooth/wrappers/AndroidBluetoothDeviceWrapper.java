package dk.alnolin.devicesdk.bluetooth.wrappers;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

/**
 * The SDK's view of one remote Android <code>BluetoothDevice</code>.
 */
public interface AndroidBluetoothDeviceWrapper {

    String getName();

    /**
     * @return the Bluetooth hardware address of the device
     */
    String getAddress();

    BluetoothDevice getDevice();

    /**
     * Connects to the GATT server of the device; the callback receives the results.
     */
    BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback);
}
