/*
 * Checks that the play button moves the time seek bar forward on the main looper's clock and that
 * a second click pauses it.
 */
package it.csp.temporalert;

import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static it.csp.temporalert.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnimateTest {

    @Test
    public void playStepsThroughTheInstantsAndPauseStops() {
        MainActivity main = mainWatchingHome();
        View play = main.findViewById(R.id.play_button);
        SeekBar bar = (SeekBar) main.findViewById(R.id.time_selector);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        // one step a second (the default speed), two from "now" on; after +60 back to -60
        int[][] steps = {{2000, 5}, {2000, 6}, {2000, 0}, {1000, 1}};
        // Each pair is the looper time to run in milliseconds and the expected bar position; the
        // bar passes position 6 and wraps to 0.
        for (int[] step : steps) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step[0]));
            assertEquals(step[1], bar.getProgress());
        }
        // Once paused, five more seconds leave the bar at position 1.
        play.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, bar.getProgress());
    }
}
