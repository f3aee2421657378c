package dk.alnolin.devicesdk.unity;

/**
 * Helpers for the values WrapperSerialization hands to Unity.
 */
public class WrapperUtils {

    /**
     * Unity reads these values as strings, so a missing value is sent as "" rather than null.
     */
    public static String objectToString(Object object) {
        return object != null ? object.toString() : "";
    }
}
