/*
 * Launches MainActivity through the launcher intent and checks that a saved identity, host name
 * and port fill the fields, and that with nothing saved only the host name shows, as localhost.
 */
package se.valledex.wt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static se.valledex.wt.AppHost.app;
import static se.valledex.wt.AppHost.launch;
import static se.valledex.wt.AppHost.text;

import android.preference.PreferenceManager;
import android.support.design.widget.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher starts MainActivity with the saved settings in its fields. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsSavedSettingsToolbarAndNavigation() {
        // Identity is saved as a long and the port as an int; the fields show both as plain
        // digits.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putLong("identity", 4711).putString("hostname", "tracker.example").putInt("portnumber", 5000)
                .commit();
        MainActivity activity = launch();

        assertEquals("4711", text(activity, R.id.identity));
        assertEquals("tracker.example", text(activity, R.id.hostname));
        assertEquals("5000", text(activity, R.id.port));
        // The toolbar is set as the support action bar, and the bottom navigation holds its two
        // titled items.
        assertNotNull(activity.getSupportActionBar());
        BottomNavigationView menu = activity.findViewById(R.id.menu);
        assertEquals("Tracking", menu.getMenu().findItem(R.id.navigation_tracking).getTitle().toString());
        assertEquals("Navigation", menu.getMenu().findItem(R.id.navigation_navigation).getTitle().toString());
    }

    @Test
    public void startWithNothingSavedShowsLocalhostOnly() {
        MainActivity activity = launch();

        // With nothing saved, identity and port stay empty while the host name falls back to
        // localhost.
        assertEquals("", text(activity, R.id.identity));
        assertEquals("localhost", text(activity, R.id.hostname));
        assertEquals("", text(activity, R.id.port));
    }
}
