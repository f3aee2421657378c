/*
 * Fans service events out to listeners: a service registers listeners, then calls a perform
 * method, which hands the same arguments to each listener in turn. Because the set is a
 * CopyOnWriteArraySet, listeners may register or unregister from another thread, or from inside a
 * callback, while a dispatch is running. Each loop walks the snapshot taken when it began, so such
 * a change takes effect from the next perform call. Listeners are called in registration order. An
 * exception thrown by one listener propagates to the caller and skips the listeners after it.
 */
package dk.alnolin.devicesdk.services;

import dk.alnolin.devicesdk.input_output.InputFormat;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Holds a service's listeners; each perform… method calls every registered listener. A listener
 * registered twice is called once.
 */
public class LegoServiceCallbackHelper {
    /**
     * Duplicates are decided by the listener's equals.
     */
    private final Set<ServiceCallbackListener> callbackListeners = new CopyOnWriteArraySet<>();

    public void registerCallbackListener(ServiceCallbackListener callbackListener) {
        // Adding a listener already in the set leaves the set, and the call order, unchanged.
        callbackListeners.add(callbackListener);
    }

    public void unregisterCallbackListener(ServiceCallbackListener callbackListener) {
        // Removing a listener that is not registered does nothing.
        callbackListeners.remove(callbackListener);
    }

    public void performDidUpdateValueDataCallback(LegoService service, byte[] oldValue, byte[] newValue) {
        // The iterator reads a snapshot, so a listener removed during this loop can still be
        // called once.
        for (ServiceCallbackListener listener : callbackListeners) {
            listener.didUpdateValueData(service, oldValue, newValue);
        }
    }

    public void performDidUpdateInputFormatCallback(LegoService service, InputFormat oldFormat, InputFormat newFormat) {
        for (ServiceCallbackListener listener : callbackListeners) {
            listener.didUpdateInputFormat(service, oldFormat, newFormat);
        }
    }

    /**
     * Passes both readings so a listener can compare them without keeping its own state.
     */
    public void performDidUpdateMotionSensorDistanceCallback(MotionSensor motionSensor, float oldDistance, float newDistance) {
        for (ServiceCallbackListener listener : callbackListeners) {
            listener.didUpdateMotionSensorDistance(motionSensor, oldDistance, newDistance);
        }
    }

    /**
     * Only the new count is passed; there is no old value, unlike distance.
     */
    public void performDidUpdateMotionSensorCountCallback(MotionSensor motionSensor, int count) {
        for (ServiceCallbackListener listener : callbackListeners) {
            listener.didUpdateMotionSensorCount(motionSensor, count);
        }
    }

    /**
     * The current and voltage callbacks pass just the new reading.
     */
    public void performDidUpdateMilliAmps(CurrentSensor currentSensor, float milliAmps) {
        for (ServiceCallbackListener listener : callbackListeners) {
            listener.didUpdateMilliAmps(currentSensor, milliAmps);
        }
    }

    public void performDidUpdateMilliVolts(VoltageSensor voltageSensor, float milliVolts) {
        for (ServiceCallbackListener listener : callbackListeners) {
            listener.didUpdateMilliVolts(voltageSensor, milliVolts);
        }
    }

    public void performDidUpdateTiltSensorAngleCallback(TiltSensor tiltSensor, TiltSensor.TiltSensorAngle oldAngle, TiltSensor.TiltSensorAngle newAngle) {
        for (ServiceCallbackListener listener : callbackListeners) {
            listener.didUpdateTiltSensorAngle(tiltSensor, oldAngle, newAngle);
        }
    }

    public void performDidUpdateTiltSensorDirectionCallback(TiltSensor tiltSensor, TiltSensor.TiltSensorDirection oldDirection, TiltSensor.TiltSensorDirection newDirection) {
        for (ServiceCallbackListener listener : callbackListeners) {
            listener.didUpdateTiltSensorDirection(tiltSensor, oldDirection, newDirection);
        }
    }

    public void performDidUpdateTiltSensorCrashCallback(TiltSensor tiltSensor, TiltSensor.TiltSensorCrash oldCrash, TiltSensor.TiltSensorCrash newCrash) {
        for (ServiceCallbackListener listener : callbackListeners) {
            listener.didUpdateTiltSensorCrash(tiltSensor, oldCrash, newCrash);
        }
    }

    /**
     * The colours are Integer so that a null old colour passes through unchanged.
     */
    public void performDidUpdateRGBLightColorCallback(RGBLight rgbLight, Integer oldColor, Integer newColor) {
        for (ServiceCallbackListener listener : callbackListeners) {
            listener.didUpdateRGBLightColor(rgbLight, oldColor, newColor);
        }
    }

    /**
     * The old and new index are passed as the service supplies them, with no check that they
     * differ.
     */
    public void performDidUpdateRGBLightColorIndexCallback(RGBLight rgbLight, int oldColorIndex, int newColorIndex) {
        for (ServiceCallbackListener listener : callbackListeners) {
            listener.didUpdateRGBLightColorIndex(rgbLight, oldColorIndex, newColorIndex);
        }
    }
}
