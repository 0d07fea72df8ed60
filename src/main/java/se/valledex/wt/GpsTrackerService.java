/*
 * Runs GPS tracking as a foreground service that bound clients control through GpsTrackerBinder.
 * onCreate builds one NetworkStatus and one location queue, and onStartCommand shares them with a
 * handler on its own thread, the phone-state listener, the battery receiver and a NetworkTask run
 * by a Timer every sendInterval ms. The location listener receives that handler. stopTracking
 * removes these registrations and stops the threads again. MainActivity's switch colour reports
 * progress: purple on create, red without location permission, orange once GPS updates are
 * requested, and yellow once the foreground notification is up.
 */
package se.valledex.wt;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;

public class GpsTrackerService extends Service {
    
    public static final int MESSAGE_LOCATION_CHANGED = 17;
    public static final int MESSAGE_GPS_SATELLITE_STATUS = 18;
    public static final int MESSAGE_HRM_DEVICE_NAME = 1;
    public static final int MESSAGE_HRM_READ = 2;
    public static final int MESSAGE_HRM_STATE_CHANGED = 19;
   
    /**
     * Bound clients call getService on this binder to reach the running instance, for example to
     * call isTracking or stopTracking.
     */
    private final IBinder mBinder = new GpsTrackerBinder();
    private Context mContext;
    public class GpsTrackerBinder extends Binder {
        GpsTrackerService getService() {
            return GpsTrackerService.this;
        }
    }
    
    public boolean isTracking() {
        return mTracking;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called when clients bind again.
        return false;
    }

    /**
     * Becomes true only at the end of a full onStartCommand and false again in onCreate or
     * stopTracking.
     */
    private boolean mTracking;
    /**
     * Both intervals are in milliseconds and come from the start intent.
     */
    private int   sendInterval;
    private int gpsUpdateInterval;

    private MyPhoneStateListener myPhoneStateListener;
    private Timer schedulingTimer;

    public NetworkStatus networkStatus;
    /**
     * Shared by the handler callback and NetworkTask, which run on the handler thread and the
     * Timer thread respectively.
     */
    private Queue<MyLocation> queue;
    private HandlerThread handlerThread;

    private NetworkTask networkTask;
    private MyBroadcastReceiver myBroadcastReceiver;

    private LocationManager locationManager;
    private MyLocationListener myLocationListener;
    private TelephonyManager telephonyManager;
    private Handler handler;


    /**
     * Checks to see if the GPS is enabled in the Android device or not.
     *
     * @return true if the GPS is enabled on the device. Otherwise false.
     */
    public boolean isGpsProviderEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onCreate() {
        // Built once per service instance, before any onStartCommand, so every start reuses the
        // same status and queue.
        networkStatus = new NetworkStatus();
        queue = new LinkedList<>();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        mContext = getApplicationContext();

        mTracking = false;
        MainActivity.SetSwitchColor(getResources().getColor(R.color.colorSwitchPurple));
    }

    public int onStartCommand(Intent intent, int flags, int startId) {

        // Without these extras the defaults are 5000 ms and 1000 ms; START_REDELIVER_INTENT makes
        // a restart receive this same intent again.
        sendInterval = intent.getIntExtra("sendInterval", 5000);
        gpsUpdateInterval = intent.getIntExtra("gpsUpdateInterval", 1000);

        // The looper of this thread runs the handler callbacks and the battery broadcasts, keeping
        // that work off the main thread.
        handlerThread = new HandlerThread("GpsTrackerServiceHandlerThread");
        handlerThread.start();

        handler = new Handler(handlerThread.getLooper(), new MyHandlerCallback(networkStatus, queue));

        // The Timer runs NetworkTask on its own background thread.
        schedulingTimer = new Timer("schedulingTimer");


        // Make sure we have permission
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Only an Activity can ask; mContext is the application, so the start switch asks
            // instead. The service returns without listeners or a foreground notification, and
            // mTracking stays false.
            if (mContext instanceof Activity) {
                ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MainActivity.PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
            }
            // Red, plus the tracking button turned off, tells the UI that tracking did not start.
            MainActivity.SetSwitchColor(getResources().getColor(R.color.colorSwitchRed));
            MainActivity.setTrackingButton(false);
            return START_REDELIVER_INTENT;
        }

        // get Location
        myLocationListener = new MyLocationListener(handler, locationManager, mContext);
        // minTime is gpsUpdateInterval ms and minDistance is 0, so only time limits the updates;
        // the same listener is also added for GPS status.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsUpdateInterval, 0, myLocationListener);
        locationManager.addGpsStatusListener(myLocationListener);
        MainActivity.SetSwitchColor(getResources().getColor(R.color.colorSwitchOrange));

        // get phonestate
        if (Config.SIGNAL_STRENGTH) {
            myPhoneStateListener = new MyPhoneStateListener(networkStatus);
            // Both flags are OR-ed into one mask, so one listener gets signal strength and cell
            // location changes.
            telephonyManager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CELL_LOCATION);
        }

        // get battery charge
        if (Config.BATTERY) {
            myBroadcastReceiver = new MyBroadcastReceiver(networkStatus);
            IntentFilter batteryChangedFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Passing handler delivers battery broadcasts on the handler thread; because
            // ACTION_BATTERY_CHANGED is sticky, the current charge arrives right after
            // registering.
            registerReceiver(myBroadcastReceiver, batteryChangedFilter, null, handler);
        }

        // run the network task every sendInterval milliseconds
        networkTask = new NetworkTask(intent, networkStatus, queue);
        // Delay 0 sends at once; fixed rate then aims at start times sendInterval ms apart, e.g.
        // 0, 5000, 10000 ms with the default, and catches up if a run starts late.
        schedulingTimer.scheduleAtFixedRate(networkTask, 0, sendInterval);

        mTracking = true;

        // Add notification
        Resources res = this.getResources();
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        CharSequence contentTitle = res.getString(R.string.app_name);
        CharSequence contentText = res.getString(R.string.start_notification);
        @android.support.annotation.DrawableRes int icon = R.drawable.notificon;
        boolean autoCancel = true;
        // 0 equals Notification.PRIORITY_DEFAULT, which applies below API 26; from 26 on the
        // channel importance decides instead.
        int priority = 0;

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create channel if API >= 26
            String channelID = "se.valledex.wt"; // package name
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(channelID, "WT", importance);
            mChannel.setDescription("Valledex");
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);
            builder = new Notification.Builder(this, mChannel.getId());
        }
        else {
            // API < 26 does not need channel
            builder = new Notification.Builder(this);
        }
        Notification notification = builder
                .setContentIntent(contentIntent)
                .setSmallIcon(icon)
                .setAutoCancel(autoCancel)
                .setPriority(priority)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .build();

        // stopForeground(true) in stopTracking removes this same notification.
        startForeground(4711, notification);
        // Yellow marks the final state, with listeners, timer and notification all in place.
        MainActivity.SetSwitchColor(getResources().getColor(R.color.colorSwitchYellow));
        
        return START_REDELIVER_INTENT; // restart the service if killed and redeliver the last intent
    }

    /**
     * Listeners and the receiver are removed first, so no new data arrives, before the timer stops
     * and queued locations are dropped.
     */
    public void stopTracking() {
        telephonyManager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        locationManager.removeUpdates(myLocationListener);
        locationManager.removeGpsStatusListener(myLocationListener);
        unregisterReceiver(myBroadcastReceiver);
        
        if (schedulingTimer != null) {
            // cancel stops future runs and purge removes the cancelled task from the timer's
            // queue; networkTask.reset is called only when a timer exists.
            schedulingTimer.cancel();
            schedulingTimer.purge();
            networkTask.reset();
        }
        // Locations not yet sent are discarded.
        queue.clear();

        // quit ends the looper and drops any handler messages still waiting.
        handlerThread.quit();
        mTracking = false;
        stopForeground(true);
    }


    @Override
    public void onDestroy() {
    }

}
