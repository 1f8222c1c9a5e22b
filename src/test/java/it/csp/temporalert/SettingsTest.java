/*
 * Robolectric tests of the settings screen. The first test opens SettingsActivity from the main
 * menu for a result and reads the default summaries. It then sets a night-silence start time
 * through its picker, confirms and declines the dialogs of two switches, and checks that returning
 * to the main screen registers the device again under a new id. The second test follows the
 * summary of the auto-update frequency through its choices. The helpers find rows in the
 * preference ListView by key, click them, read their summary text and pick list entries.
 */
package it.csp.temporalert;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import it.csp.temporalert.helpers.SharedPreferencesHelper;
import it.csp.temporalert.settings.SettingsActivity;
import stubs.server.ReplacementServer;

import static it.csp.temporalert.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsShowSummariesStoreNightSilenceAndReRegisterOnReturn() {
        Context context = returningUser();
        String device = "settings-device";
        // A fixed ANDROID_ID lets the test look up this device's registration in ReplacementServer
        // before and after.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, device);
        saveArea("Casa", "10121 Torino TO", 45.07, 7.68, 10, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        settle();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(Constants.SETTINGS_REQUEST, started.requestCode);
        // Keeps the first value registered for the device so the end of the test can check that it
        // changed.
        String idBefore = ReplacementServer.registrations().get(device)[0];

        PreferenceFragment settings = openSettings(started.intent);
        PreferenceScreen screen = settings.getPreferenceScreen();
        ListView list = settings.getView().findViewById(android.R.id.list);
        // These summaries show the defaults of a returning user: every level filtered in, 5-minute
        // updates, a night end of 00:00, location shown and a normal map.
        assertEquals("Debole, moderata e forte", shown(list, "notifications_filter"));
        assertEquals("Aggiorna i dati ogni 5 minuti", shown(list, "auto_update_data_frequency"));
        assertEquals("00:00", shown(list, "silent_notification_night_end"));
        assertEquals("La posizione attuale è mostrata sulla mappa", shown(list, "show_my_location"));
        assertEquals("Normale", shown(list, "map_type"));

        click(list, "silent_notification_night");
        // A finger-driven device is in touch mode, so the picker's hour header takes no focus.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        click(list, "silent_notification_night_start");
        // The DialogPreference's dialog holds the TimePicker somewhere in its view tree, so find()
        // searches for it by type.
        Dialog dialog = ((DialogPreference) screen.findPreference("silent_notification_night_start")).getDialog();
        TimePicker picker = find(dialog.getWindow().getDecorView(), TimePicker.class);
        picker.setHour(22);
        picker.setMinute(5);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        SharedPreferencesHelper prefs = new SharedPreferencesHelper(context);
        // 22 and 5 are stored zero-padded as "22:05", and the row summary shows the same text.
        assertEquals("22:05", prefs.getSilentNotificationNightStart());
        assertEquals("22:05", shown(list, "silent_notification_night_start"));

        click(list, "keep_screen_on");
        // Turning keep_screen_on on asks for confirmation; the positive button accepts it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(prefs.getKeepDisplayOn());

        click(list, "advanced_settings_screen");
        ListView advanced = ((PreferenceScreen) screen.findPreference("advanced_settings_screen"))
                .getDialog().findViewById(android.R.id.list);
        click(advanced, "enable_advanced_settings");
        // The negative button declines, and reading with a default of true makes a missing key
        // fail the check too.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertFalse(screen.getSharedPreferences().getBoolean("enable_advanced_settings", true));

        // Even a cancelled result from settings must make the main screen register again, which
        // shows up as a new id.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        settle();
        assertNotEquals(idBefore, ReplacementServer.registrations().get(device)[0]);
    }

    @Test
    public void autoUpdateSummaryDisabledOneMinuteOrMinutes() {
        // A frequency of 0 means automatic updating is off.
        new SharedPreferencesHelper(returningUser()).setAutoUpdateDataFrequency(0);
        PreferenceFragment settings = openSettings(new Intent());
        ListView list = settings.getView().findViewById(android.R.id.list);
        assertEquals("Aggiornamento automatico disattivato", shown(list, "auto_update_data_frequency"));
        // Entry 1 is every minute, entry 3 every 10 minutes, and entry 0 turns updating off again.
        pick(list, "auto_update_data_frequency", 1);
        assertEquals("Aggiorna i dati ogni minuto", shown(list, "auto_update_data_frequency"));
        pick(list, "auto_update_data_frequency", 3);
        assertEquals("Aggiorna i dati ogni 10 minuti", shown(list, "auto_update_data_frequency"));
        pick(list, "auto_update_data_frequency", 0);
        assertEquals("Aggiornamento automatico disattivato", shown(list, "auto_update_data_frequency"));
    }

    private static PreferenceFragment openSettings(Intent intent) {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        settle();
        // The settings fragment sits in android.R.id.content, and the test needs it to reach the
        // preference ListView.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Scans the adapter linearly for a Preference with the key; a key that is not on this list
     * throws AssertionError.
     */
    private static int position(ListView list, String key) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                return i;
            }
        }
        throw new AssertionError("no " + key);
    }

    private static void click(ListView list, String key) {
        // Clicks by adapter position with id 0, then settles so any dialog it opens is already
        // showing.
        list.performItemClick(null, position(list, key), 0);
        settle();
    }

    private static String shown(ListView list, String key) {
        // Builds a fresh row from the adapter, so the summary reflects the current preference
        // value and not a row drawn earlier.
        View row = list.getAdapter().getView(position(list, key), null, list);
        return ((TextView) row.findViewById(android.R.id.summary)).getText().toString();
    }

    private static void pick(ListView list, String key, int index) {
        click(list, key);
        // Clicks entry index in the newest alert dialog, which is the one the click just opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        settle();
    }

    /**
     * Depth-first search that returns the first view of the type, or null when the tree holds
     * none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
