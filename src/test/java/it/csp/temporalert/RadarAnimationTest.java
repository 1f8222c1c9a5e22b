/*
 * Robolectric test of the radar animation panel: the radar_anim menu item makes the panel visible
 * and loads the bundled radar_anim.html asset into its WebView. A tap on the panel hides it again.
 * Pressing back while the panel is open hides it as well, without finishing the activity.
 */
package it.csp.temporalert;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static it.csp.temporalert.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RadarAnimationTest {

    @Test
    public void panelOpensWithTheAnimationAndClosesOnTapOrBack() {
        returningUser();
        saveArea("Casa", "10121 Torino TO", 45.07, 7.68, 10, 1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        View panel = activity.findViewById(R.id.radar_anim_container);

        shadowOf(activity).clickMenuItem(R.id.radar_anim);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("file:///android_asset/radar_anim.html",
                shadowOf((WebView) activity.findViewById(R.id.radar_anim_wv)).getLastLoadedUrl());
        panel.performClick();
        assertEquals(View.INVISIBLE, panel.getVisibility());

        shadowOf(activity).clickMenuItem(R.id.radar_anim);
        // Back is consumed by the open panel, so the activity must stay alive with the panel
        // hidden.
        activity.onBackPressed();
        assertEquals(View.INVISIBLE, panel.getVisibility());
        assertFalse(activity.isFinishing());
    }
}
