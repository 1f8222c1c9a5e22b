/*
 * Robolectric tests of the radar image overlay on the main map. start() gives each test a fresh
 * user, an empty overlay cache and a started MainActivity for Casa. A click on the map button lays
 * one ground overlay with its legend, and a long click opens the type dialog. The error path
 * checks the dialog shown when no image can be had, and that dismissing it leaves the map bare and
 * the overlay switched off.
 */
package it.csp.temporalert;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.GroundOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import it.csp.temporalert.helpers.SharedPreferencesHelper;

import static it.csp.temporalert.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RadarOverlayTest {

    private MainActivity start() {
        returningUser();
        // The cache is a process-wide singleton, so it is cleared here to keep an image from one
        // test out of the next.
        RadarOverlayCache.instance().clear();
        saveArea("Casa", "10121 Torino TO", 45.07, 7.68, 10, 1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    @Test
    public void laysTheRadarImageWithItsLegendAndTheTypeDialogChangesIt() {
        MainActivity activity = start();
        activity.findViewById(R.id.radar_overlay_map_btn).performClick();
        settle();
        GoogleMap map = mainMap(activity);
        assertEquals(1, map.getGroundOverlays().size());
        GroundOverlay overlay = map.getGroundOverlays().get(0);
        // The width and the northern bound show that the fetched image was laid over the fixed
        // radar bounds.
        assertEquals(300, overlay.getImage().getWidth());
        assertEquals(Constants.RADAR_OVERLAY_NORTH, overlay.getBounds().northeast.latitude, 1e-4);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.radar_overlay_legend).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.radar_overlay_legend_ist).getVisibility());
        // A freshly fetched image must not count as expired.
        assertFalse(RadarOverlayCache.instance().isLastExpired());

        activity.findViewById(R.id.radar_overlay_map_btn).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView types = dialog.findViewById(R.id.radar_types_list);
        // List position 1 must store the type "pioggia_neve", and confirming it must expire the
        // cached image so the next display fetches the new type.
        types.performItemClick(null, 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("pioggia_neve", new SharedPreferencesHelper(activity).getRadarOverlayType());
        assertTrue(RadarOverlayCache.instance().isLastExpired());
    }

    @Test
    public void showsTheErrorDialogWhenTheImageCannotBeHad() {
        MainActivity activity = start();
        // Sets a type for which no radar image can be obtained, which leads to the error dialog.
        new SharedPreferencesHelper(activity).setRadarOverlayType("assente");
        activity.findViewById(R.id.radar_overlay_map_btn).performClick();
        settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Dati radar non disponibili", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(mainMap(activity).getGroundOverlays().isEmpty());
        // After the error the overlay preference is off and the cache is expired, so a later click
        // fetches again.
        assertFalse(new SharedPreferencesHelper(activity).getShowRadarOverlay());
        assertTrue(RadarOverlayCache.instance().isLastExpired());
    }
}
