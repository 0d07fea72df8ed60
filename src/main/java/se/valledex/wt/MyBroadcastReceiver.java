/*
 * Converts battery-change broadcasts into a percentage for the shared NetworkStatus, for example
 * level 45 of scale 50 gives 90. A missing level reads as 0 and a missing scale as 100, and other
 * actions are ignored.
 */
package se.valledex.wt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

public class MyBroadcastReceiver extends BroadcastReceiver {

    private final NetworkStatus networkStatus;

    public MyBroadcastReceiver(NetworkStatus networkStatus) {
        this.networkStatus = networkStatus;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();

        if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

            this.networkStatus.setBatteryLevel(100 * level / scale);
        }
    }
}
