/*
 * Robolectric tests of two Utils functions and one preferences check: coordinates rounded to the
 * nearest 0.0045-degree step, and time windows in HH:mm that may cross midnight. silentModeNow is
 * tested by writing the night-silence preferences through silence() and reading the clock.
 */
package it.csp.temporalert;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

import it.csp.temporalert.helpers.SharedPreferencesHelper;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void coordinatesRoundToTheNearest500mStep() {
        // The step is 0.0045: 45.0712 / 0.0045 ≈ 10015.8 rounds to 10016 × 0.0045 = 45.072,
        // -0.0023 / 0.0045 ≈ -0.51 rounds to -1, and 0.0022 / 0.0045 ≈ 0.49 rounds to 0; a delta
        // of 0 demands exact values.
        assertEquals(45.072, Utils.roundCoordTo500m(45.0712), 0);
        assertEquals(7.686, Utils.roundCoordTo500m(7.6843), 0);
        assertEquals(-0.0045, Utils.roundCoordTo500m(-0.0023), 0);
        assertEquals(0.0, Utils.roundCoordTo500m(0.0022), 0);
    }

    @Test
    public void nightSilenceWindowsIncludingThoseAcrossMidnight() {
        // A start later than the end wraps past midnight; in both kinds of window the start is
        // inside and the end is outside.
        assertTrue(Utils.isTimeBetweenTwoTime("22:00", "06:00", "23:30"));
        assertTrue(Utils.isTimeBetweenTwoTime("22:00", "06:00", "05:59"));
        assertFalse(Utils.isTimeBetweenTwoTime("22:00", "06:00", "06:00"));
        assertFalse(Utils.isTimeBetweenTwoTime("22:00", "06:00", "21:59"));
        assertTrue(Utils.isTimeBetweenTwoTime("08:00", "12:00", "08:00"));
        assertFalse(Utils.isTimeBetweenTwoTime("08:00", "12:00", "12:00"));

        // silentModeNow reads the clock: windows are set an hour around the current time, one containing it.
        long now = System.currentTimeMillis();
        String before = new SimpleDateFormat("HH:mm").format(new Date(now - 3_600_000));
        String after = new SimpleDateFormat("HH:mm").format(new Date(now + 3_600_000));
        SharedPreferencesHelper prefs = new SharedPreferencesHelper(RuntimeEnvironment.getApplication());
        assertTrue(silence(prefs, true, before, after));
        // The swapped window runs from an hour after now round to an hour before, so now lies
        // outside it.
        assertFalse(silence(prefs, true, after, before));
        assertFalse(silence(prefs, false, before, after));
    }

    /**
     * Writes the raw night-silence keys with commit(), which is synchronous, so silentModeNow
     * reads the new values at once.
     */
    private static boolean silence(SharedPreferencesHelper prefs, boolean enabled, String start, String end) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("silent_notification_night", enabled)
                .putString("silent_notification_night_start", start)
                .putString("silent_notification_night_end", end).commit();
        return prefs.silentModeNow();
    }
}
