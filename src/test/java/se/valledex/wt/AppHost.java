package se.valledex.wt;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Does for the tests what Android does around the app and Robolectric leaves out: the launcher's
 * start, and the creation, binding and start of GpsTrackerService that the activity asks for.
 */
final class AppHost {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static LocationManager locationManager() {
        return app().getSystemService(LocationManager.class);
    }

    static TelephonyManager telephonyManager() {
        return app().getSystemService(TelephonyManager.class);
    }

    /** Starts MainActivity from the manifest's launcher intent, taken to resumed. */
    static ActivityController<MainActivity> launchController() {
        // The intent is built from the manifest, so tests launch MainActivity through the same
        // launcher filter as a device does.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage("se.valledex.wt");
        // setup() takes the activity through create, start, resume and a layout pass, so views
        // have sizes and listeners when this returns.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    static MainActivity launch() {
        return launchController().get();
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Location permission granted, mobile data on and the GPS on. */
    static void allowTracking() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(telephonyManager()).setDataEnabled(true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Creates GpsTrackerService as Android does when the app first binds it, with its binder ready for
     * the bind. Robolectric runs the main looper in create(), so this comes before the start switch.
     */
    static ServiceController<GpsTrackerService> createService() {
        ServiceController<GpsTrackerService> controller = Robolectric.buildService(GpsTrackerService.class).create();
        // Every bind to this component now connects to this controller's service, so the activity
        // and the test see one instance.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), GpsTrackerService.class), controller.get().onBind(null));
        return controller;
    }

    /** Delivers the start intent that the activity sent, then the bind that it asked for. */
    static GpsTrackerService startService(ServiceController<GpsTrackerService> controller) {
        // Takes the start intent that the activity queued, and uses it once; the flags are 0 and
        // the start id is 1.
        controller.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 1);
        // Runs what onStartCommand posted, so tracking is fully set up before the caller checks
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** The user turns the start switch on, and the service runs. */
    static GpsTrackerService startTracking(MainActivity activity) {
        ServiceController<GpsTrackerService> controller = createService();
        activity.findViewById(R.id.start).performClick();
        return startService(controller);
    }

    static Location location(long time, double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setTime(time);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /** A GPS fix given now, handled by the app's listener and handler. */
    static void fix(Location location) {
        // Stamps the fix with the shadow clock's current elapsed time, as a device stamps a fresh
        // fix.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(location);
        idleTracking();
    }

    /** Lets the main looper's clock run on, and runs what it and the service's thread have queued. */
    static void idleTracking(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        idleTracking();
    }

    static void idleTracking() {
        // The main looper runs first so that its messages reach the service's thread, then that
        // thread runs, then the main looper runs again for what it posted back.
        shadowOf(Looper.getMainLooper()).idle();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Only the service's own handler thread is idled, and only while it lives, since a
            // stopped service leaves its looper's thread dead.
            if (looper.getThread().getName().equals("GpsTrackerServiceHandlerThread") && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to three seconds for what a real thread, such as the send timer's, is to make true. */
    static void await(Callable<Boolean> done) throws Exception {
        // 300 tries of 10 ms make the three seconds; on timeout this returns quietly and the
        // caller's assertion reports the failure.
        for (int i = 0; i < 300 && !done.call(); i++) {
            Thread.sleep(10);
        }
    }

    /** The message of the dialog that shows; its OK is pressed, and the action it starts returned. */
    static String answerDialog(MainActivity activity, int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Both the showing state and the message are checked, so a stale dialog from an earlier
        // step cannot pass.
        if (!dialog.isShowing() || !activity.getString(message).equals(shadowOf(dialog).getMessage().toString())) {
            throw new AssertionError("no dialog " + activity.getString(message));
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The started activity is taken off Robolectric's queue, so each dialog's action can be
        // read only once.
        return shadowOf(activity).getNextStartedActivity().getAction();
    }
}
