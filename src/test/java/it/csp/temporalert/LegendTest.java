/*
 * Checks the legend in three steps. It starts invisible, the action_legend menu item shows it, and
 * a tap on the legend hides it again. mainWatchingHome from AppTestSupport supplies the main
 * activity.
 */
package it.csp.temporalert;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static it.csp.temporalert.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LegendTest {

    @Test
    public void menuShowsTheLegendAndATapHidesIt() {
        MainActivity main = mainWatchingHome();
        View legend = main.findViewById(R.id.legend_container);
        assertEquals(View.INVISIBLE, legend.getVisibility());
        shadowOf(main).clickMenuItem(R.id.action_legend);
        settle();
        assertEquals(View.VISIBLE, legend.getVisibility());
        // Hiding is checked as INVISIBLE, not GONE, the same as the starting state.
        legend.performClick();
        settle();
        assertEquals(View.INVISIBLE, legend.getVisibility());
    }
}
