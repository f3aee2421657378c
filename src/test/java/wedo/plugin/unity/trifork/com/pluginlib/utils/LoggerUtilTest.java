/*
 * Checks LoggerUtil.writeLogFile, which is expected to run logcat into a per-process file under
 * Documents/WeDo and show a toast naming the file. A store-installed build is expected to do none
 * of this.
 */
package wedo.plugin.unity.trifork.com.pluginlib.utils;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Process;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;

import wedo.plugin.unity.trifork.com.pluginlib.PluginTestSupport;


/**
 * Side-loaded builds dump the log into Documents/WeDo and tell the user where it is.
 */
public class LoggerUtilTest extends PluginTestSupport {

    /**
     * The process id in the name must match the file LoggerUtil is expected to build.
     */
    private final File log = new File(EXTERNAL, "Documents/WeDo/wedo-" + Process.myPid() + ".log");
    /**
     * The exact command line is expected both in the log and inside the dumped file.
     */
    private final String command = "logcat -d -v threadtime -f " + log.getAbsolutePath();
    private Activity activity;

    @Before
    public void setUp() {
        activity = start();
    }

    @Test
    public void sideLoadedBuildDumpsTheLogIntoDocuments() throws Exception {
        LoggerUtil.writeLogFile(activity);

        assertTrue(logged("Executing command '" + command + "'"));
        assertTrue(ShadowToast.showedToast("Log available in file " + log.getAbsolutePath() + " (non-store build msg)"));
        // The dump runs on without being waited for.
        for (int i = 0; i < 50 && log.length() == 0; i++) {
            Thread.sleep(100);
        }
        // The polling allows up to 50 × 100 ms, about five seconds, and the dump is expected to
        // include the logged command itself.
        assertTrue(read(new FileInputStream(log)).contains(command));
    }

    @Test
    public void storeInstalledBuildWritesNoLog() {
        storeInstalled();

        LoggerUtil.writeLogFile(activity);

        // Not even the Documents/WeDo folder is expected to be created on this path.
        assertFalse(log.getParentFile().exists());
        assertFalse(logged(command));
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
