/*
 * Tests ChooseAreaPositionOnMap, where a point is picked by touching the map. A tap places one
 * marker and reverse geocodes the point; OK is enabled for a covered address and stays off
 * otherwise. OK returns lat and lng extras, which the wizard's first step geocodes again to open
 * step two. Touches are MotionEvents sent to the map view at screen points taken from the map
 * projection. The last four tests shadow Geocoder with DeviceGeocoder, so lookups ending after a
 * reset, a drag, a null answer or a later tap can be checked.
 */
package it.csp.temporalert.wizard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import it.csp.temporalert.R;

import static it.csp.temporalert.AppTestSupport.*;
import static it.csp.temporalert.wizard.AddAreaAtCurrentPositionTest.deviceAddress;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddAreaPickedOnMapTest {

    @Test
    public void okOnlyForACoveredPointThenStepTwo() {
        Context context = returningUser();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(44.55);
        fix.setLongitude(11.15);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        wizard.findViewById(R.id.mapOverlayPanel).performClick();
        // Clicking the map panel starts the map screen for a result; its intent builds the screen
        // here and is reused below to send the result back.
        Intent pick = shadowOf(wizard).getNextStartedActivityForResult().intent;
        ChooseAreaPositionOnMap onMap = Robolectric.buildActivity(ChooseAreaPositionOnMap.class, pick).setup().get();
        MapFragment fragment = (MapFragment) onMap.getFragmentManager().findFragmentById(R.id.map);
        GoogleMap map = fragment.getMap();
        settle();
        TextView address = (TextView) onMap.findViewById(R.id.location_address);
        TextView coords = (TextView) onMap.findViewById(R.id.location_coords);
        View ok = onMap.findViewById(R.id.ok_btn);

        // The geocoder answer is set before each tap, since the tap starts the lookup.
        shadowOf(onMap.geoCoder).setFromLocation(deviceAddress("Via Rizzoli", "Bologna", "40125 Bologna BO", 44.494, 11.343));
        tap(fragment.getView(), map.getProjection().toScreenLocation(new LatLng(44.494, 11.343)));
        assertEquals(1, map.getMarkers().size());
        assertEquals("Via Rizzoli, Bologna", address.getText().toString());
        // Bologna, province BO, is judged not covered: OK stays off and the message panel shows.
        assertFalse(ok.isEnabled());
        assertEquals(View.VISIBLE, onMap.findViewById(R.id.message_panel).getVisibility());

        // Reset removes the marker and puts both texts back to "n.d.".
        onMap.findViewById(R.id.reset_btn).performClick();
        assertTrue(map.getMarkers().isEmpty());
        assertEquals("n.d.", coords.getText().toString());
        assertEquals("n.d.", address.getText().toString());

        List<Address> covered = deviceAddress("Via Emilia", "Castelfranco Emilia", "41013 Castelfranco Emilia MO", 44.60, 11.00);
        shadowOf(onMap.geoCoder).setFromLocation(covered);
        tap(fragment.getView(), map.getProjection().toScreenLocation(new LatLng(44.60, 11.00)));
        assertEquals(1, map.getMarkers().size());
        assertEquals("Via Emilia, Castelfranco Emilia", address.getText().toString());
        assertNotEquals("n.d.", coords.getText().toString());
        assertTrue(ok.isEnabled());
        // A quick drag from (10,10) to (150,150) pans the camera off the marker, after which the
        // marker button is expected to show and to recentre on it.
        long t = SystemClock.uptimeMillis();
        fragment.getView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        fragment.getView().dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 150, 0));
        fragment.getView().dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 150, 150, 0));
        settle();
        View markerBtn = onMap.findViewById(R.id.marker_btn);
        assertEquals(View.VISIBLE, markerBtn.getVisibility());
        markerBtn.performClick();
        // A tolerance of 0.002 degrees absorbs the conversion of screen pixels back to
        // coordinates.
        assertEquals(44.60, map.getCameraPosition().target.latitude, 0.002);
        ok.performClick();
        Intent result = shadowOf(onMap).getResultIntent();
        assertEquals(44.60, result.getDoubleExtra("lat", 0), 0.002);
        assertEquals(11.00, result.getDoubleExtra("lng", 0), 0.002);

        ChooseAreaPositionFragment step1 = (ChooseAreaPositionFragment) wizard.getSupportFragmentManager().findFragmentById(R.id.container);
        // Step one's own geocoder needs the covered answer too, as it reverse geocodes the
        // returned coordinates.
        shadowOf(step1.geoCoder).setFromLocation(covered);
        shadowOf(wizard).receiveResult(pick, Activity.RESULT_OK, result);
        // Idling runs the work posted after the result, and then the container holds step two.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ChooseAreaSettingsFragment step2 = (ChooseAreaSettingsFragment) wizard.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals("Via Emilia, Castelfranco Emilia", step2.getArea().getAddress());
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.confirm_btn).getVisibility());
    }

    @Test
    @Config(shadows = DeviceGeocoder.class)
    public void aLookupEndingAfterResetLeavesOkOff() {
        ChooseAreaPositionOnMap onMap = openMap();
        // A 50 ms press is a tap; reset comes before settle, so the lookup ends after the reset
        // and must neither enable OK nor fill the address.
        press(onMap, CASTELFRANCO, CASTELFRANCO, 50);
        onMap.findViewById(R.id.reset_btn).performClick();
        settle();
        assertFalse(onMap.findViewById(R.id.ok_btn).isEnabled());
        assertEquals("n.d.", ((TextView) onMap.findViewById(R.id.location_address)).getText().toString());
    }

    @Test
    @Config(shadows = DeviceGeocoder.class)
    public void okIsOffWhileTheDraggedMarkerIsLookedUp() {
        ChooseAreaPositionOnMap onMap = openMap();
        press(onMap, CASTELFRANCO, CASTELFRANCO, 50);
        settle();
        assertTrue(onMap.findViewById(R.id.ok_btn).isEnabled());
        // There is no settle here: OK must turn off as soon as the drag starts the new lookup,
        // before any answer arrives.
        press(onMap, CASTELFRANCO, BOLOGNA, 600); // a long press drags the marker
        assertFalse(onMap.findViewById(R.id.ok_btn).isEnabled());
    }

    @Test
    @Config(shadows = DeviceGeocoder.class)
    public void aPointTheGeocoderHasNothingForIsNotCovered() {
        ChooseAreaPositionOnMap onMap = openMap();
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler records a throwable from any thread, including background lookups,
        // so the null answer for NOWHERE is checked not to throw; the old handler is restored
        // before the assertions.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        press(onMap, NOWHERE, NOWHERE, 50);
        settle();
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertNull(crash[0]);
        assertFalse(onMap.findViewById(R.id.ok_btn).isEnabled());
    }

    @Test
    @Config(shadows = DeviceGeocoder.class)
    public void theLateLookupOfAnEarlierTapIsIgnored() {
        ChooseAreaPositionOnMap onMap = openMap();
        // Trace: the Bologna lookup blocks on this latch, the Castelfranco tap then gets its
        // answer and enables OK, and countDown lets the earlier Bologna answer arrive last; it
        // must be dropped, leaving the Castelfranco address.
        DeviceGeocoder.bologna = new CountDownLatch(1);
        press(onMap, BOLOGNA, BOLOGNA, 50);
        press(onMap, CASTELFRANCO, CASTELFRANCO, 50);
        settle();
        DeviceGeocoder.bologna.countDown();
        settle();
        assertEquals("Via Emilia, Castelfranco Emilia", ((TextView) onMap.findViewById(R.id.location_address)).getText().toString());
        assertTrue(onMap.findViewById(R.id.ok_btn).isEnabled());
    }

    /**
     * NOWHERE at 44.75 N is above 44.7, so DeviceGeocoder gives null; CASTELFRANCO at 44.60 N
     * gives Castelfranco Emilia; BOLOGNA at 44.494 N waits on the latch and then gives Bologna.
     */
    static final LatLng CASTELFRANCO = new LatLng(44.60, 11.00), BOLOGNA = new LatLng(44.494, 11.343), NOWHERE = new LatLng(44.75, 11.15);

    /** The device's Geocoder: nothing (null) north of 44.7 N, Castelfranco Emilia (covered) down to 44.55 N, Bologna (not covered) south of it once {@code bologna} opens. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * A count of 0 lets await return at once; after countDown the latch is back at 0, so later
         * lookups do not wait.
         */
        static CountDownLatch bologna = new CountDownLatch(0);

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) throws InterruptedException {
            if (lat > 44.7) {
                return null;
            }
            if (lat > 44.55) {
                return deviceAddress("Via Emilia", "Castelfranco Emilia", "41013 Castelfranco Emilia MO", lat, lng);
            }
            // await gives up after 10 seconds and its result is ignored, so a latch that is never
            // opened only delays the Bologna answer.
            bologna.await(10, TimeUnit.SECONDS);
            return deviceAddress("Via Rizzoli", "Bologna", "40125 Bologna BO", lat, lng);
        }
    }

    /** The map screen, its camera on the Po valley. */
    private static ChooseAreaPositionOnMap openMap() {
        returningUser();
        ChooseAreaPositionOnMap onMap = Robolectric.buildActivity(ChooseAreaPositionOnMap.class).setup().get();
        ((MapFragment) onMap.getFragmentManager().findFragmentById(R.id.map)).getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(44.55, 11.15), 10));
        // The camera is centred at 44.55 N 11.15 E at zoom 10, so the projection gives the same
        // screen points in every test once settle applies the move.
        settle();
        return onMap;
    }

    /** Presses the map at one point, moves to another after ms and lets go: a tap, or a drag of a marker. */
    private static void press(ChooseAreaPositionOnMap onMap, LatLng from, LatLng to, long ms) {
        MapFragment fragment = (MapFragment) onMap.getFragmentManager().findFragmentById(R.id.map);
        Point a = fragment.getMap().getProjection().toScreenLocation(from), b = fragment.getMap().getProjection().toScreenLocation(to);
        long t = SystemClock.uptimeMillis();
        fragment.getView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, a.x, a.y, 0));
        // Move and release share time t + ms: 50 ms makes a tap, while 600 ms is long enough to
        // count as a long press that drags the marker.
        fragment.getView().dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_MOVE, b.x, b.y, 0));
        fragment.getView().dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, b.x, b.y, 0));
    }

    private static void tap(View view, Point p) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        // Release after 50 ms, then settle so that the lookup started by the tap finishes.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        settle();
    }
}
