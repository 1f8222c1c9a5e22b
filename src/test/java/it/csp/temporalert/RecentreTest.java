/*
 * Robolectric test of the recentre button on the main map. A drag over the map surface moves the
 * camera at least 0.02 degrees of longitude off the watched area and makes the location button
 * visible. A click on the button must bring the camera back within 0.005 degrees of 45.07, 7.68
 * and hide the button again.
 */
package it.csp.temporalert;

import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static it.csp.temporalert.AppTestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class RecentreTest {

    @Test
    public void locationButtonBringsTheCameraBackOnTheArea() {
        MainActivity main = mainWatchingHome();
        SupportMapFragment fragment = (SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map);
        GoogleMap map = fragment.getMap();
        View surface = fragment.getView();
        // The drag starts at the centre of the map view and ends at its quarter point, which moves
        // the map up and to the left.
        float x = surface.getWidth() / 2f, y = surface.getHeight() / 2f;
        // DOWN, MOVE and UP events with rising times of 0, 50 and 100 ms make one drag gesture for
        // the map's touch handling.
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, x / 2, y / 2, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x / 2, y / 2, 0));
        settle();
        View button = main.findViewById(R.id.location_btn);
        assertEquals(View.VISIBLE, button.getVisibility());
        // Guards against a drag too small to count, which would leave the recentre check with
        // nothing to prove.
        assertTrue(Math.abs(map.getCameraPosition().target.longitude - 7.68) > 0.02);
        button.performClick();
        settle();
        LatLng target = map.getCameraPosition().target;
        assertEquals(45.07, target.latitude, 0.005);
        assertEquals(7.68, target.longitude, 0.005);
        assertEquals(View.INVISIBLE, button.getVisibility());
    }
}
