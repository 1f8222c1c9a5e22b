/*
 * Robolectric test of the one-time quick settings screen. With the rapid_settings key removed, the
 * first MainActivity start must open RapidSettingsActivity for a result. Ticking notifications and
 * confirming stores that choice. Handing the result back to the main screen clears the flag, so a
 * second MainActivity start launches it no more.
 */
package it.csp.temporalert;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import it.csp.temporalert.helpers.SharedPreferencesHelper;

import static it.csp.temporalert.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuickSettingsTest {

    @Test
    public void showOnceFromTheMainScreenAndStoreTheNotificationsChoice() {
        Context context = returningUser();
        // Removing the key makes the preference fall back to its default, which is what must
        // trigger the launch.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("rapid_settings").commit();
        saveArea("Casa", "10121 Torino TO", 45.07, 7.68, 10, 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RapidSettingsActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(Constants.RAPID_SETTINGS_REQUEST, started.requestCode);

        RapidSettingsActivity quick = Robolectric.buildActivity(RapidSettingsActivity.class, started.intent).setup().get();
        ((CheckBox) quick.findViewById(R.id.notifications_checkbox)).setChecked(true);
        // The confirm button has no id used here, so it is found as the last child of the layout
        // root; this breaks if the layout gains a later child.
        ViewGroup root = (ViewGroup) ((ViewGroup) quick.findViewById(android.R.id.content)).getChildAt(0);
        View confirm = root.getChildAt(root.getChildCount() - 1);
        assertTrue(confirm instanceof Button);
        confirm.performClick();
        assertTrue(quick.isFinishing());
        SharedPreferencesHelper prefs = new SharedPreferencesHelper(context);
        assertTrue(prefs.getNotifications());

        // Robolectric does not pass results between activities, so the result code and intent of
        // the finished quick screen are delivered to the main activity by hand.
        shadowOf(main).receiveResult(started.intent, shadowOf(quick).getResultCode(), shadowOf(quick).getResultIntent());
        assertFalse(prefs.getRapidSettings());
        // Drops what the first activity started, so the loop below inspects only the second
        // instance.
        shadowOf(main).clearNextStartedActivities();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        Intent next;
        // Drains every activity the new instance started; none may be the quick settings screen.
        while ((next = shadowOf(again).getNextStartedActivity()) != null) {
            assertNotEquals(RapidSettingsActivity.class.getName(), next.getComponent().getClassName());
        }
    }
}
