package it.csp.temporalert;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.csp.temporalert.helpers.SharedPreferencesHelper;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class QuickSettingsTest {

    @Test
    public void confirmStoresTheCheckboxAsTheNotificationsPreference() {
        RapidSettingsActivity activity = Robolectric.buildActivity(RapidSettingsActivity.class).setup().get();
        ((CheckBox) activity.findViewById(R.id.notifications_checkbox)).setChecked(true);
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        View confirm = root.getChildAt(root.getChildCount() - 1);
        assertTrue(confirm instanceof Button);
        confirm.performClick();
        assertTrue(new SharedPreferencesHelper(activity).getNotifications());
        assertTrue(activity.isFinishing());
    }
}
