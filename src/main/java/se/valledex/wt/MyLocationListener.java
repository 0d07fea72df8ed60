/*
 * Passes each location fix and each GPS status change from LocationManager's callbacks to a
 * Handler as a message, so they are handled on that handler's looper thread rather than on the
 * thread the callbacks arrive on.
 */
package se.valledex.wt;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;

/**
 * Hands each GPS fix and each GPS status change to the service's handler, where MyHandlerCallback
 * folds them into NetworkStatus.
 */
class MyLocationListener implements LocationListener, GpsStatus.Listener {
	private final Handler handler;
	private final LocationManager locationManager;

	public MyLocationListener (Handler handler, LocationManager locationManager, Context context) {
		this.handler = handler;
		this.locationManager = locationManager;
	}

	@Override
	public void onLocationChanged (Location location) {
		handler.obtainMessage(GpsTrackerService.MESSAGE_LOCATION_CHANGED, location).sendToTarget();
	}

	@Override
	public void onGpsStatusChanged (int event) {
		// The event code is not passed on; with a null argument getGpsStatus fills a newly created
		// status object, and the message carries that.
		GpsStatus gpsStatus = locationManager.getGpsStatus(null);
		handler.obtainMessage(GpsTrackerService.MESSAGE_GPS_SATELLITE_STATUS, gpsStatus).sendToTarget();
	}
}
