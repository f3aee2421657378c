package dk.alnolin.devicesdk.bluetooth;

import android.bluetooth.BluetoothGattCallback;

/**
 * The base of the SDK's GATT callbacks.
 */
public abstract class BaseBluetoothGattCallback extends BluetoothGattCallback {
}
