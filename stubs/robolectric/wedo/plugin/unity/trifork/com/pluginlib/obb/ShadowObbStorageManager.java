/*
 * Imitates StorageManager's OBB calls by unzipping each OBB into a temporary folder that serves as
 * its mount point, then posting the resulting state to the listener on the main looper.
 */
package wedo.plugin.unity.trifork.com.pluginlib.obb;

import android.os.Handler;
import android.os.Looper;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowStorageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the OS's OBB mounting, which Robolectric lacks: a shadow of StorageManager's OBB
 * calls. Mounting unpacks the OBB (a zip) into a folder of its own, which is the mount point;
 * like the OS, it reports the new state to the listener later, on the main looper.
 */
@Implements(StorageManager.class)
public class ShadowObbStorageManager extends ShadowStorageManager {

    private static final Map<String, File> mountPoints = new HashMap<>();

    @Resetter
    public static void reset() {
        mountPoints.clear();
        ShadowStorageManager.reset();
    }

    @Implementation
    protected boolean isObbMounted(String rawPath) {
        return mountPoints.containsKey(rawPath);
    }

    @Implementation
    protected String getMountedObbPath(String rawPath) {
        File mountPoint = mountPoints.get(rawPath);
        return mountPoint != null ? mountPoint.getAbsolutePath() : null;
    }

    @Implementation
    protected boolean mountObb(String rawPath, String key, OnObbStateChangeListener listener) {
        int state;
        // The key is ignored here, unlike Android, which uses it to decrypt an encrypted OBB.
        try (ZipFile obb = new ZipFile(rawPath)) {
            File mountPoint = new File(System.getProperty("java.io.tmpdir"), "obb-" + Integer.toHexString(rawPath.hashCode()));
            for (Enumeration<? extends ZipEntry> entries = obb.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                File file = new File(mountPoint, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (InputStream in = obb.getInputStream(entry); OutputStream out = new FileOutputStream(file)) {
                    in.transferTo(out);
                }
            }
            mountPoint.mkdirs();
            mountPoints.put(rawPath, mountPoint);
            state = OnObbStateChangeListener.MOUNTED;
        } catch (IOException e) {
            state = OnObbStateChangeListener.ERROR_COULD_NOT_MOUNT;
        }
        report(listener, rawPath, state);
        return true;
    }

    @Implementation
    protected boolean unmountObb(String rawPath, boolean force, OnObbStateChangeListener listener) {
        // The force flag is ignored here, whereas Android uses it to kill processes still using
        // the OBB.
        report(listener, rawPath, mountPoints.remove(rawPath) != null
                ? OnObbStateChangeListener.UNMOUNTED : OnObbStateChangeListener.ERROR_NOT_MOUNTED);
        return true;
    }

    private static void report(OnObbStateChangeListener listener, String path, int state) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onObbStateChange(path, state));
    }
}
