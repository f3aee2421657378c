/*
 * Adapts Android's BluetoothAdapter for BLE scanning behind the AndroidBluetoothAdapterWrapper
 * interface. The constructor gets the adapter from the system BluetoothManager. Each scan hit is
 * wrapped in an AndroidBluetoothDeviceWrapperImpl, its raw advertisement bytes are parsed into a
 * ScanRecord, and the result is passed to the listener. That listener must be set through
 * connectCallbackListener before startLeScan is called.
 */
package dk.alnolin.devicesdk.bluetooth.wrappers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import dk.alnolin.devicesdk.android.bluetooth.le.ScanRecord;

/**
 * Wraps the interactions with the Android Bluetooth manager.
 */
public class AndroidBluetoothAdapterWrapperImpl implements AndroidBluetoothAdapterWrapper {

    /**
     * Stays null until connectCallbackListener is called; onLeScan uses it without a check.
     */
    private AndroidBluetoothScanCallbackListener listener = null;

    /**
     * The same callback instance is passed to start and stop, because stopLeScan identifies the
     * scan to end by its callback.
     */
    private final BluetoothAdapter.LeScanCallback leScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public synchronized void onLeScan(final BluetoothDevice device, final int rssi,
                                                  byte[] scanRecord) {

                    AndroidBluetoothDeviceWrapper wrapper =
                            new AndroidBluetoothDeviceWrapperImpl(device);

                    // The parser works on its own copy rather than on the array passed in by the
                    // platform.
                    byte[] scanRecordCopy = scanRecord.clone();

                    ScanRecord parsedScanRecord = ScanRecord.parseFromBytes(scanRecordCopy);

                    listener.onLeScan(wrapper, rssi, parsedScanRecord);
                }
            };

    private final BluetoothAdapter adapter;

    /**
     * Constructor for this wrapper.
     *
     * @param context
     * @throws IllegalStateException if the <code>BluetoothManager</code> cannot be loaded
     */
    public AndroidBluetoothAdapterWrapperImpl(Context context) throws IllegalStateException {

        BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

        if (bluetoothManager == null) {
            throw new IllegalStateException("getSystemService() retuned null");
        }

        // getAdapter returns null on hardware without Bluetooth; isBluetoothAvailable reports that
        // case, and the other methods would then throw.
        this.adapter = bluetoothManager.getAdapter();
    }

    @Override
    public void startLeScan() {
        this.adapter.startLeScan(leScanCallback);
    }

    @Override
    public void stopLeScan() {
        this.adapter.stopLeScan(leScanCallback);
    }

    @Override
    public boolean isBluetoothAvailable() {
        return this.adapter != null;
    }

    @Override
    public boolean isBluetoothEnabledOnDevice() {
        return this.adapter.isEnabled();
    }

    @Override
    public void connectCallbackListener(AndroidBluetoothScanCallbackListener listener) {
        this.listener = listener;
    }
}
