// Stand-in for the phone's GPS status, a device: Robolectric's LocationManager refuses the
// GpsStatus APIs above API 30, while a phone accepts them for the app's target 28. This shadow,
// registered for every Robolectric run in robolectric.properties, keeps the GpsStatus listeners,
// answers getGpsStatus from the last GnssStatus given to simulateGnssStatus, and tells the
// listeners of each one with GPS_EVENT_SATELLITE_STATUS.

package stubs;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(LocationManager.class)
public class ShadowGpsStatusLocationManager extends ShadowLocationManager {
    private final List<GpsStatus.Listener> gpsStatusListeners = new CopyOnWriteArrayList<>();
    private GnssStatus gnssStatus = new GnssStatus.Builder().build();

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        gpsStatusListeners.add(listener);
        return true;
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        gpsStatusListeners.remove(listener);
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        // Ignores the argument and gives time to first fix 0; Android refills a non-null status
        // with the measured time.
        return GpsStatus.create(gnssStatus, 0);
    }

    @Override
    public List<GpsStatus.Listener> getGpsStatusListeners() {
        return new ArrayList<>(gpsStatusListeners);
    }

    @Override
    public void simulateGnssStatus(GnssStatus status) {
        super.simulateGnssStatus(status);
        gnssStatus = status;
        for (GpsStatus.Listener listener : gpsStatusListeners) {
            listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        }
    }
}
