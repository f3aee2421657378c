package dk.alnolin.devicesdk.logging;

import android.util.Log;

/**
 * The SDK's log: every message goes to android.util.Log under the single tag "LDSDK".
 */
public class LDSDKLogger {

    private static final String TAG = "LDSDK";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
