package it.csp.temporalert;

import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static it.csp.temporalert.AppTestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class WatchAreaTest {

    @Test
    public void drawsTheCellsNearTheSelectedArea() {
        returningUser();
        saveArea("Casa", "10121 Torino TO", 45.07, 7.68, 10, 0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        GoogleMap map = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        assertFalse(map.getPolygons().isEmpty());
        assertEquals(1, map.getMarkers().size());
        assertTrue(map.getMarkers().get(0).getTitle().contains("Casa"));
        assertTrue(((TextView) activity.findViewById(R.id.datetime_label)).getText().length() > 0);
    }
}
