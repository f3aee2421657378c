package dk.alnolin.devicesdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static wedo.plugin.unity.trifork.com.pluginlib.PluginTestSupport.idle;
import static wedo.plugin.unity.trifork.com.pluginlib.PluginTestSupport.unityMessages;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

import wedo.plugin.unity.trifork.com.pluginlib.MainActivity;
import wedo.plugin.unity.trifork.com.pluginlib.PluginTestSupport;

/**
 * Job 4: the dialogs that ask the user to turn on Bluetooth and location, and their answers.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionUtilTest {

    private static final String RESULTS = "AndroidPermissionsRequestResultReceiver|";

    private MainActivity activity;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        PluginTestSupport.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        HandlerHelper.getInstance().setMainHandler(new Handler(Looper.getMainLooper()));
        // The adapter PermissionUtil read when it was loaded.
        adapter = ReflectionHelpers.getStaticField(PermissionUtil.class, "DEFAULT_ADAPTER");
        shadowOf(adapter).setEnabled(false);
    }

    @After
    public void tearDown() {
        PluginTestSupport.reset();
    }

    private AlertDialog answerBluetoothDialog(int button) {
        PermissionUtil.checkBluetoothEnabled(activity, "Turn on Bluetooth?", "Enable", "Deny", null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Turn on Bluetooth?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        return dialog;
    }

    @Test
    public void enablingBluetoothInTheDialogReportsItEnabled() {
        assertTrue(PermissionUtil.isBluetoothDisabled());

        answerBluetoothDialog(DialogInterface.BUTTON_POSITIVE);

        assertFalse(PermissionUtil.isBluetoothDisabled());
        assertEquals(Arrays.asList(RESULTS + "OnBluetoothEnabled|"), unityMessages());
    }

    @Test
    public void refusingBluetoothInTheDialogReportsItNotEnabled() {
        answerBluetoothDialog(DialogInterface.BUTTON_NEGATIVE);

        assertTrue(PermissionUtil.isBluetoothDisabled());
        assertEquals(Arrays.asList(RESULTS + "OnBluetoothNotEnabled|"), unityMessages());
    }

    @Test
    public void oneDialogAtATimeAndNoneWhileBluetoothIsOn() {
        shadowOf(activity.getSystemService(LocationManager.class)).setLocationEnabled(false);
        PermissionUtil.checkBluetoothEnabled(activity, "Turn on Bluetooth?", "Enable", "Deny", null);
        PermissionUtil.checkBluetoothEnabled(activity, "Turn on Bluetooth?", "Enable", "Deny", null);
        PermissionUtil.checkLocationService(activity, "Turn on location?", "Settings", "Cancel", null);
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // Dismissing without an answer reports nothing, and lets the next dialog show.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PermissionUtil.checkLocationService(activity, "Turn on location?", "Settings", "Cancel", null);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals(0, unityMessages().size());

        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        idle();
        shadowOf(adapter).setEnabled(true);
        PermissionUtil.checkBluetoothEnabled(activity, "Turn on Bluetooth?", "Enable", "Deny", null);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertFalse(PermissionUtil.isBluetoothDisabled());
    }

    @Test
    public void locationOffShowsTheWayToLocationSettings() {
        shadowOf(activity.getSystemService(LocationManager.class)).setLocationEnabled(false);

        PermissionUtil.checkLocationService(activity, "Turn on location?", "Settings", "Cancel", null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Turn on location?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void locationOnOrNoActivityShowsNoDialog() {
        PermissionUtil.checkLocationService(activity, "Turn on location?", "Settings", "Cancel", null);
        shadowOf(activity.getSystemService(LocationManager.class)).setLocationEnabled(false);
        PermissionUtil.checkLocationService(activity.getApplication(), "Turn on location?", "Settings", "Cancel", null);

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
