/*
 * Drives MainActivity under Robolectric: switching bottom navigation tabs, leaving edited fields
 * so they are checked and saved, flipping the speed unit while tracking, and recreating the
 * activity both while the service runs and while a permission request is still open.
 */
package se.valledex.wt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.valledex.wt.AppHost.allowTracking;
import static se.valledex.wt.AppHost.app;
import static se.valledex.wt.AppHost.fix;
import static se.valledex.wt.AppHost.idleTracking;
import static se.valledex.wt.AppHost.launch;
import static se.valledex.wt.AppHost.launchController;
import static se.valledex.wt.AppHost.location;
import static se.valledex.wt.AppHost.startTracking;
import static se.valledex.wt.AppHost.text;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomNavigationView;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** The views, the fields, the speed unit and recreation. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    private static boolean keepsScreenOn(MainActivity activity) {
        // Keep-screen-on is one bit among the window's layout flags, so it is tested with a mask.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /**
     * setSelectedItemId calls the navigation's selection listener, as a tap would.
     */
    private static void select(MainActivity activity, int item) {
        ((BottomNavigationView) activity.findViewById(R.id.menu)).setSelectedItemId(item);
    }

    @Test
    public void bottomNavigationShowsOneViewAndKeepsTheScreenOnInNavigation() {
        MainActivity activity = launch();

        select(activity, R.id.navigation_navigation);
        assertTrue(activity.findViewById(R.id.spdNavView).isShown());
        assertFalse(activity.findViewById(R.id.start).isShown());
        // The navigation view keeps the screen on; the tracking view clears that flag again, as
        // checked below.
        assertTrue(keepsScreenOn(activity));

        select(activity, R.id.navigation_tracking);
        assertTrue(activity.findViewById(R.id.start).isShown());
        assertFalse(activity.findViewById(R.id.spdNavView).isShown());
        assertFalse(keepsScreenOn(activity));
    }

    /** Types text into a field and leaves it; returns the message of the dialog this shows, or null. */
    private static String leave(MainActivity activity, int id, String typed) {
        // Cleared first so that a dialog from an earlier call is not taken for this one's.
        ShadowAlertDialog.reset();
        EditText field = activity.findViewById(id);
        field.setText(typed);
        // The focus listener is called directly with hasFocus false, as leaving the field would
        // call it; this is where the app checks the value.
        field.getOnFocusChangeListener().onFocusChange(field, false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void fieldsAreSavedWhenValidAndRefusedWithTheirDialogOtherwise() {
        MainActivity activity = launch();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());

        assertEquals(null, leave(activity, R.id.identity, "4711"));
        assertEquals(null, leave(activity, R.id.hostname, "tracker.example"));
        assertEquals(null, leave(activity, R.id.port, "5000"));
        // Identity 0 and non-numeric text are refused, as are an empty host name and the ports 0
        // and 70000, which is above 65535.
        assertEquals(activity.getString(R.string.invalidIdentity), leave(activity, R.id.identity, "0"));
        assertEquals(activity.getString(R.string.invalidIdentity), leave(activity, R.id.identity, "abc"));
        assertEquals(activity.getString(R.string.invalidHostName), leave(activity, R.id.hostname, ""));
        assertEquals(activity.getString(R.string.invalidPortNumber), leave(activity, R.id.port, "0"));
        assertEquals(activity.getString(R.string.invalidPortNumber), leave(activity, R.id.port, "70000"));

        // The refused entries did not overwrite the last valid ones; identity is kept as a long
        // and the port as an int.
        assertEquals(4711, prefs.getLong("identity", 0));
        assertEquals("tracker.example", prefs.getString("hostname", null));
        assertEquals(5000, prefs.getInt("portnumber", 0));
    }

    @Test
    public void unitSwitchShowsTheSpeedInKnotsOrKmh() {
        allowTracking();
        MainActivity activity = launch();
        startTracking(activity);
        Location fix = location(1_000_000, 59.33, 18.06);
        // 5.144 m/s is 10.0 knots at about 1.944 knots per m/s and 18.5 km/h at 3.6 (18.52), so
        // each unit shows in the text.
        fix.setSpeed(5.144f);
        fix(fix);

        // The first click turns the navigation readout to knots and the second turns it back to
        // km/h.
        activity.findViewById(R.id.spdUnit).performClick();
        idleTracking(Duration.ofSeconds(1));
        assertEquals(" 10.0", text(activity, R.id.spdNavView));
        activity.findViewById(R.id.spdUnit).performClick();
        idleTracking(Duration.ofSeconds(1));
        assertEquals(" 18.5", text(activity, R.id.spdNavView));
    }

    @Test
    public void recreationKeepsTheScreenAndBindsToTheRunningService() {
        allowTracking();
        ActivityController<MainActivity> controller = launchController();
        GpsTrackerService service = startTracking(controller.get());
        fix(location(1_000_000, 59.33, 18.06));
        idleTracking(Duration.ofSeconds(1));
        controller.get().findViewById(R.id.spdUnit).performClick();
        select(controller.get(), R.id.navigation_navigation);

        // recreate() destroys the activity and builds a new one; everything checked below has to
        // carry over into it.
        MainActivity activity = controller.recreate().get();
        idleTracking();
        // The new activity shows the last fix, both switches stay on, and the navigation tab stays
        // selected with its screen-on flag.
        assertEquals("18.06000E", text(activity, R.id.lonValView));
        assertTrue(((Switch) activity.findViewById(R.id.start)).isChecked());
        assertTrue(((Switch) activity.findViewById(R.id.spdUnit)).isChecked());
        assertTrue(activity.findViewById(R.id.spdNavView).isShown());
        assertTrue(keepsScreenOn(activity));

        idleTracking(Duration.ofSeconds(1));
        fix(location(1_001_000, 59.3301, 18.0602));
        idleTracking(Duration.ofSeconds(1));
        // The new fix reaches the new activity, so it is bound to the service that was already
        // running.
        assertEquals("18.06020E", text(activity, R.id.lonValView));
        activity.findViewById(R.id.start).performClick();
        // The switch in the new activity stops that same service.
        assertFalse(service.isTracking());
    }

    @Test
    public void recreationWhileThePermissionIsAskedStartsTrackingWhenItIsGranted() {
        allowTracking();
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // No service runs yet, so the recreated activity's bind finds none.
        shadowOf(app()).declareComponentUnbindable(new ComponentName(app(), GpsTrackerService.class));
        ActivityController<MainActivity> controller = launchController();
        // With the permission denied, this click asks for it and does not start the service.
        controller.get().findViewById(R.id.start).performClick();

        MainActivity activity = controller.recreate().get();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The answer goes to the recreated activity, not to the one that asked.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});

        // The started service's intent carries a filename extra.
        assertNotNull(shadowOf(app()).getNextStartedService().getStringExtra("filename"));
        assertTrue(((Switch) activity.findViewById(R.id.start)).isChecked());
    }
}
