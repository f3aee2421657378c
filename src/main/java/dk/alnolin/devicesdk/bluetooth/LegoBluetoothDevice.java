package dk.alnolin.devicesdk.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import dk.alnolin.devicesdk.android.bluetooth.le.ScanRecord;
import dk.alnolin.devicesdk.device.LegoDevice;

/**
 * A device reached over Bluetooth LE: its advert, its signal strength and the GATT operations
 * that the IO of the device needs.
 */
public interface LegoBluetoothDevice extends LegoDevice {

    /**
     * @return the median of the latest RSSI samples from the device's adverts
     */
    int getRSSIValue();

    /**
     * @return the latest advert received from the device
     */
    ScanRecord getScanRecord();

    BluetoothDevice getAndroidBluetoothDevice();

    /**
     * Turns notifications for the characteristic on or off, on the phone and on the device.
     */
    void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled);

    /**
     * Queues a write of the value to the characteristic with the given write type
     * (<code>BluetoothGattCharacteristic.WRITE_TYPE_...</code>).
     */
    void addWriteOfCharacteristicToQueue(BluetoothGattCharacteristic characteristic, byte[] value, int type);
}
