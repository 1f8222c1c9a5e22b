/*
 * Checks the time selector. Each of its seven positions, tapped in turn, must draw as many cells
 * as the stub server's data file holds for that instant. It must also shift the date label by that
 * many minutes. MINUTES gives each position's offset, cellsAt counts the cells for one offset, and
 * tap touches the bar at a position.
 */
package it.csp.temporalert;

import android.os.Looper;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;

import static it.csp.temporalert.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MoveInTimeTest {

    private static final int[] MINUTES = {-60, -45, -30, -15, 0, 30, 60};

    /** How many cells the replacement server has at that many minutes from now. */
    private static long cellsAt(int minutes) throws Exception {
        // Counts lines not starting with # whose second whitespace-separated field equals the
        // offset as text, for example "-15" for -15.
        return Files.lines(Paths.get("stubs/server/data/cells.txt"))
                .filter(l -> !l.startsWith("#") && l.split("\\s+")[1].equals("" + minutes)).count();
    }

    private static void tap(SeekBar bar, int position) {
        // x is the position's share of the track between the paddings. With a 600-pixel track and
        // a max of 6, position 2 lands 200 pixels right of the left padding.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * position / (float) bar.getMax();
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachPositionDrawsItsInstantAndShiftsTheTime() throws Exception {
        MainActivity main = mainWatchingHome();
        GoogleMap map = mainMap(main);
        SeekBar bar = (SeekBar) main.findViewById(R.id.time_selector);
        TextView label = (TextView) main.findViewById(R.id.datetime_label);
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yy HH:mm");
        assertEquals(Constants.TIME_SELECTOR_START_MOMENT, bar.getProgress());
        // The label has minute precision, so each shift is measured against this parsed start
        // value rather than the clock. At +30 the difference must be 1,800,000 ms.
        long now = format.parse(label.getText().toString()).getTime();
        for (int p = 0; p < MINUTES.length; p++) {
            tap(bar, p);
            assertEquals(p, bar.getProgress());
            // forecasts are drawn over now and the earlier forecasts
            long cells = MINUTES[p] <= 0 ? cellsAt(MINUTES[p])
                    : cellsAt(0) + cellsAt(30) + (MINUTES[p] == 60 ? cellsAt(60) : 0);
            assertEquals("position " + p, cells, map.getPolygons().size());
            assertEquals(MINUTES[p] * 60000L, format.parse(label.getText().toString()).getTime() - now);
        }
    }
}
