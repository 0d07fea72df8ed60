/*
 * Tests tracking end to end under Robolectric: the start switch with its checks of battery saver,
 * mobile data, GPS and location permission; the foreground service and its binding; the readouts
 * fed by simulated fixes, satellites, battery, signal and cell; and the stop, which has to release
 * the listeners, the receiver and the timer thread.
 */
package se.valledex.wt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.valledex.wt.AppHost.allowTracking;
import static se.valledex.wt.AppHost.answerDialog;
import static se.valledex.wt.AppHost.app;
import static se.valledex.wt.AppHost.await;
import static se.valledex.wt.AppHost.fix;
import static se.valledex.wt.AppHost.idleTracking;
import static se.valledex.wt.AppHost.launch;
import static se.valledex.wt.AppHost.location;
import static se.valledex.wt.AppHost.locationManager;
import static se.valledex.wt.AppHost.createService;
import static se.valledex.wt.AppHost.startService;
import static se.valledex.wt.AppHost.startTracking;
import static se.valledex.wt.AppHost.telephonyManager;
import static se.valledex.wt.AppHost.text;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.gsm.GsmCellLocation;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/** Tracking started by the start switch, its readouts, and its stop. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    @Test
    public void startSwitchStartsTheServiceInTheForegroundAndBindsIt() {
        allowTracking();
        MainActivity activity = launch();
        GpsTrackerService service = startTracking(activity);

        assertTrue(service.isTracking());
        // The foreground notification is posted on a channel whose id is the package name.
        assertEquals("se.valledex.wt", shadowOf(service).getLastForegroundNotification().getChannelId());
        // The activity holds exactly one binding to the service.
        assertEquals(1, shadowOf(app()).getBoundServiceConnections().size());
        assertTrue(((Switch) activity.findViewById(R.id.start)).isChecked());
        // While tracking, the identity field cannot take focus, so it cannot be edited.
        assertFalse(activity.findViewById(R.id.identity).isFocusable());
        // No bytes are sent before the first fix.
        assertEquals("0", text(activity, R.id.bytesSentValView));
    }

    @Test
    public void startWithBatterySaverOnOrDataOffShowsItsDialogAndTurnsTheSwitchOff() {
        allowTracking();
        shadowOf(app().getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        MainActivity activity = launch();
        Switch start = activity.findViewById(R.id.start);

        start.performClick();
        // With battery saver on, the click shows the battery saver dialog; its OK opens that
        // setting, and the switch goes back off.
        assertEquals(Settings.ACTION_BATTERY_SAVER_SETTINGS, answerDialog(activity, R.string.disableBatterySaver));
        assertFalse(start.isChecked());

        shadowOf(app().getSystemService(PowerManager.class)).setIsPowerSaveMode(false);
        shadowOf(telephonyManager()).setDataEnabled(false);
        // With data off instead, the network dialog opens the data usage settings.
        start.performClick();
        assertEquals(Settings.ACTION_DATA_USAGE_SETTINGS, answerDialog(activity, R.string.enableNetwork));
        assertFalse(start.isChecked());
        // Neither refused start sent a start intent.
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void missingPermissionIsAskedAndItsAnswerStartsOrStopsTracking() {
        allowTracking();
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = launch();
        Switch start = activity.findViewById(R.id.start);
        String[] fine = {Manifest.permission.ACCESS_FINE_LOCATION};

        start.performClick();
        // The first click only asks for fine location; no service is started before the answer.
        assertArrayEquals(fine, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(shadowOf(app()).getNextStartedService());
        // A second click while the question is still open counts as switching off: a stop is sent,
        // and the identity field is editable again.
        start.performClick();
        assertNotNull(shadowOf(app()).getNextStoppedService());
        assertTrue(activity.findViewById(R.id.identity).isFocusableInTouchMode());
        start.performClick();
        // A denied answer also sends a stop and leaves the switch off.
        activity.onRequestPermissionsResult(0, fine, new int[]{PackageManager.PERMISSION_DENIED});
        assertNotNull(shadowOf(app()).getNextStoppedService());
        assertFalse(start.isChecked());
        assertTrue(activity.findViewById(R.id.identity).isFocusableInTouchMode());

        // Created before the click and the answer, since its create() runs the main looper.
        ServiceController<GpsTrackerService> controller = createService();
        start.performClick();
        shadowOf(app()).grantPermissions(fine);
        // Once granted, the answer starts the service, which then tracks.
        activity.onRequestPermissionsResult(0, fine, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(startService(controller).isTracking());
    }

    @Test
    public void serviceStartedWithoutPermissionDoesNotTrack() {
        allowTracking();
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch();
        // As the system starts it again with its redelivered intent.
        GpsTrackerService service = Robolectric.buildService(GpsTrackerService.class, new Intent())
                .create().startCommand(0, 1).get();

        // Without the permission the service neither tracks nor goes into the foreground.
        assertFalse(service.isTracking());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void readoutsFollowTheFixesAndStatusIsCollected() {
        allowTracking();
        MainActivity activity = launch();
        GpsTrackerService service = startTracking(activity);

        Location first = location(1_000_000, 59.33, 18.06);
        fix(first);
        // The clock moves three seconds, the gap between the two fix times.
        idleTracking(Duration.ofSeconds(3));
        Location second = location(1_003_000, 59.33, 18.0605);
        // 10 m/s shows as 36.0 km/h; altitude, accuracy and bearing show in metres and degrees.
        second.setSpeed(10);
        second.setAltitude(25);
        second.setAccuracy(5);
        second.setBearing(90);
        fix(second);
        idleTracking(Duration.ofSeconds(1));

        assertEquals("18.06050E", text(activity, R.id.lonValView));
        assertEquals("59.33000N", text(activity, R.id.latValView));
        assertEquals(" 36.0 km/h", text(activity, R.id.spdValView));
        assertEquals(" 25 m", text(activity, R.id.altitudeValView));
        assertEquals(" 5.0 m", text(activity, R.id.accValView));
        assertEquals(" 90", text(activity, R.id.courseValView));
        // The distance is the full step: 0.0005° of longitude at 59.33° north is about 28 m in 3
        // s, fast enough to count.
        assertEquals(String.format("%.1f m", first.distanceTo(second)), text(activity, R.id.distanceValView));

        // Three satellites, of which only the first two have usedInFix set, give 3 seen and 2
        // used.
        shadowOf(locationManager()).simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 3, 30, 40, 90, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 7, 30, 40, 90, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 9, 20, 10, 90, true, true, false, false, 0, false, 0)
                .build());
        app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // GSM is the only cell type with a value: -73 dBm, which is 20 on the asu scale, (-73 +
        // 113) / 2.
        shadowOf(telephonyManager()).setSignalStrength(new SignalStrength(new CellSignalStrengthCdma(),
                new CellSignalStrengthGsm(-73, 0, 0), new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(),
                new CellSignalStrengthLte(), new CellSignalStrengthNr()));
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(12, 4711);
        shadowOf(telephonyManager()).setCellLocation(cell);
        // Runs the service thread's and the main looper's queues, so the status changes are
        // applied before they are read.
        idleTracking();

        assertEquals(3, service.networkStatus.getNumSat());
        assertEquals(2, service.networkStatus.getUsedSat());
        assertEquals(80, service.networkStatus.getBatteryLevel());
        assertEquals(20, service.networkStatus.getSignalStrength());
        assertEquals(4711, service.networkStatus.getCid());
    }

    @Test
    public void gpsOffShowsTheEnableGpsDialog() {
        allowTracking();
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity activity = launch();
        startTracking(activity);

        // With the GPS provider off, starting shows the enable-GPS dialog, whose OK opens the
        // location source settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, answerDialog(activity, R.string.enableGps));
    }

    @Test
    public void switchOffStopsAndUnbindsTheService() throws Exception {
        // Timer threads already running are counted first, so that only this test's timer is
        // checked.
        long timersBefore = timerThreads();
        allowTracking();
        MainActivity activity = launch();
        GpsTrackerService service = startTracking(activity);

        activity.findViewById(R.id.start).performClick();
        idleTracking();

        assertFalse(service.isTracking());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Both the location listener and the GPS status listener are removed from LocationManager.
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
        assertTrue(shadowOf(locationManager()).getGpsStatusListeners().isEmpty());
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(12, 4711);
        // A cell change after the stop no longer reaches the status, so the cell id stays -1.
        shadowOf(telephonyManager()).setCellLocation(cell);
        assertEquals(-1, service.networkStatus.getCid());
        // The battery receiver is unregistered.
        assertTrue(shadowOf(app()).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).isEmpty());
        // The timer runs on a thread of its own, so the test waits for the count to fall back.
        await(() -> timerThreads() == timersBefore);
        assertEquals(timersBefore, timerThreads());
        assertNotNull(shadowOf(app()).getNextStoppedService());
        // The activity unbinds its one connection, and the identity field is editable again.
        assertEquals(1, shadowOf(app()).getUnboundServiceConnections().size());
        assertTrue(activity.findViewById(R.id.identity).isFocusableInTouchMode());
    }

    private static long timerThreads() {
        // Counts the live threads named schedulingTimer across the whole JVM.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("schedulingTimer")).count();
    }
}
