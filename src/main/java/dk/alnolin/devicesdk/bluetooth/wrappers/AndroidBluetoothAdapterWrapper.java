package dk.alnolin.devicesdk.bluetooth.wrappers;

/**
 * The SDK's view of the Android Bluetooth adapter: LE scanning and the adapter's state.
 */
public interface AndroidBluetoothAdapterWrapper {

    /**
     * Starts an LE scan; results go to the listener set with connectCallbackListener.
     */
    void startLeScan();

    void stopLeScan();

    /**
     * @return true if the device has a Bluetooth adapter
     */
    boolean isBluetoothAvailable();

    /**
     * @return true if the adapter is turned on
     */
    boolean isBluetoothEnabledOnDevice();

    /**
     * Sets the listener that receives the parsed scan results.
     */
    void connectCallbackListener(AndroidBluetoothScanCallbackListener listener);
}
