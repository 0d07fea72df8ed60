/*
 * Runs tracking with two fixes one second apart and the saveToFile preference on or off, then
 * checks the app's external files directory for the track file and its lines.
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

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** With saveToFile, each point is a line of the file named by the start time. */
@RunWith(RobolectricTestRunner.class)
public class SaveTest {

    private static GpsTrackerService trackWithTwoFixes(boolean saveToFile) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("sendInterval", "1").putBoolean("saveToFile", saveToFile).commit();
        allowTracking();
        GpsTrackerService service = startTracking(launch());
        fix(location(1_765_000_000_000L, 59.33, 18.06));
        idleTracking(Duration.ofSeconds(1));
        fix(location(1_765_000_001_000L, 59.3301, 18.0602));
        return service;
    }

    @Test
    public void trackIsSavedToTheFileNamedByTheStartTime() throws Exception {
        trackWithTwoFixes(true);
        File[] files = app().getExternalFilesDir(null).listFiles();
        assertEquals(1, files.length);
        // The name is fourteen digits followed by a +0000 offset, and it is the only file in the
        // directory.
        assertTrue(files[0].getName(), files[0].getName().matches("\\d{14}\\+0000\\.txt"));
        // The lines are written off the test thread, so the test waits up to three seconds before
        // it reads them.
        await(() -> Files.readAllLines(files[0].toPath()).size() >= 2);
        List<String> lines = Files.readAllLines(files[0].toPath());
        assertEquals(2, lines.size());
        // Each line starts with the fix time in milliseconds, then longitude and latitude with
        // five decimals, longitude first.
        assertTrue(lines.get(0), lines.get(0).startsWith("1765000000000  18.06000   59.33000 "));
        assertTrue(lines.get(1), lines.get(1).startsWith("1765000001000  18.06020   59.33010 "));
    }

    @Test
    public void nothingIsSavedWithSaveToFileOff() throws Exception {
        GpsTrackerService service = trackWithTwoFixes(false);
        // Waiting until both points are transmitted shows the track was handled, so the empty
        // directory does not just mean a file not yet written.
        await(() -> service.networkStatus.getTransmittedPoints() >= 2);
        assertEquals(2, service.networkStatus.getTransmittedPoints());
        assertEquals(0, app().getExternalFilesDir(null).listFiles().length);
    }
}
