package dk.alnolin.devicesdk.input_output;

import dk.alnolin.devicesdk.device.ConnectInfo;

/**
 * Receives what an IO reads from the device for one connect id.
 */
public interface IOCallbackListener {

    /**
     * The IO asks for the listener's connect info to know which connect id it listens to.
     */
    ConnectInfo didRequestConnectInfo(IO io);

    void didReceiveInputFormat(IO io, InputFormat inputFormat);

    void didReceiveValueData(IO io, byte[] data);
}
