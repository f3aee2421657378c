package dk.alnolin.devicesdk.bluetooth.wrappers;

import dk.alnolin.devicesdk.android.bluetooth.le.ScanRecord;

/**
 * Wrapper for the <code>android.bluetooth.BluetoothAdapter.LeScanCallback</code> interface.
 */
public interface AndroidBluetoothScanCallbackListener {

    /**
     * @param device the remote bluetooth device that was found
     * @param rssi The received signal strength in dB
     * @param scanRecord the content of the advertisement record. Note that the Android raw bytes
     *           are not returned but instead a parsed <code>ScanRecord</code> object is.
     */
    void onLeScan(AndroidBluetoothDeviceWrapper device, int rssi, ScanRecord scanRecord);
}
