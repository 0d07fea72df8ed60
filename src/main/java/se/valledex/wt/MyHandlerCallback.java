/*
 * Handles location-fix and satellite-status messages, keeping the shared NetworkStatus current.
 * Each new fix is compared with the stored one to grow the travelled distance. It is then stored
 * as the current location and wrapped, with the current status values, into a MyLocation appended
 * to the shared queue. Satellite status updates the total and in-fix satellite counts.
 */
package se.valledex.wt;

import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.os.Handler;
import android.os.Message;

import java.util.Queue;

class MyHandlerCallback implements Handler.Callback {
	private final NetworkStatus networkStatus;
	private final Queue<MyLocation> queue;

	public MyHandlerCallback (NetworkStatus networkStatus, Queue<MyLocation> queue) {
		this.networkStatus = networkStatus;
		this.queue = queue;
	}

	@Override
	public boolean handleMessage (Message msg) {
		switch (msg.what) {
			case GpsTrackerService.MESSAGE_LOCATION_CHANGED:
				Location location = (Location) msg.obj;
				Location old = networkStatus.getCurrentLocation();
				if (old != null) {
					float distance = old.distanceTo(location);
					// Distance counts only when it exceeds 0.001 times the elapsed milliseconds,
					// an implied speed above 1 m/s. For example, 5 m over 10000 ms is below the 10
					// m limit and is ignored.
					if (distance > 0.001 * (location.getTime() - old.getTime()))
						networkStatus.addDistance(distance);
				}
				// Stored after the distance check so the next fix is measured from this one.
				networkStatus.setCurrentLocation(location);
				MyLocation myLocation = new MyLocation(location, networkStatus);

				queue.add(myLocation);

				break;
			case GpsTrackerService.MESSAGE_GPS_SATELLITE_STATUS:
				GpsStatus gpsStatus = (GpsStatus) msg.obj;
				int usedSat = 0;
				int numSat = 0;
				for (GpsSatellite sat : gpsStatus.getSatellites()) {
					numSat++;
					if (sat.usedInFix()) usedSat++;
				}
				networkStatus.setUsedSat(usedSat);
				networkStatus.setNumSat(numSat);
				break;
			default:
				break;
		}
		// Returning false lets the Handler's own handleMessage also run.
		return false;
	}
}
