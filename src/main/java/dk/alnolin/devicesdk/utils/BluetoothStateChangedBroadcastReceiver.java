/*
 * Logs each Bluetooth adapter state-change broadcast and ignores every other action. When the
 * adapter reports STATE_ON on API 23 or later, it hands the receiving context to
 * PermissionUtil.checkPermissions so that location and storage permissions are requested or
 * re-reported. Unrecognised states are logged with their raw number.
 */
package dk.alnolin.devicesdk.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class BluetoothStateChangedBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = BluetoothStateChangedBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // A broadcast without EXTRA_STATE yields BluetoothAdapter.ERROR, which none of the
            // cases match, so it is logged by the default branch.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            switch(state) {
            case BluetoothAdapter.STATE_OFF:
                Log.d(TAG, "Bluetooth state changed to STATE_OFF");
                break;
            case BluetoothAdapter.STATE_TURNING_ON:
                Log.d(TAG, "Bluetooth state changed to STATE_TURNING_ON");
                break;
            case BluetoothAdapter.STATE_ON:
                Log.d(TAG, "Bluetooth state changed to STATE_ON");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // checkPermissions only logs a warning and returns unless this context is an
                    // Activity, so no permission prompt appears from other contexts.
                    PermissionUtil.checkPermissions(context);
                }
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                Log.d(TAG, "Bluetooth state changed to STATE_TURNING_OFF");
                break;
            default:
                Log.d(TAG, "BT State broadcast receiver got state: " + state);
                break;
            }
        }
    }

}
