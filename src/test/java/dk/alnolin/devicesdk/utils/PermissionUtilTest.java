/*
 * Tests PermissionUtil's Bluetooth and location dialogs. Each check shows an AlertDialog, answer
 * clicks a button and lets the main looper run, and the outcome is read from the adapter, the
 * started activities and the messages sent to Unity. PermissionUtil holds one BluetoothAdapter for
 * all tests, so setUp takes that adapter by reflection and turns it off each time. RefusingAdapter
 * shadows every adapter, and enableAgain clears its static refuses flag after each test.
 */
package dk.alnolin.devicesdk.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

import wedo.plugin.unity.trifork.com.pluginlib.MainActivity;
import wedo.plugin.unity.trifork.com.pluginlib.PluginTestSupport;

/**
 * The dialogs that ask the user to turn on Bluetooth and location, and their answers.
 */
public class PermissionUtilTest extends PluginTestSupport {

    /**
     * Prefix of every message the answers send to Unity.
     */
    private static final String RESULTS = "AndroidPermissionsRequestResultReceiver|";

    private Activity activity;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        activity = start();
        // The adapter PermissionUtil read when it was loaded.
        adapter = ReflectionHelpers.getStaticField(PermissionUtil.class, "DEFAULT_ADAPTER");
        // Off before each test, since the adapter is shared and an earlier test may have enabled
        // it.
        shadowOf(adapter).setEnabled(false);
    }

    @After
    public void enableAgain() {
        // refuses is static and the shadow applies to every test, so it is cleared or later tests
        // could not enable Bluetooth.
        RefusingAdapter.refuses = false;
    }

    private void checkBluetooth() {
        PermissionUtil.checkBluetoothEnabled(activity, "Turn on Bluetooth?", "Enable", "Deny", null);
    }

    private void checkLocation(Context context, boolean enabled) {
        // Location state is set on the activity's LocationManager even when a different context is
        // passed to PermissionUtil.
        shadowOf(activity.getSystemService(LocationManager.class)).setLocationEnabled(enabled);
        PermissionUtil.checkLocationService(context, "Turn on location?", "Settings", "Cancel", null);
    }

    private void answer(String message, int button) {
        // Also checks that the latest dialog is the expected one before clicking.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        // Runs the click listener and whatever it posts before waiting for the delayed answer.
        idle();
        // A Bluetooth answer reaches the activity 750 ms after the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
    }

    @Test
    public void enablingBluetoothInTheDialogReportsItEnabled() {
        // True because setUp switched the adapter off.
        assertTrue(PermissionUtil.isBluetoothDisabled());

        checkBluetooth();
        answer("Turn on Bluetooth?", DialogInterface.BUTTON_POSITIVE);

        assertFalse(PermissionUtil.isBluetoothDisabled());
        assertEquals(Arrays.asList(RESULTS + "OnBluetoothEnabled|"), unityMessages());
    }

    @Test
    public void anAdapterThatRefusesToEnableIsReportedNotEnabled() {
        // enable() now returns false, so the positive answer cannot turn Bluetooth on.
        RefusingAdapter.refuses = true;
        checkBluetooth();
        answer("Turn on Bluetooth?", DialogInterface.BUTTON_POSITIVE);

        assertTrue(PermissionUtil.isBluetoothDisabled());
        assertEquals(Arrays.asList(RESULTS + "OnBluetoothNotEnabled|"), unityMessages());
    }

    @Test
    public void theAnswerReachesAnInheritedOnActivityResult() {
        // A subclass that does not override onActivityResult still gets the answer through
        // MainActivity's.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();

        checkBluetooth();
        answer("Turn on Bluetooth?", DialogInterface.BUTTON_POSITIVE);

        assertEquals(Arrays.asList(RESULTS + "OnBluetoothEnabled|"), unityMessages());
    }

    @Test
    public void refusingBluetoothInTheDialogReportsItNotEnabled() {
        checkBluetooth();
        answer("Turn on Bluetooth?", DialogInterface.BUTTON_NEGATIVE);

        assertTrue(PermissionUtil.isBluetoothDisabled());
        assertEquals(Arrays.asList(RESULTS + "OnBluetoothNotEnabled|"), unityMessages());
    }

    @Test
    public void oneDialogAtATimeAndNoneWhileBluetoothIsOn() {
        checkBluetooth();
        checkBluetooth();
        checkLocation(activity, false);
        // Of these three checks only the first shows a dialog, because one is already open for the
        // others.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // Dismissing without an answer reports nothing, and lets the next dialog show.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        idle();
        checkLocation(activity, false);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        idle();
        shadowOf(adapter).setEnabled(true);
        // With the adapter on, this check shows nothing, so two dialogs are shown in all: the
        // first Bluetooth one and the second location one.
        checkBluetooth();

        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals(0, unityMessages().size());
    }

    @Test
    public void locationOffShowsTheWayToLocationSettings() {
        checkLocation(activity, false);
        answer("Turn on location?", DialogInterface.BUTTON_POSITIVE);

        // The positive button opens the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /** An app's activity that inherits onActivityResult from MainActivity. */
    public static class AppActivity extends MainActivity {
    }

    /**
     * Robolectric's adapter, which refuses enable() while refuses is set, as Android does for apps
     * that target API 33 or later. PermissionUtil keeps its adapter across tests, so this shadow is
     * registered for all of them in robolectric.properties.
     */
    @Implements(BluetoothAdapter.class)
    public static class RefusingAdapter extends ShadowBluetoothAdapter {
        static boolean refuses;

        @Implementation
        @Override
        protected boolean enable() {
            // refuses is tested before super.enable(), so when it is set the shadow is never
            // enabled.
            return !refuses && super.enable();
        }
    }

    @Test
    public void locationOnOrNoActivityShowsNoDialog() {
        checkLocation(activity, true);
        // An application context is not an activity, so no dialog is shown even with location off.
        checkLocation(activity.getApplication(), false);

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
