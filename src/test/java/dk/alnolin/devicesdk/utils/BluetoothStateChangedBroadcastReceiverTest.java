package dk.alnolin.devicesdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static wedo.plugin.unity.trifork.com.pluginlib.PluginTestSupport.idle;
import static wedo.plugin.unity.trifork.com.pluginlib.PluginTestSupport.unityMessages;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import wedo.plugin.unity.trifork.com.pluginlib.MainActivity;
import wedo.plugin.unity.trifork.com.pluginlib.PluginTestSupport;

/**
 * Job 2: Bluetooth turned on makes the receiver MainActivity registers check the permissions.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothStateChangedBroadcastReceiverTest {

    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private MainActivity activity;

    @Before
    public void setUp() {
        PluginTestSupport.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        PluginTestSupport.reset();
    }

    private void broadcast(Intent intent) {
        activity.sendBroadcast(intent);
        idle();
    }

    private Intent state(int state) {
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
    public void bluetoothTurnedOnWithLocationGrantedReportsThemGranted() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);

        broadcast(state(BluetoothAdapter.STATE_ON));

        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(Arrays.asList("AndroidPermissionsRequestResultReceiver|OnPermissionGranted|" + PERMISSIONS[0],
                "AndroidPermissionsRequestResultReceiver|OnPermissionGranted|" + PERMISSIONS[1]), unityMessages());
    }

    @Test
    public void otherStatesAndContextsCheckNothing() {
        for (int state : new int[]{BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_TURNING_OFF}) {
            broadcast(state(state));
        }
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        // Only an activity can ask for permissions.
        new BluetoothStateChangedBroadcastReceiver().onReceive(activity.getApplication(), state(BluetoothAdapter.STATE_ON));

        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(0, unityMessages().size());
    }
}
