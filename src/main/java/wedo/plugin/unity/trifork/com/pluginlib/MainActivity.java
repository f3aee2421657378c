/*
 * Extends the UniWebView Android plugin activity with a centered progress spinner, a Bluetooth
 * state receiver and Unity callbacks for activity and permission results. The receiver is
 * registered at the start of onCreate and unregistered in onDestroy, and a flag makes each of
 * those calls run at most once per pairing. Activity results and permission results become
 * UnityMessaging events. A media pick result is copied into the project folder by CopyFileTask,
 * which shows the spinner while it runs and sends the copied path to Unity. When the storage
 * permission is missing, the pick intent is cached until onRequestPermissionsResult resumes the
 * copy.
 */
package wedo.plugin.unity.trifork.com.pluginlib;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.onevcat.uniwebview.AndroidPlugin;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.UUID;

import wedo.plugin.unity.trifork.com.pluginlib.application.PluginApplication;
import wedo.plugin.unity.trifork.com.pluginlib.utils.AndroidUtils;
import wedo.plugin.unity.trifork.com.pluginlib.utils.FileUtils;
import wedo.plugin.unity.trifork.com.pluginlib.utils.WeDoUnityLog;

/**
 * Implements the callback so results of ActivityCompat.requestPermissions issued by this activity
 * arrive in onRequestPermissionsResult.
 */
public class MainActivity extends AndroidPlugin implements ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String TAG = MainActivity.class.getName();

    /**
     * Matched in onActivityResult: RESULT_OK sends ON_BLUETOOTH_ENABLED, and any other result
     * sends ON_BLUETOOTH_NOT_ENABLED.
     */
    private static final int BT_ENABLE_REQUEST = 911;
    /**
     * A result with this code carries the picked item's URI in its intent data, which CopyFileTask
     * copies.
     */
    private static final int SELECT_MEDIA = 100;
    /**
     * Used both as the requestPermissions code and as a case in onActivityResult, so both
     * callbacks match on it.
     */
    private static final int STORAGE_PERMISSION_ENABLE_REQUEST = 101;
    /**
     * Compared with SDK_INT; the storage permission is only requested at or above this level.
     */
    public final static int ANDROID_6_API = 23;

    /**
     * Created hidden in onCreate, then made visible and hidden again by CopyFileTask around each
     * copy.
     */
    private ProgressBar progressBar;

    /**
     * Static, so every instance of the activity shares one receiver object, which is created once
     * by reflection.
     */
    private static BroadcastReceiver BT_STATE_CHANGED_RECEIVER;
    /**
     * Per-instance flag that keeps register and unregister paired, so neither runs twice in a row.
     */
    private boolean receiverRegistered = false;

    /**
     * Holds a pick result while the storage permission request is pending;
     * onRequestPermissionsResult reads it or clears it.
     */
    private Intent cachedSelectMediaIntent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before the base class's onCreate, so the receiver is already in place when the
        // plugin starts.
        registerBTBroadcastReceiver();
        super.onCreate(savedInstanceState);
        // Remote WebView debugging is switched on only for side-loaded installs.
        if(AndroidUtils.isSideLoaded()) {
            WeDoUnityLog.i(TAG + "::Application installed through side loading - setWebContentsDebuggingEnabled: true - application debuggable: " + AndroidUtils.isDebuggable());
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // The spinner sits in a centered LinearLayout that is added on top of the content frame,
        // so it appears in the middle of the existing content.
        FrameLayout mainView = findViewById(android.R.id.content);
        LinearLayout linearLayout = new LinearLayout(this);
        progressBar = new ProgressBar(this,null, android.R.attr.progressBarStyleSmall);
        ViewGroup.LayoutParams progressBarParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        progressBar.setLayoutParams(progressBarParams);
        progressBar.setVisibility(View.GONE);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.addView(progressBar);
        mainView.addView(linearLayout);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK goes through the switch; for other results, only the storage and
        // Bluetooth codes produce any output.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case BT_ENABLE_REQUEST:
                    WeDoUnityLog.d(TAG + "::Bluetooth has been enabled");
                    UnityMessaging.sendUnityMessage(UnityMessaging.UnityMessageReceiver.ANDROID_REQUEST_PERMISSIONS_RESULT, UnityMessaging.UnityMessageEvent.ON_BLUETOOTH_ENABLED, "");
                    break;
                // The fixed codes 777 to 781 each report one permission as granted to Unity, with
                // that permission's name as the payload.
                case 777:
                    UnityMessaging.sendUnityMessage(UnityMessaging.UnityMessageReceiver.ANDROID_REQUEST_PERMISSIONS_RESULT, UnityMessaging.UnityMessageEvent.ON_PERMISSION_GRANTED, Manifest.permission.CAMERA);
                    break;
                case 778:
                    UnityMessaging.sendUnityMessage(UnityMessaging.UnityMessageReceiver.ANDROID_REQUEST_PERMISSIONS_RESULT, UnityMessaging.UnityMessageEvent.ON_PERMISSION_GRANTED, Manifest.permission.RECORD_AUDIO);
                    break;
                case 779:
                    UnityMessaging.sendUnityMessage(UnityMessaging.UnityMessageReceiver.ANDROID_REQUEST_PERMISSIONS_RESULT, UnityMessaging.UnityMessageEvent.ON_PERMISSION_GRANTED, Manifest.permission.ACCESS_COARSE_LOCATION);
                    break;
                case 780:
                    UnityMessaging.sendUnityMessage(UnityMessaging.UnityMessageReceiver.ANDROID_REQUEST_PERMISSIONS_RESULT, UnityMessaging.UnityMessageEvent.ON_PERMISSION_GRANTED, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    break;
                case 781:
                    UnityMessaging.sendUnityMessage(UnityMessaging.UnityMessageReceiver.ANDROID_REQUEST_PERMISSIONS_RESULT, UnityMessaging.UnityMessageEvent.ON_PERMISSION_GRANTED, Manifest.permission.ACCESS_FINE_LOCATION);
                    break;
                // Only logged; no copy is resumed from this path.
                case STORAGE_PERMISSION_ENABLE_REQUEST:
                    WeDoUnityLog.d(TAG + "::Write external storage permission granted");
                    break;
                case SELECT_MEDIA:
                    // From Android 13 (TIRAMISU) onward the copy starts without checking
                    // WRITE_EXTERNAL_STORAGE; below that, the permission must already be granted.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || checkPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        new CopyFileTask().execute(data.getData());
                    } else {
                        // From API 23 the intent is cached and the permission requested, and the
                        // copy resumes in onRequestPermissionsResult; below 23 the pick is dropped
                        // with only a warning.
                        if(Build.VERSION.SDK_INT >= ANDROID_6_API) {
                            WeDoUnityLog.w(TAG + "::The storage permission is not currently granted (" + Build.VERSION.SDK_INT + ") - requesting it");
                            cachedSelectMediaIntent = data;
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_ENABLE_REQUEST);
                        } else {
                            WeDoUnityLog.w(TAG + "::The storage permission is not currently granted (API: " + Build.VERSION.SDK_INT + ")");
                        }
                    }
                    break;
                default:
                    break;
            }
        } else {
            // A cancelled media pick falls through here and is ignored without any message to
            // Unity.
            if (requestCode == STORAGE_PERMISSION_ENABLE_REQUEST) {
                WeDoUnityLog.d(TAG + "::Write external storage permission denied");
            } else if (requestCode == BT_ENABLE_REQUEST) {
                WeDoUnityLog.d(TAG + "::Bluetooth was not enabled");
                UnityMessaging.sendUnityMessage(UnityMessaging.UnityMessageReceiver.ANDROID_REQUEST_PERMISSIONS_RESULT, UnityMessaging.UnityMessageEvent.ON_BLUETOOTH_NOT_ENABLED, "");
            }
        }
    }

    private boolean checkPermissionGranted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Each permission is reported on its own; the length check on grantResults means an empty
        // result array, as from an interrupted request, sends nothing.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults.length > i) {
                if (PackageManager.PERMISSION_GRANTED == grantResults[i]) {
                    UnityMessaging.sendUnityMessage(UnityMessaging.UnityMessageReceiver.ANDROID_REQUEST_PERMISSIONS_RESULT, UnityMessaging.UnityMessageEvent.ON_PERMISSION_GRANTED, permissions[i]);
                    // A grant under the storage code restarts the copy from the cached intent;
                    // with the single permission requested in onActivityResult, this starts one
                    // copy.
                    if (requestCode == STORAGE_PERMISSION_ENABLE_REQUEST) {
                        if (cachedSelectMediaIntent != null) {
                            new CopyFileTask().execute(cachedSelectMediaIntent.getData());
                        }
                    }
                }
                if (PackageManager.PERMISSION_DENIED == grantResults[i]) {
                    UnityMessaging.sendUnityMessage(UnityMessaging.UnityMessageReceiver.ANDROID_REQUEST_PERMISSIONS_RESULT, UnityMessaging.UnityMessageEvent.ON_PERMISSION_DENIED, permissions[i]);
                    // A denial drops the cached intent, so a later grant does not copy a stale
                    // pick.
                    if (requestCode == STORAGE_PERMISSION_ENABLE_REQUEST) {
                        if(cachedSelectMediaIntent != null) {
                            cachedSelectMediaIntent = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the rotation in degrees read from the copied file's EXIF: for example ROTATE_270
     * gives 270, FLIP_VERTICAL gives 180 and TRANSPOSE gives 90. Normal or unlisted tags give 0,
     * and -1 means reading failed.
     */
    private int getOrientation(Uri selectedImage, File file) {
        int orientation = -1;
        try {
            // Notifies observers of the source URI before the EXIF data is read from the local
            // copy.
            getContentResolver().notifyChange(selectedImage, null);
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                case ExifInterface.ORIENTATION_TRANSPOSE:
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    orientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    orientation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation = 270;
                    break;
                default:
                    orientation = 0;
                    break;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return orientation;
    }

    /**
     * doInBackground runs off the UI thread, while onPreExecute and onPostExecute run on it to
     * toggle the spinner. The Integer result is 0 on every path.
     */
    private class CopyFileTask extends AsyncTask<Uri, Integer, Integer> {

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(Uri... uris) {
            String orientationString = "";
            final Uri selectedImage = uris[0];
            // Both columns are queried, but only DISPLAY_NAME is read, to take the extension from
            // it.
            String[] proj = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};
            Cursor cursor = MainActivity.this.getContentResolver().query(selectedImage, proj, null, null, null);
            // A null cursor ends the task without copying or messaging Unity; onPostExecute still
            // hides the spinner.
            if (cursor == null) {
                return 0;
            }
            if (cursor.moveToFirst()) {
                String fileName = cursor.getString(cursor.getColumnIndex(proj[1]));
                // The copy gets a random UUID name plus the original extension, so "clip.mp4"
                // becomes "<uuid>.mp4" and names cannot collide.
                String randomId = UUID.randomUUID().toString();
                // A name without an extension gives a copy without one.
                fileName = randomId + (fileName == null || fileName.lastIndexOf(".") == -1 ? "" : fileName.substring(fileName.lastIndexOf(".")));
                WeDoUnityLog.d(TAG + "::Creating new image file: " + PluginApplication.projectPath + "/" + fileName);
                // The destination is inside PluginApplication.projectPath.
                File file = new File(PluginApplication.projectPath + "/" + fileName);
                try {
                    InputStream is = MainActivity.this.getContentResolver().openInputStream(selectedImage);
                    FileUtils.copyFile(is, file);
                    // The copy is also inserted into the MediaStore images table with MIME type
                    // image/jpeg and the current time as the date taken; its absolute path is
                    // passed to FileUtils.putMediaColumnData to fill the values.
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.ImageColumns.TITLE, "");
                    values.put(MediaStore.Images.ImageColumns.DESCRIPTION, "");
                    values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
                    values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
                    FileUtils.putMediaColumnData(values, file.getAbsolutePath());

                    MainActivity.this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                    // Nothing was copied, so Unity is told of no file.
                    cursor.close();
                    return 0;
                }
                // If the EXIF read fails, the result is -1 and no suffix is added. Otherwise, for
                // example, "/p/<uuid>.jpg" is sent as "/p/<uuid>.jpgOrientation:90".
                int orientation = getOrientation(selectedImage, file);
                if(orientation >= 0) {
                    orientationString = "Orientation:" + orientation;
                }
                final String orientationStringFinal = orientationString;
                // The Unity message is posted to the UI thread rather than sent from the worker
                // thread.
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        String fileAbsolutePath = file.getAbsolutePath();
                        // Videos are recognised by a substring match on the path and are sent
                        // without the orientation suffix.
                        if (fileAbsolutePath.contains(".mp4") || fileAbsolutePath.contains(".3gp") || fileAbsolutePath.contains(".webm")) {
                            UnityMessaging.sendUnityMessage(UnityMessaging.UnityMessageReceiver.CAPTURE_RECEIVER, UnityMessaging.UnityMessageEvent.ON_VIDEO_SELECTED_FROM_PICKER, fileAbsolutePath);
                        } else {
                            UnityMessaging.sendUnityMessage(UnityMessaging.UnityMessageReceiver.CAPTURE_RECEIVER, UnityMessaging.UnityMessageEvent.ON_IMAGE_SELECTED_FROM_PICKER, fileAbsolutePath + orientationStringFinal);
                        }
                    }
                });
            }
            // Also reached when the cursor has no rows, in which case nothing is copied or sent.
            cursor.close();
            return 0;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // Runs after every outcome of doInBackground, because each path returns normally.
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered before the base class tears down.
        unregisterBTBroadcastReceiver();
        super.onDestroy();
    }

    protected void registerBTBroadcastReceiver() {
        // Makes a repeated call a no-op while the receiver is still registered.
        if (receiverRegistered) {
            return;
        }

        // The receiver class is loaded by name and built with its no-arg constructor only the
        // first time; if this fails, the error is logged and the field stays null.
        if(BT_STATE_CHANGED_RECEIVER == null) {
            try {
                Class clazz = Class.forName("dk.alnolin.devicesdk.utils.BluetoothStateChangedBroadcastReceiver");
                BT_STATE_CHANGED_RECEIVER = (BroadcastReceiver) clazz.getDeclaredConstructor().newInstance();
                WeDoUnityLog.d(TAG + "::BT_STATE_CHANGED_RECEIVER instantiated");
            } catch (Exception e) {
                WeDoUnityLog.e(TAG + "::Failed instantiating the dk.alnolin.devicesdk.utils.BluetoothStateChangedBroadcastReceiver", e);
            }
        }

        WeDoUnityLog.d(TAG + "::Registering BT state broadcast receiver");
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Goes through this class's two-argument override below, which adds RECEIVER_EXPORTED.
        registerReceiver(BT_STATE_CHANGED_RECEIVER, filter);
        receiverRegistered = true;
    }

    protected void unregisterBTBroadcastReceiver() {
        if (!receiverRegistered) {
            return;
        }

        WeDoUnityLog.d(TAG + "::Unregistering BT state broadcast receiver");
        // Unregisters the shared static instance and clears the flag, so a later
        // registerBTBroadcastReceiver call registers again.
        unregisterReceiver(BT_STATE_CHANGED_RECEIVER);
        receiverRegistered = false;
    }

    /**
     * Every registration without flags made through this activity is given an explicit
     * RECEIVER_EXPORTED flag and then passes through the three-argument override.
     */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        Log.d(TAG, "registerReceiver(noflags!): " + filter.toString());

        return registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }

    /**
     * Logs the flags and filter, then delegates to the platform registration.
     */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
        Log.d(TAG, "registerReceiver[" + flags + "]: " + filter.toString());

        return super.registerReceiver(receiver, filter, flags);
    }
}
