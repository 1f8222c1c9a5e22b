/*
 * Robolectric tests of what the main screen shows for the watched area. With cells near Casa the
 * map gets polygons, one marker titled with the name and radius, and one 10 km circle. With no
 * cells near, or with no network, a bottom message replaces the polygons. assertBottomMessage
 * checks that the message is visible, shows the expected string and that the map has no polygons.
 */
package it.csp.temporalert;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static it.csp.temporalert.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WatchAreaTest {

    private static void assertBottomMessage(MainActivity activity, int text) {
        TextView message = (TextView) activity.findViewById(R.id.no_events_message);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(activity.getString(text), message.getText().toString());
        assertTrue(mainMap(activity).getPolygons().isEmpty());
    }

    @Test
    public void drawsTheCellsNearTheSelectedArea() {
        MainActivity activity = mainWatchingHome();
        GoogleMap map = mainMap(activity);
        assertFalse(map.getPolygons().isEmpty());
        assertEquals(1, map.getMarkers().size());
        // The title joins the area name and its radius in km, and the circle radius is in metres,
        // so 10 km gives 10000.
        assertEquals("Casa (raggio 10 km)", map.getMarkers().get(0).getTitle());
        assertEquals(1, map.getCircles().size());
        assertEquals(10000, map.getCircles().get(0).getRadius(), 0);
        // A non-empty date label shows that the data time was filled in.
        assertTrue(((TextView) activity.findViewById(R.id.datetime_label)).getText().length() > 0);
    }

    @Test
    public void saysSoWhenNoCellIsNear() {
        returningUser();
        // The Asti point has no cell near enough, so the no-events message must show instead of
        // polygons.
        saveArea("Asti", "14100 Asti AT", 44.90, 8.2065, 10, 0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        assertBottomMessage(activity, R.string.bottom_msg_error_no_events);
    }

    @Test
    public void saysSoWhenOffline() {
        Context context = returningUser();
        saveArea("Casa", "10121 Torino TO", 45.07, 7.68, 10, 0);
        // The network goes away before the activity is built, so the first load already fails; a
        // toast is shown along with the bottom message.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        assertBottomMessage(activity, R.string.bottom_msg_error_network_unavailable);
        assertEquals(activity.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
    }
}
