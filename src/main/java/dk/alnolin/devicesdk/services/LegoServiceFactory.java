/*
 * Picks the LegoService subclass for a newly attached IO by switching on its connect info's type.
 * Each branch calls that class's createService with the same connect info and IO. The resulting
 * service is linked to the owning device before it is returned.
 */
package dk.alnolin.devicesdk.services;

import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.device.LegoDevice;
import dk.alnolin.devicesdk.input_output.IO;

/**
 * Makes the service for an attached IO from its type; a type without a service class of its own
 * gets a plain LegoService.
 */
public class LegoServiceFactory {

    public static LegoService create(ConnectInfo connectInfo, IO io, LegoDevice device) {
        LegoService service;
        // A null connectInfo, or a null type, throws NullPointerException here.
        switch (connectInfo.getType()) {
            case IO_TYPE_MOTOR:
                service = Motor.createService(connectInfo, io);
                break;
            case IO_TYPE_MOTION_SENSOR:
                service = MotionSensor.createService(connectInfo, io);
                break;
            case IO_TYPE_TILT_SENSOR:
                service = TiltSensor.createService(connectInfo, io);
                break;
            case IO_TYPE_RGB_LIGHT:
                service = RGBLight.createService(connectInfo, io);
                break;
            case IO_TYPE_PIEZO_TONE_PLAYER:
                service = PiezoTonePlayer.createService(connectInfo, io);
                break;
            case IO_TYPE_VOLTAGE:
                service = VoltageSensor.createService(connectInfo, io);
                break;
            case IO_TYPE_CURRENT:
                service = CurrentSensor.createService(connectInfo, io);
                break;
            default:
                // Any type not listed above ends up here, including types the enum may gain later.
                service = LegoService.createService(connectInfo, io);
                break;
        }

        // This runs after every branch, so callers always receive a service that already knows its
        // device.
        service.setDevice(device);
        return service;
    }
}
