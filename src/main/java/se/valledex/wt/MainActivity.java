/*
 * Hosts the tracker screen. It checks and stores the identity, host and port fields, starts and
 * stops GpsTrackerService from the start switch, and binds to the service to show location, speed,
 * distance and bytes sent. ClickStartStop runs its checks, then ServiceStart binds to the service
 * and starts it with the settings as extras. onServiceConnected then takes the service's tracking
 * state and posts UpdateStatus, which reads the service's NetworkStatus once a second on the
 * main-thread handler. A bottom bar swaps the tracking and navigation views and keeps the screen
 * on only for navigation, and the instance-state bundle carries view texts, switches, view choice
 * and the log file name across recreation.
 */
package se.valledex.wt;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code that onRequestPermissionsResult matches; any other code that reaches it makes
     * it throw IllegalStateException.
     */
    public static final int PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 0;
    public static final int PERMISSION_REQUEST_BATTERY_OPT_IGNORE = 1;
    /**
     * Static so the static SetSwitchColor and setTrackingButton can reach it without an activity
     * reference; it holds the switch from the latest onCreate.
     */
    private static Switch startSwitch;
    /**
     * True from onServiceConnected until an unbind or onServiceDisconnected; both unbind calls are
     * guarded by it, and UpdateStatus.run refreshes views only while it is set.
     */
    private boolean mBound = false;
    /**
     * Assigned only in onServiceConnected, so it stays null until a bind has connected; the stop
     * paths check it for that reason.
     */
    private GpsTrackerService mService;
    private Handler handler;
    private UpdateStatus updateStatus;
    /**
     * Copied from the switch in ClickStartStop, taken from the service in onServiceConnected, and
     * cleared when a start check fails or tracking stops.
     */
    private boolean mTracking = false;
    private Switch spdUnitSwitch;
    /**
     * Divisor for the navigation speed: 1 keeps km/h and 1.852 turns km/h into knots. ClickUnit
     * and restoreState choose it from spdUnitSwitch.
     */
    private double mSpdFac = 1;
    private CookedSettings settings;
    private ViewStub viewStubTr;
    private ViewStub viewStubNav;
    /**
     * Read by onResume and restoreState to set the keep-screen-on flag again.
     */
    private boolean mNavView = false;
    /**
     * Built in ClickStartStop and passed to the service by ServiceStart. It is kept in the bundle
     * so that a ServiceStart after recreation, as from a late permission result, still uses the
     * same file.
     */
    private String filename;

    /**
     * Shows one of the two view stubs and sets keep-screen-on only for the navigation view, so the
     * display may sleep on the tracking view. Returning true lets the bar mark the item as
     * selected; any other id returns false and leaves the selection as it was.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {

            switch (item.getItemId()) {
                case R.id.navigation_tracking:
                    viewStubNav.setVisibility(View.INVISIBLE);
                    viewStubTr.setVisibility(View.VISIBLE);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    mNavView = false;
                    return true;
                case R.id.navigation_navigation:
                    viewStubTr.setVisibility(View.INVISIBLE);
                    viewStubNav.setVisibility(View.VISIBLE);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    mNavView = true;
                    return true;
            }
            return false;
        }
    };

    /**
     * Result of the last CheckLocationPermission; when it is false, ClickStartStop leaves
     * ServiceStart to onRequestPermissionsResult.
     */
    private boolean mLocationGranted = false;
    private boolean mBatteryOptGranted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Writes the XML defaults only if they were never set, and runs before the preferences are
        // read below so that every key has a value.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        // Created on the main thread, so UpdateStatus runs there and may touch views.
        handler = new Handler();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        settings = new CookedSettings(sharedPref);

        setContentView(R.layout.activity_main);
        BottomNavigationView navigation = findViewById(R.id.menu);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        viewStubTr = findViewById(R.id.viewStubTracking);
        viewStubTr.setVisibility(View.VISIBLE);

        viewStubNav = findViewById(R.id.viewStubNavigation);
        viewStubNav.setVisibility(View.INVISIBLE);


        startSwitch = findViewById(R.id.start);
        spdUnitSwitch = findViewById(R.id.spdUnit);

        // UpdateStatus looks up its views in field initializers, so it must be built after
        // setContentView. restoreState also uses startSwitch and spdUnitSwitch, which are assigned
        // just above.
        updateStatus = new UpdateStatus();
        updateStatus.restoreState(savedInstanceState);
        // A recreated activity whose start switch was on binds to the service that still runs.
        if (startSwitch.isChecked()) {
            bindService(new Intent(this, GpsTrackerService.class), mConnection, 0);
        }

        viewStubNav.setVisibility(View.INVISIBLE);

        EditText txtEdit = findViewById(R.id.identity);
        // Identity and port are shown only when positive, so a field with no stored value stays
        // empty; the hostname is always copied in.
        final long tmpValLong = settings.getIdentity();
        if (tmpValLong > 0) {
            String tmpStr = Long.toString(tmpValLong);
            txtEdit.setText(tmpStr);
        }
        // Each field is checked and stored when it loses focus; an invalid entry shows a dialog
        // and leaves the stored value unchanged.
        txtEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                IdentityEditCheck(v, hasFocus);
            }
        });

        txtEdit = findViewById(R.id.hostname);
        String tmpStr = settings.getHostname();
        txtEdit.setText(tmpStr);
        txtEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                HostnameEditCheck(v, hasFocus);
            }
        });

        txtEdit = findViewById(R.id.port);
        int tmpInt = settings.getPortnumber();
        if (tmpInt > 0) {
            tmpStr = Integer.toString(tmpInt);
            txtEdit.setText(tmpStr);
        }
        txtEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                PortEditCheck(v, hasFocus);
            }
        });

        setSupportActionBar(findViewById(R.id.toolbar));

        // setSupportActionBar has just installed the toolbar, so the action bar is expected here;
        // requireNonNull throws if it is absent.
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.mipmap.ic_launcher);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
    }

    /**
     * Main-thread runnable that refreshes the status views from the bound service each second, and
     * also saves and restores those views and the switch and view state.
     */
    class UpdateStatus implements Runnable {
        final String[] bearings = {"  N", "NNE", " NE", "ENE", "  E", "ESE", " SE", "SSE",
                "  S", "SSW", " SW", "WSW", "  W", "WNW", " NW", "NNW", "  N"};
        /**
         * Looked up when UpdateStatus is constructed, so these are views of the layout set in
         * onCreate.
         */
        TextView lonView = findViewById(R.id.lonValView);
        TextView latView = findViewById(R.id.latValView);
        TextView accView = findViewById(R.id.accValView);
        TextView altView = findViewById(R.id.altitudeValView);
        TextView spdView = findViewById(R.id.spdValView);
        TextView courseView = findViewById(R.id.courseValView);
        TextView distanceView = findViewById(R.id.distanceValView);
        TextView bytesSentView = findViewById(R.id.bytesSentValView);
        TextView courseNavView = findViewById(R.id.courseNavView);
        TextView spdNavView = findViewById(R.id.spdNavView);

        public UpdateStatus() {
        }

        /**
         * Keys here must match those read in restoreState; a key renamed in only one of the two
         * methods would come back as null or false.
         */
        public void saveState(Bundle savedInstanceState) {
            savedInstanceState.putCharSequence("lon", lonView.getText());
            savedInstanceState.putCharSequence("lat", latView.getText());
            savedInstanceState.putCharSequence("acc", accView.getText());
            savedInstanceState.putCharSequence("alt", altView.getText());
            savedInstanceState.putCharSequence("spd", spdView.getText());
            savedInstanceState.putCharSequence("course", courseView.getText());
            savedInstanceState.putCharSequence("distance", distanceView.getText());
            savedInstanceState.putCharSequence("bytesSent", bytesSentView.getText());
            savedInstanceState.putCharSequence("spdNav", spdNavView.getText());
            savedInstanceState.putCharSequence("courseNav", courseNavView.getText());
            savedInstanceState.putBoolean("startSwitch", startSwitch.isChecked());
            savedInstanceState.putBoolean("spdUnitSwitch", spdUnitSwitch.isChecked());
            savedInstanceState.putBoolean("navView", mNavView);
            savedInstanceState.putString("filename", filename);

            // Saving state happens on the way to recreation or to the background, so the
            // keep-screen-on flag is dropped here and set again by restoreState or onResume if the
            // navigation view was active.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        /**
         * A null bundle, as on first launch, leaves the layout defaults. mSpdFac is not stored, so
         * it is rebuilt from the saved unit switch, and the saved view choice reapplies stub
         * visibility and the keep-screen-on flag.
         */
        public void restoreState(Bundle savedInstanceState) {
            if (savedInstanceState == null) {
                return;
            }
            lonView.setText(savedInstanceState.getCharSequence("lon"));
            latView.setText(savedInstanceState.getCharSequence("lat"));
            accView.setText(savedInstanceState.getCharSequence("acc"));
            altView.setText(savedInstanceState.getCharSequence("alt"));
            spdView.setText(savedInstanceState.getCharSequence("spd"));
            courseView.setText(savedInstanceState.getCharSequence("course"));
            distanceView.setText(savedInstanceState.getCharSequence("distance"));
            bytesSentView.setText(savedInstanceState.getCharSequence("bytesSent"));
            spdNavView.setText(savedInstanceState.getCharSequence("spdNav"));
            courseNavView.setText(savedInstanceState.getCharSequence("courseNav"));
            startSwitch.setChecked(savedInstanceState.getBoolean("startSwitch"));
            boolean spdUnit = savedInstanceState.getBoolean("spdUnitSwitch");
            mSpdFac = spdUnit ? 1.852 : 1;
            spdUnitSwitch.setChecked(spdUnit);
            mNavView = savedInstanceState.getBoolean("navView");
            filename = savedInstanceState.getString("filename");
            if (mNavView) {
                viewStubTr.setVisibility(View.INVISIBLE);
                viewStubNav.setVisibility(View.VISIBLE);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                viewStubNav.setVisibility(View.INVISIBLE);
                viewStubTr.setVisibility(View.VISIBLE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }

        @Override
        public void run() {
            // Views change only while bound and tracking, but the runnable reposts itself below in
            // every case. The loop therefore lasts until onDestroy, ClickStartStop or a denied
            // permission removes it.
            if (mBound && mTracking) {
                NetworkStatus netStat = mService.networkStatus;
                final Location loc = netStat.getCurrentLocation();
                // Each field shows --- until the service has a location.
                String lonStr = "---";
                String latStr = "---";
                String accStr = "---";
                String altStr = "---";
                String spdStr = "---";
                String spdStrOrg = "---";
                String bearingNavStr = "---";

                if (loc != null) {
                    // Absolute value plus hemisphere letter: for example, longitude -12.345678
                    // gives 12.34568W. Width 8 pads shorter numbers with spaces.
                    char cla = loc.getLongitude() < 0 ? 'W' : 'E';
                    lonStr = String.format(Locale.US, "%8.5f%c", Math.abs(loc.getLongitude()), cla);
                    cla = loc.getLatitude() < 0 ? 'S' : 'N';
                    latStr = String.format(Locale.US, "%8.5f%c", Math.abs(loc.getLatitude()), cla);
                    // Location speed is in metres per second, so times 3.6 gives km/h: 10 m/s
                    // shows 36.0. The navigation copy divides by mSpdFac, so with the knots switch
                    // on it shows 36.0 / 1.852 = 19.4.
                    spdStr = String.format(Locale.US, "%5.1f", (loc.getSpeed() * 3.6f));
                    spdStrOrg = String.format(Locale.US, "%5.1f", (loc.getSpeed() * 3.6f / mSpdFac));
                    altStr = String.format(Locale.US, "%3.0f m", loc.getAltitude());
                    accStr = String.format(Locale.US, "%4.1f m", loc.getAccuracy());
                    // One bearing text in whole degrees fills both course views.
                    bearingNavStr = String.format(Locale.US, "%3.0f", loc.getBearing());
                }

                lonView.setText(lonStr);
                latView.setText(latStr);
                accView.setText(accStr);
                altView.setText(altStr);
                spdView.setText(spdStr + " km/h");
                courseView.setText(bearingNavStr);
                spdNavView.setText(spdStrOrg);
                courseNavView.setText(bearingNavStr);

                float distance = netStat.getDistance();
                // Up to 1000 m the distance is shown in metres with one decimal, so 850.25 gives
                // 850.3 m; above that it is shown in kilometres with three decimals, so 2500 gives
                // 2.500 km.
                if (distance <= 1000.0f) {
                    String distanceStr = String.format(Locale.US, "%.1f m", distance);
                    distanceView.setText(distanceStr);
                } else {
                    String distanceStr = String.format(Locale.US, "%.3f km", distance / 1000.0f);
                    distanceView.setText(distanceStr);
                }

                int signalStrength = netStat.getSignalStrength();
                String strLastRssi = Integer.toString(signalStrength * 2 - 113);

                int transmittedBytes = netStat.getTransmittedBytes();
                String str = String.format(Locale.US, "%d", transmittedBytes);
                bytesSentView.setText(str);

                String strStatus = netStat.getStatusString();
            }
            // Reposted even when nothing was shown, so the refresh keeps its one-second rhythm
            // from the moment tracking shows up.
            handler.postDelayed(this, 1000);
        }
    }

    /**
     * Runs on focus loss, and from SetTxtEdit with hasFocus false. Empty or non-numeric text makes
     * parseLong throw and, like any value below 1, shows invalidIdentity without storing anything;
     * a valid value is written under identity with apply, which saves asynchronously.
     */
    public void IdentityEditCheck(View v, boolean hasFocus) {
        if (!hasFocus) {
            long tmpVal = 0;
            boolean valid = true;
            EditText txt = (EditText) v;
            String text = txt.getText().toString();
            try {
                tmpVal = Long.parseLong(text);
            } catch (final Exception e) {
                valid = false;
            }
            if (tmpVal < 1 || !valid) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.invalidIdentity)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                SharedPreferences.Editor editor = settings.prefs.edit();
                editor.putLong("identity", tmpVal);
                editor.apply();
            }
        }
    }

    /**
     * Only an empty hostname is rejected; any other text, spaces included, is stored as typed.
     */
    public void HostnameEditCheck(View v, boolean hasFocus) {
        if (!hasFocus) {
            EditText txt = (EditText) v;
            String hostName = txt.getText().toString();
            if (hostName.isEmpty()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.invalidHostName)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                SharedPreferences.Editor editor = settings.prefs.edit();
                editor.putString("hostname", hostName);
                editor.apply();
            }
        }
    }


    /**
     * Accepts the TCP/UDP port range 1 to 65535. For example, 0, 70000 or an empty field shows
     * invalidPortNumber and keeps the stored port.
     */
    public void PortEditCheck(View v, boolean hasFocus) {
        if (!hasFocus) {
            int tmpVal = 0;
            boolean valid = true;
            EditText txt = (EditText) v;
            String text = txt.getText().toString();
            try {
                tmpVal = Integer.parseInt(text);
            } catch (final Exception e) {
                valid = false;
            }
            if (tmpVal < 1 || tmpVal > 65535 || !valid) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.invalidPortNumber)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                SharedPreferences.Editor editor = settings.prefs.edit();
                editor.putInt("portnumber", tmpVal);
                editor.apply();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // super runs first, then the status views and switches are added to the same bundle.
        updateStatus.saveState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onStart with the bundle that onCreate already passed to restoreState, so
        // texts and view choice are applied again.
        updateStatus.restoreState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // saveState clears keep-screen-on, so it is set again here when the navigation view is
        // showing.
        if (mNavView) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the refresh loop so it stops posting to this activity's views, and unbinds
        // because a bound activity must release its connection before it is destroyed. A started
        // service keeps running after the unbind.
        handler.removeCallbacks(updateStatus);
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    /**
     * With false, tracking is starting: each field is checked and stored as if it had lost focus,
     * so a half-finished edit still reaches the preferences, and then the fields stop taking
     * focus. With true they become focusable by touch again.
     */
    private void SetTxtEdit(boolean state) {
        EditText ide = findViewById(R.id.identity);
        EditText host = findViewById(R.id.hostname);
        EditText port = findViewById(R.id.port);
        if (state) {
            ide.setFocusableInTouchMode(true);
            host.setFocusableInTouchMode(true);
            port.setFocusableInTouchMode(true);
        } else {
            IdentityEditCheck(ide, false);
            HostnameEditCheck(host, false);
            PortEditCheck(port, false);
            ide.setFocusable(false);
            host.setFocusable(false);
            port.setFocusable(false);
        }
    }

    /**
     * Static and reaches the static switch, so it does nothing until onCreate has set startSwitch,
     * as when the system restarts the service in a new process.
     */
    public static void SetSwitchColor(int color) {
        // MULTIPLY tints the thumb drawable by the colour: green once a tracking service connects,
        // grey after stop.
        if (startSwitch != null) {
            startSwitch.getThumbDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Returns true when fine location is already granted. Otherwise it starts the asynchronous
     * request and returns false, and the answer arrives in onRequestPermissionsResult.
     */
    public boolean CheckLocationPermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSION_REQUEST_ACCESS_FINE_LOCATION);

            return false;
        }
        return true;
    }

    /**
     * Makes the same request as CheckLocationPermission but does not report the current state.
     */
    public void RequestLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_ACCESS_FINE_LOCATION: {
                // An empty grantResults, as when the request is cancelled, counts as denied.
                // Denial undoes the start: the service stops, the loop is removed, the switch is
                // unchecked and the fields become editable again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // ServiceStart is run here only if tracking is still wanted, because
                    // ClickStartStop skipped it while the permission was pending. The switch
                    // tells it, as it also survives recreation.
                    if (startSwitch.isChecked()) {
                        ServiceStart();
                    }
                } else {
                    // The service is only bound once the permission has been granted
                    if (mService != null) {
                        mService.stopTracking();
                    }
                    stopService(new Intent(this, GpsTrackerService.class));
                    handler.removeCallbacks(updateStatus);
                    mTracking = false;
                    setTrackingButton(false);
                    SetTxtEdit(true);
                }
                break;
            }
            default:
                throw new IllegalStateException("Unexpected value: " + requestCode);
        }
    }

    /**
     * Returns false only when battery saver is on under API 23 or later, and true otherwise; it
     * requests nothing.
     */
    public boolean CheckBatteryPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
            if (powerManager.isPowerSaveMode()) {
                return false;
            }
        }
        return true;
    }

    /**
     * On API 26 and later it reports whether mobile data is enabled; on earlier versions it always
     * returns true.
     */
    public static boolean checkConnection(Context context) {
        TelephonyManager telephonyManager =
                (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        boolean res = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            res = telephonyManager.isDataEnabled();
        }
        return res;
    }

    /**
     * Only the factor changes here; the navigation speed view picks it up on the next UpdateStatus
     * run, within about a second.
     */
    public void ClickUnit(View view) {
        mSpdFac = spdUnitSwitch.isChecked() ? 1.852 : 1;
    }

    /**
     * Reads the switch after the user has toggled it. Turning on checks location permission, then
     * battery saver, then mobile data; battery saver or data failing shows its settings dialog and
     * unchecks the switch. A missing permission does not stop the sequence: the fields are still
     * locked and the file name is set, and ServiceStart waits for the permission result.
     */
    public void ClickStartStop(View view) {
        TextView bytesSentView = findViewById(R.id.bytesSentValView);
        mTracking = startSwitch.isChecked();
        if (mTracking) {
            mLocationGranted = CheckLocationPermission();

            // The values -5, -4, -3 and -2 in the bytes-sent view mark each step passed.
            // onServiceConnected then writes 0 or -99, and UpdateStatus.run writes the byte count.
            String str = String.format(Locale.US, "%d", -5);
            bytesSentView.setText(str);
            if (CheckBatteryPermission() == false) {
                displayDisableBatterySaver();
                mTracking = false;
                setTrackingButton(false);
                return;
            }

            str = String.format(Locale.US, "%d", -4);
            bytesSentView.setText(str);
            if (checkConnection(this) == false) {
                displayEnableNetwork();
                mTracking = false;
                setTrackingButton(false);
                return;
            }

            str = String.format(Locale.US, "%d", -3);
            bytesSentView.setText(str);
            SetTxtEdit(false);
            mTracking = true;

            // Names the file after the start time in UTC down to the second, followed by the +0000
            // zone text and .txt, in the app's external files directory.
            SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMddHHmmssZ", Locale.US);
            TimeZone timeZone = TimeZone.getTimeZone("UTC");
            dateformat.setTimeZone(timeZone);
            File path = getExternalFilesDir(null);
            Date date = new Date();
            filename = path + File.separator + dateformat.format(date) + ".txt";
            if (mLocationGranted) {
                ServiceStart();
            }
        } else {
            // Stopping reverses the start. stopService is needed because a started service
            // outlives the unbind, and the switch thumb turns grey last.
            SetTxtEdit(true);
            // mService is null when no bind has connected, as while the permission is asked.
            if (mService != null) {
                mService.stopTracking();
            }
            stopService(new Intent(this, GpsTrackerService.class));
            handler.removeCallbacks(updateStatus);
            mTracking = false;
            setTrackingButton(false);
            handler.removeCallbacks(updateStatus);
            if (mBound) {
                unbindService(mConnection);
                mBound = false;
            }
            SetSwitchColor(getResources().getColor(R.color.colorSwitchGrey));
        }
    }

    /**
     * Sends the settings as extras and binds with BIND_AUTO_CREATE so that onServiceConnected
     * delivers the service. It also starts the service so it keeps running after the activity
     * unbinds, and from API 26 that start must be a foreground start, after which the service has
     * to call startForeground promptly.
     */
    public void ServiceStart() {
        Intent intent = new Intent(this, GpsTrackerService.class);
        intent.putExtra("sendToServer", settings.isSendToServer());
        intent.putExtra("hostname", settings.getHostname());
        intent.putExtra("portnumber", settings.getPortnumber());
        intent.putExtra("identity", settings.getIdentity());
        intent.putExtra("sendInterval", settings.getSendInterval());
        intent.putExtra("gpsUpdateInterval", settings.getGpsUpdateInterval());
        intent.putExtra("saveToFile", settings.isSaveToFile());
        intent.putExtra("filename", filename);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        TextView bytesSentView = findViewById(R.id.bytesSentValView);
        String str = String.format(Locale.US, "%d", -2);
        bytesSentView.setText(str);
    }

    /**
     * Static like SetSwitchColor and does nothing before any onCreate; it sets the switch without
     * touching mTracking.
     */
    public static void setTrackingButton(boolean state) {
        if (startSwitch != null) {
            startSwitch.setChecked(state);
        }
    }

    /**
     * Shared by the bind in onCreate, the bind in ServiceStart and both unbind calls.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            mBound = true;
            TextView bytesSentView = findViewById(R.id.bytesSentValView);
            GpsTrackerService.GpsTrackerBinder binder = (GpsTrackerService.GpsTrackerBinder)service;
            mService = binder.getService();
            if (!mService.isGpsProviderEnabled()) {
                displayEnableGpsDialog();
            }
            // The service decides the tracking state here, so after recreation the switch and the
            // refresh loop follow what the service is actually doing.
            mTracking = mService.isTracking();
            mService.networkStatus.setStartTime();
            setTrackingButton(mTracking);
            if (mTracking) {
                handler.post(updateStatus);
                SetSwitchColor(getResources().getColor(R.color.colorSwitchGreen));
                String str = String.format(Locale.US, "%d", 0);
                bytesSentView.setText(str);
            } else {
                String str = String.format(Locale.US, "%d", -99);
                bytesSentView.setText(str);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Called when the service's process dies, not on unbindService, so the unbind paths
            // clear mBound themselves.
            mBound = false;
        }
    };

    /**
     * OK opens the battery saver settings; the switch is already off, so tracking must be started
     * again afterwards.
     */
    private void displayDisableBatterySaver() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.disableBatterySaver)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS);
                                startActivity(intent);
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * OK opens the data usage settings so mobile data can be enabled before the next start.
     */
    private void displayEnableNetwork() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.enableNetwork)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_DATA_USAGE_SETTINGS);
                                startActivity(intent);
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Only a warning: OK opens the location source settings while the bound connection carries on.
     */
    private void displayEnableGpsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.enableGps)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(intent);
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }
}
