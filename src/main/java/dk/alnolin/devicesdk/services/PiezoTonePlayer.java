package dk.alnolin.devicesdk.services;

import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.input_output.IO;
import dk.alnolin.devicesdk.logging.LDSDKLogger;

/**
 * The hub's piezo: plays a tone of a frequency for a duration, or stops the tone playing.
 */
public class PiezoTonePlayer extends LegoService {
    private static final String SERVICE_PIEZO_TONE_PLAYER_NAME = "Piezo Tone Player";

    private PiezoTonePlayer(ConnectInfo connectInfo, IO io) {
        super(connectInfo, io);
    }

    public static PiezoTonePlayer createService(ConnectInfo connectInfo, IO io) {
        return new PiezoTonePlayer(connectInfo, io);
    }

    /**
     * @param frequency the tone in Hz
     * @param milliseconds how long the tone plays
     */
    public void playFrequency(int frequency, int milliseconds) {
        LDSDKLogger.d(String.format("Playing %d Hz for %d ms on connectID %d", frequency, milliseconds, connectInfo.getConnectId()));
        io.writePiezoToneFrequency(frequency, milliseconds, connectInfo.getConnectId());
    }

    public void stopPlaying() {
        io.writePiezoToneStop(connectInfo.getConnectId());
    }

    @Override
    public String getServiceName() {
        return SERVICE_PIEZO_TONE_PLAYER_NAME;
    }
}
