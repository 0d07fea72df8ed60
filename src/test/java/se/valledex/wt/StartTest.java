package se.valledex.wt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomNavigationView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 1: the launcher starts MainActivity with the saved settings in its fields. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static MainActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("se.valledex.wt");
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, launcher).setup();
        return controller.get();
    }

    static String text(MainActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsSavedSettingsToolbarAndNavigation() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("identity", 4711).putString("hostname", "tracker.example").putInt("portnumber", 5000)
                .commit();
        MainActivity activity = launch();

        assertEquals("4711", text(activity, R.id.identity));
        assertEquals("tracker.example", text(activity, R.id.hostname));
        assertEquals("5000", text(activity, R.id.port));
        assertNotNull(activity.getSupportActionBar());
        BottomNavigationView menu = activity.findViewById(R.id.menu);
        assertEquals("Tracking", menu.getMenu().findItem(R.id.navigation_tracking).getTitle().toString());
        assertEquals("Navigation", menu.getMenu().findItem(R.id.navigation_navigation).getTitle().toString());
    }

    @Test
    public void startWithNothingSavedShowsLocalhostOnly() {
        MainActivity activity = launch();

        assertEquals("", text(activity, R.id.identity));
        assertEquals("localhost", text(activity, R.id.hostname));
        assertEquals("", text(activity, R.id.port));
    }
}
