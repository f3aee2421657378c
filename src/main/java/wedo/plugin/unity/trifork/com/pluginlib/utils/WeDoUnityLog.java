/*
 * Forwards every call to the android.util.Log method of the same level under the single tag
 * "WeDoUnity". Callers put their own class name into the message text. Each level takes a message
 * with or without a Throwable.
 */
package wedo.plugin.unity.trifork.com.pluginlib.utils;

import android.util.Log;

@SuppressWarnings("ALL")
public class WeDoUnityLog {

    private static final String TAG = "WeDoUnity";

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    public static void v(String msg, Throwable tr) {
        Log.v(TAG, msg, tr);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String msg, Throwable tr) {
        Log.d(TAG, msg, tr);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String msg, Throwable tr) {
        Log.i(TAG, msg, tr);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void w(String msg, Throwable tr) {
        Log.w(TAG, msg, tr);
    }

    /**
     * Logs only the Throwable's stack trace under the tag, with no message text.
     */
    public static void w(Throwable tr) {
        Log.w(TAG, tr);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }
}
