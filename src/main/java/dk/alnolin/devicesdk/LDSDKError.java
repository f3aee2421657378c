package dk.alnolin.devicesdk;

/**
 * An error reported by the SDK. It is unchecked, because it is thrown from GATT callbacks whose
 * platform signatures declare no exceptions.
 */
public class LDSDKError extends RuntimeException {

    public enum ErrorCode {
        INTERNAL_ERROR,
        BLUETOOTH_CONNECTION_ERROR,
        BLUETOOTH_CONNECTION_TIMEOUT,
        BLUETOOTH_UNSUPPORTED_FIRMWARE_VERSION,
        BLUETOOTH_INVALID_CHARACTERISTIC_PROPERTIES
    }

    private final ErrorCode errorCode;

    private LDSDKError(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public static LDSDKError deviceError(ErrorCode errorCode, String message) {
        return new LDSDKError(errorCode, message);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
