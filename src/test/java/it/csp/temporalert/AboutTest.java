/*
 * Robolectric test that goes from MainActivity's About menu item to AboutActivity. It checks the
 * version text and the hidden gesture that unlocks advanced settings after a password. It also
 * checks that the same gesture locks them again, that a long press shows the device id, and that
 * the two logos open their sites.
 */
package it.csp.temporalert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import it.csp.temporalert.helpers.SharedPreferencesHelper;

import static it.csp.temporalert.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void aboutShowsVersionUnlocksAdvancedSettingsShowsDeviceIdAndOpensSites() {
        Context context = returningUser();
        // Gives the device a known ANDROID_ID so the id dialog's text can be compared below.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "about-device");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        shadowOf(main).clickMenuItem(R.id.about);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), started.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started).setup().get();
        TextView version = (TextView) about.findViewById(R.id.version);
        // Only the prefix is checked; whatever follows the parenthesis may vary.
        assertTrue(version.getText().toString().startsWith("Versione 1.0 ("));

        SharedPreferencesHelper prefs = new SharedPreferencesHelper(context);
        // A wrong password leaves advanced settings off; the right one turns them on and shows a
        // confirmation toast.
        unlock(version, "sbagliata");
        assertFalse(prefs.getAdvancedSettingsVisible());
        unlock(version, "storm!");
        assertTrue(prefs.getAdvancedSettingsVisible());
        assertEquals("Impostazioni avanzate abilitate", ShadowToast.getTextOfLatestToast());
        // One tap followed by a long press is not the gesture, so the setting stays on.
        version.performClick();
        version.performLongClick();
        assertTrue(prefs.getAdvancedSettingsVisible());
        // Eight taps and a long press while unlocked switch the setting off, without this test
        // entering a password.
        for (int i = 0; i < 8; i++) {
            version.performClick();
        }
        version.performLongClick();
        assertFalse(prefs.getAdvancedSettingsVisible());

        // A long press on the title shows a dialog whose message is the ANDROID_ID set above.
        about.findViewById(R.id.about_title_text).performLongClick();
        assertEquals("about-device", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Each logo starts an activity whose data string is the expected site address.
        about.findViewById(R.id.logo_csp).performClick();
        assertEquals("http://www.csp.it/", shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.logo_arpa).performClick();
        assertEquals("http://www.arpa.piemonte.it/", shadowOf(about).getNextStartedActivity().getDataString());
    }

    /**
     * Eight taps and a long press open the password dialog, whose view is the EditText that
     * receives the password.
     */
    private static void unlock(TextView version, String password) {
        for (int i = 0; i < 8; i++) {
            version.performClick();
        }
        version.performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        // Pressing OK and then settling lets any work started by the check finish before the
        // caller asserts.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }
}
