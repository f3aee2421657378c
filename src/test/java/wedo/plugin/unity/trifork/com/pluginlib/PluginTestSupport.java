package wedo.plugin.unity.trifork.com.pluginlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import dk.alnolin.devicesdk.utils.PermissionUtil;
import wedo.plugin.unity.trifork.com.pluginlib.application.PluginApplication;
import wedo.plugin.unity.trifork.com.pluginlib.obb.ShadowObbStorageManager;
import wedo.plugin.unity.trifork.com.pluginlib.utils.AndroidUtils;

/**
 * The base of the plug-in tests, run by Robolectric: resets the static state the plug-in keeps, puts
 * the external storage in one fixed folder, reads back the Unity messages, makes zips and a gallery.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestSupport {

    public static final String CONTENT = "content://" + WeDoContentProvider.AUTHORITY + "/";
    public static final String OBB_PAGE = "<h1>obb</h1>";
    public static final String APK_SCRIPT = "var apk = 1;";

    public static final String FILES = "content://" + WeDoContentProvider.AUTHORITY + ".provider/";
    /** One fixed folder in every test and the example, since FileProvider caches its roots. */
    public static final File EXTERNAL = new File(System.getProperty("java.io.tmpdir"), "plugin-example-storage");

    /** Resets the static state the plug-in keeps, before and after each test. */
    @Before
    @After
    public void resetStaticState() {
        UnityBinder.setMode(UnityBinder.Mode.UNITY_MODE);
        PluginApplication.setProjectPath(null);
        UnityPlayer.currentActivity = null;
        ReflectionHelpers.setStaticField(PermissionUtil.class, "dialogShown", false);
        ShadowObbStorageManager.reset();
        delete(EXTERNAL);
        ShadowEnvironment.setExternalStorageDirectory(EXTERNAL.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(EXTERNAL.toPath());
        // A storage volume, without which Robolectric gives the app no OBB folder.
        ShadowEnvironment.addExternalDir("volume");
    }

    private static void delete(File file) {
        for (File child : file.isDirectory() ? file.listFiles() : new File[0]) {
            delete(child);
        }
        file.delete();
    }

    /** The expansion file, always with the same entries, since jar: URLs are cached by path. */
    public static File obb() throws IOException {
        return zip(new File(AndroidUtils.getObbLocation()), "assets/projects/p1/index.html", OBB_PAGE);
    }

    /** Makes a zip of its own the app's APK (its sourceDir), and returns its path. */
    public static String apk() throws IOException {
        String path = zip(file("app.apk"), "assets/projects/p1/app.js", APK_SCRIPT).getAbsolutePath();
        PluginApplication.getContext().getApplicationInfo().sourceDir = path;
        return path;
    }

    /** A file in the app's own folder, which is new in each test. */
    public static File file(String path) {
        return new File(PluginApplication.getContext().getFilesDir(), path);
    }

    /**
     * Runs a call that opens pipes. Robolectric's pipes are files, so a reader must wait for the
     * threads that fill them: this joins the pipe threads the call started.
     */
    public static <T> T piped(Callable<T> call) throws Exception {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        T result = call.call();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && (thread.getName().startsWith("Thread-") || thread.getName().startsWith("ParcelFileDescriptor"))) {
                thread.join(5000);
            }
        }
        return result;
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    public static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A store installed the app, so it is not side-loaded. */
    public static void storeInstalled() {
        Context context = PluginApplication.getContext();
        context.getPackageManager().setInstallerPackageName(context.getPackageName(), "com.android.vending");
    }

    /** The receivers registered for an action. */
    public static List<BroadcastReceiver> receivers(String action) {
        return shadowOf((Application) PluginApplication.getContext()).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.getIntentFilter().hasAction(action))
                .map(ShadowApplication.Wrapper::getBroadcastReceiver).collect(Collectors.toList());
    }

    /** The messages Unity got, each as "gameObject|method|data". */
    public static List<String> unityMessages() {
        return ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    public static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg != null && item.msg.contains(text));
    }

    /** Writes a zip with one stored entry, which ZipResourceFile can hand out. */
    public static File zip(File file, String name, String text) throws IOException {
        file.getParentFile().mkdirs();
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        CRC32 crc = new CRC32();
        crc.update(bytes);
        ZipEntry entry = new ZipEntry(name);
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(bytes.length);
        entry.setCrc(crc.getValue());
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(entry);
            out.write(bytes);
        }
        return file;
    }

    public static File write(String path, String text) throws IOException {
        File file = file(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public static String read(File file) throws IOException {
        return read(new FileInputStream(file));
    }

    public static String read(InputStream in) throws IOException {
        try (InputStream is = in) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * A gallery app's provider: content://test.gallery/NAME is the file NAME in its folder,
     * answering the DATA and DISPLAY_NAME query and openInputStream.
     */
    public static class GalleryProvider extends ContentProvider {

        static File folder;

        public static Uri share(File file) {
            folder = file.getParentFile();
            Robolectric.setupContentProvider(GalleryProvider.class, "test.gallery");
            return Uri.parse("content://test.gallery/" + file.getName());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            File file = new File(folder, uri.getLastPathSegment());
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{file.getAbsolutePath(), file.getName()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(folder, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
