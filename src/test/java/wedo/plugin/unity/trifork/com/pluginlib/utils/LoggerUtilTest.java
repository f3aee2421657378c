package wedo.plugin.unity.trifork.com.pluginlib.utils;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Process;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import wedo.plugin.unity.trifork.com.pluginlib.PluginTestSupport;


/**
 * Job 13: side-loaded builds dump the log into Documents/WeDo and tell the user where it is.
 */
public class LoggerUtilTest extends PluginTestSupport {

    private final File log = new File(EXTERNAL, "Documents/WeDo/wedo-" + Process.myPid() + ".log");
    private final String command = "logcat -d -v threadtime -f " + log.getAbsolutePath();
    private Activity activity;

    @Before
    public void setUp() {
        activity = start();
    }

    @Test
    public void sideLoadedBuildDumpsTheLogIntoDocuments() {
        LoggerUtil.writeLogFile(activity);

        assertTrue(log.getParentFile().isDirectory());
        assertTrue(logged("Executing command '" + command + "'"));
        // A host without logcat cannot start the dump: the toast tells of the file only when it started.
        boolean started = !logged("Failed writing log to file " + log.getAbsolutePath());
        assertEquals(started, ShadowToast.showedToast("Log available in file " + log.getAbsolutePath() + " (non-store build msg)"));
    }

    @Test
    public void storeInstalledBuildWritesNoLog() {
        storeInstalled();

        LoggerUtil.writeLogFile(activity);

        assertFalse(log.getParentFile().exists());
        assertFalse(logged(command));
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
