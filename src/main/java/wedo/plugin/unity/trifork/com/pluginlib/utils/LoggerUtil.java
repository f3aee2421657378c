/*
 * In sideloaded builds only, dumps the current logcat buffer into a per-process file in
 * UnityBinder's documents storage directory by running the logcat command. It then tells the user
 * the file's location with a toast when an activity is given.
 */
package wedo.plugin.unity.trifork.com.pluginlib.utils;

import android.app.Activity;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import wedo.plugin.unity.trifork.com.pluginlib.UnityBinder;

public class LoggerUtil {
    private static String TAG = LoggerUtil.class.getSimpleName();
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    private static final String dateTimeString = sdf.format(new Date());

    public static void writeLogFile(Activity activity) {
        if (!AndroidUtils.isSideLoaded()) {
            return;
        }
        File documentsStorageDir = UnityBinder.getDocumentsStorageDir();
        // Create the storage directory if it does not exist
        if (!documentsStorageDir.exists()) {
            documentsStorageDir.mkdirs();
        }

        // The directory is checked again because mkdirs may fail, or the path may exist as a file;
        // either way nothing is written.
        if (!(documentsStorageDir.exists() && documentsStorageDir.isDirectory())) {
            return;
        }

        int pid = android.os.Process.myPid();

        // Named by process id, so pid 1234 gives wedo-1234.log. A second call in the same process
        // deletes and rewrites the same file.
        File logFile = new File(documentsStorageDir, "wedo-" + pid + ".log");

        try {
            if (logFile.exists()) {
                logFile.delete();
            }

            // -d dumps the buffer and exits, -v threadtime adds thread ids and timestamps, and -f
            // writes to the file.
            String command = "logcat -d -v threadtime -f " + logFile.getAbsolutePath();
            WeDoUnityLog.i(TAG + "::Executing command '" + command + "'");
            // exec does not wait for logcat to finish, so the toast can appear before the file is
            // complete. Only a failure to start the command reaches the catch.
            Runtime.getRuntime().exec(command);

            if (activity != null) {
                Toast.makeText(activity, "Log available in file " + logFile.getAbsolutePath() + " (non-store build msg)", Toast.LENGTH_LONG).show();
            }
        } catch (IOException e) {
            WeDoUnityLog.e(TAG + "::Failed writing log to file " + logFile.getAbsolutePath(), e);
        }
    }
}
