/*
 * Checks demo mode from the main screen. The test first confirms the empty state: no polygons on
 * the map and the no-events message shown. It then turns demo mode on through the options menu,
 * which lists it once advanced settings are shown. Last it checks the two demo labels, the drawn
 * polygons and the stored preference.
 */
package it.csp.temporalert;

import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.csp.temporalert.helpers.SharedPreferencesHelper;

import static it.csp.temporalert.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DemoModeTest {

    @Test
    public void demoModeShowsItsLabelsAndDrawsTheDebugCells() {
        new SharedPreferencesHelper(returningUser()).setAdvancedSettingsVisible(true);
        // Aosta: no real cell near, a demo cell 4 km away
        saveArea("Aosta", "11100 Aosta AO", 45.737, 7.315, 20, 1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        GoogleMap map = mainMap(activity);
        assertTrue(map.getPolygons().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_events_message).getVisibility());

        // The menu is built from a PopupMenu and passed through onCreateOptionsMenu and
        // onPrepareOptionsMenu by hand. This way demo_mode's visibility reflects the
        // advanced-settings flag set before launch.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.map)).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.demo_mode).isVisible());
        shadowOf(activity).clickMenuItem(R.id.demo_mode);
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.demo_label_left).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.demo_label_right).getVisibility());
        assertFalse(map.getPolygons().isEmpty());
        assertTrue(new SharedPreferencesHelper(activity).getDemoMode());
    }
}
