/*
 * Drives the Bluetooth state receiver that MainActivity registers and checks what it does for each
 * state. broadcast hands the intent to each registered receiver with the activity as context, then
 * idles the main looper so posted work runs. Assertions read the last permission request from the
 * activity's shadow and the messages sent to Unity, as PluginTestSupport records them.
 */
package dk.alnolin.devicesdk.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import wedo.plugin.unity.trifork.com.pluginlib.MainActivity;
import wedo.plugin.unity.trifork.com.pluginlib.PluginTestSupport;

/**
 * Bluetooth turned on makes the receiver MainActivity registers check the permissions.
 */
public class BluetoothStateChangedBroadcastReceiverTest extends PluginTestSupport {

    /**
     * The permissions the receiver is expected to request, in this order.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private MainActivity activity;

    @Before
    public void setUp() {
        activity = start();
    }

    /**
     * Delivers the broadcast to the receiver MainActivity registered, with the activity as its
     * context, as Android does (Robolectric would pass its ContextImpl instead).
     */
    private void broadcast(Intent intent) {
        for (BroadcastReceiver receiver : receivers(intent.getAction())) {
            receiver.onReceive(activity, intent);
        }
        // Runs whatever the receiver posted before the test checks results.
        idle();
    }

    private Intent state(int state) {
        // A state-change intent carrying the new state in EXTRA_STATE.
        return new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state);
    }

    @Test
    public void bluetoothTurnedOnRequestsThePermissions() {
        broadcast(state(BluetoothAdapter.STATE_ON));

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PermissionUtil.REQUEST_CODE, request.requestCode);
        assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(request.requestedPermissions));
    }

    @Test
    public void bluetoothTurnedOnWithLocationGrantedReportsEachPermissionsState() {
        // Location is granted before the first broadcast and storage only before the second, so
        // the first reports one granted and one denied and the second two granted.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        broadcast(state(BluetoothAdapter.STATE_ON));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        broadcast(state(BluetoothAdapter.STATE_ON));

        // With location granted nothing is requested; each permission's state is reported to Unity
        // instead.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        String granted = "AndroidPermissionsRequestResultReceiver|OnPermissionGranted|";
        String denied = "AndroidPermissionsRequestResultReceiver|OnPermissionDenied|";
        assertEquals(Arrays.asList(granted + PERMISSIONS[0], denied + PERMISSIONS[1],
                granted + PERMISSIONS[0], granted + PERMISSIONS[1]), unityMessages());
    }

    @Test
    public void otherStatesAndContextsCheckNothing() {
        // An intent without EXTRA_STATE is not STATE_ON, so nothing is checked.
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        // Only an activity can ask for permissions.
        new BluetoothStateChangedBroadcastReceiver().onReceive(activity.getApplication(), state(BluetoothAdapter.STATE_ON));

        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(0, unityMessages().size());
    }
}
