/*
 * Runs the runtime checks an app needs around Bluetooth use: requesting location and storage
 * permissions, prompting the user to turn on location services, and prompting to enable the
 * default Bluetooth adapter. Each prompting entry point needs an Activity context. Results reach
 * the activity through its usual callbacks: onRequestPermissionsResult with REQUEST_CODE, called
 * directly when location is already granted, and onActivityResult with REQUEST_ENABLE_BT, invoked
 * by reflection after the Bluetooth dialog. The static dialogShown flag is shared by the location
 * and Bluetooth dialogs, so only one of them is open at a time.
 */
package dk.alnolin.devicesdk.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import dk.alnolin.devicesdk.logging.LDSDKLogger;

import java.lang.reflect.Method;
import java.util.Arrays;

public class PermissionUtil {

	private static final String TAG = PermissionUtil.class.getSimpleName();
	
    public static final int ANDROID_MARSHMALLOW_API = 23;
    /**
     * The request code the activity receives in onActivityResult for every outcome of the
     * Bluetooth dialog.
     */
    public static final int REQUEST_ENABLE_BT = 911;
    public static final int REQUEST_ENABLE_LOCATIONSERVICE = 1911 ;
    public static final int REQUEST_CODE = 45300;    // Request code for requesting permissions
    /**
     * Resolved once when the class loads; it is null on devices without Bluetooth, which makes
     * isBluetoothDisabled return false and keeps the Bluetooth dialog from ever appearing.
     */
    private static final BluetoothAdapter DEFAULT_ADAPTER = BluetoothAdapter.getDefaultAdapter();
    public static boolean bluetoothIntentShown = false;

    public static void checkPermissions(Context context) {
        if (!(context instanceof Activity)) {
            Log.w(TAG, "Context type is not Activity: " + context.getClass().getCanonicalName());
            return;
        }
        final Activity activity = (Activity) context;

        // From API 23 the coarse location check drives the request; below it only write storage is
        // checked.
        if (Build.VERSION.SDK_INT >= ANDROID_MARSHMALLOW_API) {
            // Request the permissions if coarse location is not granted yet, otherwise report them as granted
            final String COARSE_LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;
            final String WRITE_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            final String[] permissionsToCheck = new String[] {
                    COARSE_LOCATION,
                    WRITE_STORAGE
            };
            final int coarsePermissionsLevel = ContextCompat.checkSelfPermission(context, COARSE_LOCATION);
            // Only coarse location decides the branch. If it is missing, both permissions are
            // requested together; if it is granted, write storage may still be denied and is
            // reported that way in grantResults.
            if (coarsePermissionsLevel != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Requesting permissions '" + Arrays.toString(permissionsToCheck) + "' - using activity class: " + activity.getClass().getCanonicalName() + " - requestCode: " + REQUEST_CODE);
                ActivityCompat.requestPermissions(activity, permissionsToCheck, REQUEST_CODE);
            } else {
                Log.d(TAG, "Permissions already granted. Permissions: '" + Arrays.toString(permissionsToCheck) + "' - notifying activity class: " + activity.getClass().getCanonicalName() + " - requestCode: " + REQUEST_CODE);
                // Builds the result the system would deliver, with each entry set to that
                // permission's current state. The activity therefore takes the same path either way.
                final int[] grantResults = new int[permissionsToCheck.length];
                for (int i=0; i<permissionsToCheck.length; i++) {
                    grantResults[i] = ContextCompat.checkSelfPermission(context, permissionsToCheck[i]);
                }
                activity.onRequestPermissionsResult(REQUEST_CODE, permissionsToCheck, grantResults);
            }

        } else {
            final String WRITE_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            final int writeStoragePermissionsLevel = ContextCompat.checkSelfPermission(context, WRITE_STORAGE);
            // On this branch nothing is reported to the activity when storage is already granted,
            // unlike the API 23 branch, which always ends in onRequestPermissionsResult.
            if (writeStoragePermissionsLevel != PackageManager.PERMISSION_GRANTED) {
                final String[] permissionsToCheck = new String[] { WRITE_STORAGE };
                LDSDKLogger.i("Requesting permissions '" + Arrays.toString(permissionsToCheck) + "' - using activity class: " + activity.getClass().getCanonicalName() + " - requestCode: " + REQUEST_CODE);
                ActivityCompat.requestPermissions(activity, permissionsToCheck, REQUEST_CODE);
            }
        }
    }

    /**
     * Set on the UI thread when either dialog opens, and cleared by either button or by dismissal.
     */
    private static boolean dialogShown = false;

    public static void checkLocationService( final Context context, final String message, final String positiveButton, final String negativeButton,
                                            final Integer androidDialogThemeId) {
        if(!(context instanceof Activity)) {
            Log.w(TAG, "Context type is not Activity: " + context.getClass().getCanonicalName());
            return;
        }
        final Activity activity = (Activity) context;
        // A null theme id falls back to AlertDialog.THEME_HOLO_LIGHT.
        final Integer dialogThemeId = (androidDialogThemeId == null ? AlertDialog.THEME_HOLO_LIGHT : androidDialogThemeId);
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // getSystemService can return null; the method then ends without showing a dialog.
        if(locationManager == null){
            LDSDKLogger.w("No location manager could be found  -  unable to check if the location service is enabled or not");
            return;
        }
        // The setting is read on the calling thread, and only the dialog work is posted to the UI
        // thread.
        boolean disabled = isLocationDisabled(context,locationManager);
        if (disabled) {
            LDSDKLogger.i("Location service is disabled - showing dialog to user 'Go to settings to enable location'");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The flag is tested only inside the UI runnable, so repeated calls may queue
                    // several runnables, but only the first shows a dialog while one is open.
                    if (!dialogShown) {
                        dialogShown = true;
                        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, dialogThemeId);
                        builder.setCancelable(true).setMessage(message).setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialogShown = false;
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                // The settings screen is opened with startActivity rather than for
                                // a result, so returning from it triggers no callback here.
                                activity.startActivity(intent);
                            }
                        }).setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialogShown = false;
                            }
                        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // The dialog is cancelable, so a back press or outside touch ends
                                // up here and clears the flag without opening settings.
                                dialogShown = false;
                            }
                        }).show();
                    }
                }
            });
        }
    }

    /**
     * Determines if the location service is disabled in the phone settings.

     * @param context    The application context
     * @param locationManager The location manager to use for finding the location, previously retrieved
     *      from the context.
     * @return {@code True} if the location service is disabled.
     */
    private static boolean isLocationDisabled(Context context, final LocationManager locationManager) {
        // KitKat and later read the LOCATION_MODE setting; older versions treat an empty
        // allowed-providers list as disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            boolean disabled = false;
            try {
                int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                // Only LOCATION_MODE_OFF counts as disabled; every other mode counts as enabled.
                disabled = locationMode == Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                // Unknown location mode is treated as enabled
            }
            return disabled;
        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            // TextUtils.isEmpty treats null as empty, so a missing setting also counts as
            // disabled.
            return TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * Does nothing.
     */
    public static void checkBluetoothEnabled(Context context) {
    }

    /** If the default BT adapter is disabled, a dialog will be shown
     *      which requests that the BT adapter is enabled.
     * @param context - The context from which the alertdialog should be shown from, and used to
     *                  to start the activity from, which allows to enable bluetooth
     * @param message - the message to show in the Alertdialog
     * @param positiveButton - text for the positive (Enable) button
     * @param negativeButton - text for the negative (Deny) button
     * @param androidDialogThemeId - OPTIONAL - theme to give to the alertdialog - if not given the
     *                                  HOLO_LIGHT theme is used
     */
    public static void checkBluetoothEnabled(final Context context, final String message, final String positiveButton,
                                final String negativeButton, final Integer androidDialogThemeId) {
        // An early check on the calling thread; it is repeated inside the UI runnable because
        // another dialog may open before the runnable runs.
        if ( !dialogShown ) {
            // With no adapter, or with Bluetooth already on, nothing happens and no result is
            // delivered to the activity.
            if (DEFAULT_ADAPTER != null && !DEFAULT_ADAPTER.isEnabled() ) {
                if (!(context instanceof Activity)) {
                    Log.w(TAG, "Context type is not Activity: " + context.getClass().getCanonicalName());
                    return;
                }
                final Activity activity = (Activity) context;
                final Integer dialogThemeId = (androidDialogThemeId == null ? AlertDialog.THEME_HOLO_LIGHT : androidDialogThemeId);

                Log.i(TAG, "Checking if BluetoothAdapter exists and if it is disabled");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!dialogShown) {
                            // The adapter may have been switched on between posting and running,
                            // so the activity is told RESULT_OK without any dialog.
                            if (DEFAULT_ADAPTER.isEnabled()) {
                                callOnActivityResult(activity, REQUEST_ENABLE_BT, Activity.RESULT_OK, new Intent());
                            } else {
                                dialogShown = true;
                                new AlertDialog.Builder(activity, dialogThemeId).setCancelable(true).setMessage(message).setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialogShown = false;
                                        Log.d(TAG, "Posting delayed runnable for calling bt enable");
                                        // The enable call and its result run 750 ms after the
                                        // click on HandlerHelper's handler; if no handler has been
                                        // set there, neither ever runs.
                                        final long delayBetweenCalls = 750;
                                        HandlerHelper.getInstance().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.d(TAG, "Calling default adapter .enable()");
                                                final boolean enabling = DEFAULT_ADAPTER.enable();
                                                // RESULT_OK is reported right after enable() has
                                                // accepted the request, without waiting for the
                                                // adapter to reach STATE_ON; a refused request is
                                                // reported as RESULT_CANCELED.
                                                callOnActivityResult(activity, REQUEST_ENABLE_BT, enabling ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent());
                                            }
                                        }, delayBetweenCalls);
                                    }
                                }).setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialogShown = false;
                                        final long delayBetweenCalls = 750;
                                        // A refusal is delivered after the same 750 ms delay as
                                        // acceptance, always as RESULT_CANCELED.
                                        HandlerHelper.getInstance().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                callOnActivityResult(activity, REQUEST_ENABLE_BT, Activity.RESULT_CANCELED, new Intent());
                                            }
                                        }, delayBetweenCalls);
                                    }
                                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        // A back press or outside touch only clears the flag, so
                                        // onActivityResult is not called; only the two buttons
                                        // report a result.
                                        dialogShown = false;
                                    }
                                }).show();
                            }
                        } else {
                            Log.d(TAG, "Dialog is already shown - not showing enable bluetooth dialog");
                        }
                    }
                });
            }
        }

    }

    /**
     * Has the user not enabled Bluetooth?
     * @return True if Bluetooth is supported and disabled
     */
    public static boolean isBluetoothDisabled() {
        // A device without an adapter counts as not disabled.
        return ( DEFAULT_ADAPTER != null && !DEFAULT_ADAPTER.isEnabled() );
    }

    /**
     * Activity's own onActivityResult is looked up, and invoking it runs the activity's override,
     * wherever in its class hierarchy that is declared. An exception thrown by the callback is
     * caught and logged here.
     */
    private static void callOnActivityResult(final Activity activity, int requestCode, int resultCode, Intent data) {
        final Class<?> activityClass = activity.getClass();
        try {
            // setAccessible is needed because onActivityResult is protected in Activity and this
            // class lies outside its package.
            final Method onActivityResultMethod = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            onActivityResultMethod.setAccessible(true);
            onActivityResultMethod.invoke(activity, requestCode, resultCode, data);
        } catch (Exception e) {
            // When the call fails, the activity receives nothing; the failure is only logged with
            // its stack trace.
            Log.e(PermissionUtil.class.getCanonicalName(), "Failed notifying onActivityResult - activity class: " + activityClass.getCanonicalName(), e);
        }
    }

}
