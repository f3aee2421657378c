/*
 * Starts MainActivity through PluginTestSupport and checks its start-up state, how activity and
 * permission results become messages to Unity, and how a gallery pick is copied into the project
 * folder. A pick runs from UnityBinder.openGallery to the chooser result with request code 100,
 * then a copy task whose report is posted to the main looper, so idle() is enough to see it. Below
 * API 33 the copy waits for a storage permission request with code 101 and goes on only when it is
 * granted.
 */
package wedo.plugin.unity.trifork.com.pluginlib;

import static android.Manifest.permission.*;
import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dk.alnolin.devicesdk.utils.BluetoothStateChangedBroadcastReceiver;
import wedo.plugin.unity.trifork.com.pluginlib.application.PluginApplication;

/**
 * The app start, the results MainActivity sends to Unity, and a pick from a
 * gallery.
 */
public class MainActivityTest extends PluginTestSupport {

    /**
     * Prefix of permission and activity results sent to Unity.
     */
    private static final String RESULTS = "AndroidPermissionsRequestResultReceiver|";
    /**
     * Prefix of gallery-pick reports sent to Unity.
     */
    private static final String CAPTURE = "CaptureToolPluginCallbackReceiver|";

    /**
     * Folder the picks are copied into; tests expect it to hold nothing else.
     */
    private File project;

    @Before
    public void setUp() throws Exception {
        // CopyFileTask runs on the calling thread; its result is posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        project = file("project");
        project.mkdirs();
    }

    private Uri galleryItem(String name) throws Exception {
        // The file's content is its own name, so a copy can be checked against the name it came
        // from.
        return GalleryProvider.share(write("gallery/" + name, name));
    }

    private View spinner(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        // Takes the first child of the last view added to the content frame, which these tests
        // expect to be the spinner's LinearLayout.
        return ((LinearLayout) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
    }

    /** Picks from the gallery as Unity does, and returns the picker's request. */
    private Intent openGallery(Activity activity, boolean images, String type, String folder) {
        UnityBinder.openGallery(activity, project.getPath(), images);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(100, chooser.requestCode);
        Intent getContent = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        assertEquals(type, getContent.getType());
        // FILES comes from PluginTestSupport; the picker starts in folder/WeDo below it.
        assertEquals(FILES + folder + "/WeDo", getContent.getData().toString());
        return chooser.intent;
    }

    /** The picker's result on API 32, where storage needs a runtime permission. */
    private ShadowActivity.PermissionsRequest pickBelowApi33(MainActivity activity) throws Exception {
        // The pick is delivered without openGallery, so the project path is set directly.
        PluginApplication.setProjectPath(project.getPath());
        Uri picked = galleryItem("holiday.jpg");
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is lowered only around the result and restored in finally, so a failure cannot
        // leave later tests on API 32.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            activity.onActivityResult(100, RESULT_OK, new Intent().setData(picked));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Nothing is copied yet: the pick waits for the permission request returned below.
        assertEquals(0, project.listFiles().length);
        return shadowOf(activity).getLastRequestedPermission();
    }

    @Test
    public void appStartRegistersBluetoothReceiverAndHiddenSpinner() {
        MainActivity activity = start();

        assertEquals(View.GONE, spinner(activity).getVisibility());
        List<BroadcastReceiver> receivers = receivers(BluetoothAdapter.ACTION_STATE_CHANGED);
        assertEquals(1, receivers.size());
        assertTrue(receivers.get(0) instanceof BluetoothStateChangedBroadcastReceiver);
        // Side-loaded (no installer): web-content debugging is turned on.
        assertTrue(logged("setWebContentsDebuggingEnabled: true"));
    }

    @Test
    public void storeInstalledBuildLeavesWebDebuggingOff() {
        // Marks the app as installed by a store, which keeps web debugging off.
        storeInstalled();

        start();

        assertFalse(logged("setWebContentsDebuggingEnabled"));
    }

    @Test
    public void activityResultsReachUnity() {
        MainActivity activity = start();
        List<String> expected = new ArrayList<>(Arrays.asList(RESULTS + "OnBluetoothEnabled|", RESULTS + "OnBluetoothNotEnabled|"));
        String[] permissions = {CAMERA, RECORD_AUDIO, ACCESS_COARSE_LOCATION, WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION};

        // 911 carries the Bluetooth answer: OK reports enabled and canceled not enabled.
        activity.onActivityResult(911, RESULT_OK, null);
        activity.onActivityResult(911, RESULT_CANCELED, null);
        for (int i = 0; i < permissions.length; i++) {
            // Codes 777 to 781 map in order to the five permissions and report them granted on OK.
            activity.onActivityResult(777 + i, RESULT_OK, null);
            expected.add(RESULTS + "OnPermissionGranted|" + permissions[i]);
        }
        // A canceled permission result reports nothing.
        activity.onActivityResult(777, RESULT_CANCELED, null);

        assertEquals(expected, unityMessages());
    }

    @Test
    public void permissionResultsReachUnity() {
        // Each permission is reported on its own, granted or denied by its matching grant result.
        start().onRequestPermissionsResult(45300, new String[]{ACCESS_COARSE_LOCATION, WRITE_EXTERNAL_STORAGE},
                new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});

        assertEquals(Arrays.asList(RESULTS + "OnPermissionGranted|" + ACCESS_COARSE_LOCATION,
                RESULTS + "OnPermissionDenied|" + WRITE_EXTERNAL_STORAGE), unityMessages());
    }

    @Test
    public void pickedImageIsCopiedIntoTheProjectAndReported() throws Exception {
        MainActivity activity = start();
        Intent chooser = openGallery(activity, true, "image/*", "pictures");

        // Delivers the result to the request the chooser was started for; idle runs the posted
        // report.
        shadowOf(activity).receiveResult(chooser, RESULT_OK, new Intent().setData(galleryItem("holiday.jpg")));
        idle();

        File[] copies = project.listFiles();
        assertEquals(1, copies.length);
        // The copy is named by a 36-character string of hex digits and hyphens and keeps the .jpg
        // extension.
        assertTrue(copies[0].getName().matches("[0-9a-f-]{36}\\.jpg"));
        assertEquals("holiday.jpg", read(copies[0]));
        // For images, Orientation:0 follows the path with no separator.
        assertEquals(Arrays.asList(CAPTURE + "OnImageSelectedFromPicker|" + copies[0].getAbsolutePath() + "Orientation:0"), unityMessages());
        // The copy is also inserted into the external images of the media store.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getUri());
        // Hidden again once the copy is done.
        assertEquals(View.GONE, spinner(activity).getVisibility());
    }

    @Test
    public void pickedVideoIsReportedWithoutOrientation() throws Exception {
        MainActivity activity = start();
        Intent chooser = openGallery(activity, false, "video/*", "movies");

        shadowOf(activity).receiveResult(chooser, RESULT_OK, new Intent().setData(galleryItem("clip.mp4")));
        idle();

        File copy = project.listFiles()[0];
        assertEquals(Arrays.asList(CAPTURE + "OnVideoSelectedFromPicker|" + copy.getAbsolutePath()), unityMessages());
    }

    @Test
    public void pickWithoutExtensionIsCopiedAndUnreadablePicksAreNotReported() throws Exception {
        MainActivity activity = start();
        PluginApplication.setProjectPath(project.getPath());
        Uri noExtension = galleryItem("holiday");

        // A gallery file that does not exist and an unknown authority cannot be read, so they
        // leave no copy and no message.
        activity.onActivityResult(100, RESULT_OK, new Intent().setData(Uri.parse("content://test.gallery/gone.jpg")));
        activity.onActivityResult(100, RESULT_OK, new Intent().setData(Uri.parse("content://nobody/holiday.jpg")));
        activity.onActivityResult(100, RESULT_OK, new Intent().setData(noExtension));
        idle();

        File[] copies = project.listFiles();
        assertEquals(1, copies.length);
        // Without an extension the copy gets the bare 36-character name.
        assertTrue(copies[0].getName().matches("[0-9a-f-]{36}"));
        assertEquals(Arrays.asList(CAPTURE + "OnImageSelectedFromPicker|" + copies[0].getAbsolutePath() + "Orientation:0"), unityMessages());
    }

    @Test
    public void pickBelowApi33AsksForStorageFirstAndGoesOnWhenGranted() throws Exception {
        MainActivity activity = start();
        ShadowActivity.PermissionsRequest request = pickBelowApi33(activity);
        assertEquals(101, request.requestCode);
        assertEquals(Arrays.asList(WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));

        // The grant is reported and the pending pick then goes on to the copy.
        activity.onRequestPermissionsResult(101, request.requestedPermissions, new int[]{PERMISSION_GRANTED});
        idle();

        File copy = project.listFiles()[0];
        assertEquals(Arrays.asList(RESULTS + "OnPermissionGranted|" + WRITE_EXTERNAL_STORAGE,
                CAPTURE + "OnImageSelectedFromPicker|" + copy.getAbsolutePath() + "Orientation:0"), unityMessages());
    }

    @Test
    public void refusedStoragePermissionDropsThePick() throws Exception {
        MainActivity activity = start();
        String[] storage = pickBelowApi33(activity).requestedPermissions;

        // The denial drops the pending pick, so the later grant is only reported and copies
        // nothing.
        activity.onRequestPermissionsResult(101, storage, new int[]{PERMISSION_DENIED});
        activity.onRequestPermissionsResult(101, storage, new int[]{PERMISSION_GRANTED});
        idle();

        assertEquals(0, project.listFiles().length);
        assertEquals(Arrays.asList(RESULTS + "OnPermissionDenied|" + WRITE_EXTERNAL_STORAGE,
                RESULTS + "OnPermissionGranted|" + WRITE_EXTERNAL_STORAGE), unityMessages());
    }
}
