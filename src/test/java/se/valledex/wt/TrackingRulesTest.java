/*
 * Feeds fixes, battery intents and cell locations straight into MyHandlerCallback,
 * MyBroadcastReceiver and MyPhoneStateListener, and checks what each one writes into
 * NetworkStatus.
 */
package se.valledex.wt;

import static org.junit.Assert.assertEquals;
import static se.valledex.wt.AppHost.app;
import static se.valledex.wt.AppHost.location;

import android.content.Intent;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Message;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedList;
import java.util.Queue;

/** The rules that the tracking readouts and status rest on. */
@RunWith(RobolectricTestRunner.class)
public class TrackingRulesTest {

    @Test
    public void distanceGrowsOnlyByStepsFasterThanOneMetrePerSecond() {
        NetworkStatus status = new NetworkStatus();
        Queue<MyLocation> queue = new LinkedList<>();
        // The callback gets the status and the queue directly, so no handler or thread takes part.
        MyHandlerCallback callback = new MyHandlerCallback(status, queue);
        Location start = location(0, 59.33, 18.06);
        // 0.00005° of latitude is about 5.6 m in 10 s, about 0.56 m/s, so this step adds no
        // distance.
        Location slow = location(10_000, 59.33005, 18.06);
        // 0.00025° more is about 28 m in 3 s, near 9 m/s, so this step is added.
        Location fast = location(13_000, 59.3303, 18.06);

        callback.handleMessage(Message.obtain(null, GpsTrackerService.MESSAGE_LOCATION_CHANGED, start));
        callback.handleMessage(Message.obtain(null, GpsTrackerService.MESSAGE_LOCATION_CHANGED, slow));
        assertEquals(0, status.getDistance(), 0);
        callback.handleMessage(Message.obtain(null, GpsTrackerService.MESSAGE_LOCATION_CHANGED, fast));

        assertEquals(slow.distanceTo(fast), status.getDistance(), 0.01);
        // The slow fix is still sent: all three fixes are queued, whatever their speed.
        assertEquals(3, queue.size());
        assertEquals(fast, status.getCurrentLocation());
    }

    @Test
    public void batteryLevelIsAPercentageOfTheScale() {
        NetworkStatus status = new NetworkStatus();
        MyBroadcastReceiver receiver = new MyBroadcastReceiver(status);

        receiver.onReceive(app(), new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 200));
        // The level is scaled to percent: 50 of 200 gives 25.
        assertEquals(25, status.getBatteryLevel());
        // An intent with another action leaves the level as it was, even when it carries a level
        // extra.
        receiver.onReceive(app(), new Intent(Intent.ACTION_POWER_CONNECTED).putExtra(BatteryManager.EXTRA_LEVEL, 90));
        assertEquals(25, status.getBatteryLevel());
    }

    @Test
    public void cellIdComesFromGsmCellsOnly() {
        NetworkStatus status = new NetworkStatus();
        MyPhoneStateListener listener = new MyPhoneStateListener(status);
        GsmCellLocation gsm = new GsmCellLocation();
        gsm.setLacAndCid(12, 4711);
        CdmaCellLocation cdma = new CdmaCellLocation();
        cdma.setCellLocationData(1, 0, 0, 2, 3);

        listener.onCellLocationChanged(cdma);
        // A CDMA cell leaves the cell id at -1.
        assertEquals(-1, status.getCid());
        listener.onCellLocationChanged(gsm);
        // A later CDMA cell does not clear the GSM id already taken.
        listener.onCellLocationChanged(cdma);
        assertEquals(4711, status.getCid());
    }
}
