/*
 * Adapts one Android BluetoothDevice to AndroidBluetoothDeviceWrapper by forwarding each call to
 * it unchanged, holding no state beyond that device.
 */
package dk.alnolin.devicesdk.bluetooth.wrappers;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

/**
 * Wraps an Android <code>BluetoothDevice</code> found by a scan.
 */
public class AndroidBluetoothDeviceWrapperImpl implements AndroidBluetoothDeviceWrapper {

    private final BluetoothDevice device;

    public AndroidBluetoothDeviceWrapperImpl(BluetoothDevice device) {
        // The device must not be null: every method except getDevice dereferences it.
        this.device = device;
    }

    @Override
    public String getName() {
        return device.getName();
    }

    @Override
    public String getAddress() {
        return device.getAddress();
    }

    @Override
    public BluetoothDevice getDevice() {
        return device;
    }

    @Override
    public BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
        return device.connectGatt(context, autoConnect, callback);
    }
}
