/*
 * Starts tracking with the identity, host and port typed into the fields, sends a battery
 * broadcast and one fix, and receives the resulting UDP packet on a loopback socket, where the
 * stub server decodes it to text.
 */
package se.valledex.wt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.valledex.wt.AppHost.allowTracking;
import static se.valledex.wt.AppHost.app;
import static se.valledex.wt.AppHost.await;
import static se.valledex.wt.AppHost.fix;
import static se.valledex.wt.AppHost.idleTracking;
import static se.valledex.wt.AppHost.launch;
import static se.valledex.wt.AppHost.location;
import static se.valledex.wt.AppHost.startTracking;
import static se.valledex.wt.AppHost.text;

import android.content.Intent;
import android.location.Location;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;

import stubs.TrackServer;

/** While tracking, a UDP packet with the identity, the battery level and the fixes reaches the server. */
@RunWith(RobolectricTestRunner.class)
public class SendTest {

    @Test
    public void trackingSendsTheFixToTheTypedHostAndPort() throws Exception {
        // Port 0 lets the system pick a free port, which is then typed into the port field.
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // A ten-second timeout makes receive fail rather than hang if no packet arrives.
            server.setSoTimeout(10_000);
            PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("sendInterval", "1").commit();
            allowTracking();
            MainActivity activity = launch();
            ((EditText) activity.findViewById(R.id.identity)).setText("4711");
            ((EditText) activity.findViewById(R.id.hostname)).setText("localhost");
            ((EditText) activity.findViewById(R.id.port)).setText(Integer.toString(server.getLocalPort()));
            GpsTrackerService service = startTracking(activity);
            // Sent before the fix so that the packet's battery field reads 80 of 100 as 80%.
            app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
            Location fix = location(1_765_000_000_000L, 59.33, 18.06);
            fix.setSpeed(5.5f);
            fix.setAltitude(20);
            fix.setAccuracy(4.5f);
            fix.setBearing(90);
            fix(fix);

            DatagramPacket packet = new DatagramPacket(new byte[512], 512);
            server.receive(packet);
            String decoded = TrackServer.decode(packet.getData(), packet.getLength());
            // The decoded text starts with the identity and battery, then an absolute point with
            // the fix's longitude, latitude, altitude, speed, course and accuracy.
            assertTrue(decoded, decoded.startsWith(String.format("identity 4711 battery 80%%%nabsolute t 832.0 s"
                    + " lon 18.06000 lat 59.33000 alt 20 m speed 5.50 m/s course 90 acc 4.5 m")));
            // The byte counter can still be unset when the server already has the packet, so the
            // test waits for it and then moves the clock one second before reading the screen.
            await(() -> service.networkStatus.getTransmittedBytes() > 0);
            idleTracking(Duration.ofSeconds(1));
            // This one packet is all that has been counted, so the readout equals its length.
            assertEquals(Integer.toString(packet.getLength()), text(activity, R.id.bytesSentValView));
        }
    }
}
