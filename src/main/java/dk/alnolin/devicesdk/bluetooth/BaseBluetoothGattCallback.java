package dk.alnolin.devicesdk.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

import dk.alnolin.devicesdk.logging.LDSDKLogger;

/**
 * The base of the SDK's GATT callbacks: it logs the connection and discovery events before the
 * subclass handles them.
 */
public abstract class BaseBluetoothGattCallback extends BluetoothGattCallback {

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        LDSDKLogger.d(String.format("onConnectionStateChange status %d, newState %d", status, newState));
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        LDSDKLogger.d(String.format("onServicesDiscovered status %d", status));
    }
}
