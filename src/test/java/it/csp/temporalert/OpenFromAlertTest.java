/*
 * Checks MainActivity opened from a notification intent built by alert. The intent carries an
 * area's coordinates and radius, the event date and type, a broadcast message and a notification
 * id. The first test checks that the matching area is selected and the message shown, while the
 * saved last-selected area stays unchanged. The second checks that a two-hour-old alert is flagged
 * as possibly outdated.
 */
package it.csp.temporalert;

import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import it.csp.temporalert.helpers.SharedPreferencesHelper;

import static it.csp.temporalert.AppTestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class OpenFromAlertTest {

    private static Intent alert(Context context, int eventType, long eventDate) {
        // lat, lng and rad equal those of the Casa area saved in both tests.
        return new Intent(context, MainActivity.class).putExtra("lat", 45.07).putExtra("lng", 7.68)
                .putExtra("rad", 10).putExtra("eventDate", eventDate).putExtra("eventType", eventType)
                .putExtra("broadcastMsg", "Temporale forte in arrivo").putExtra("NOTIFICATION_ID", 7);
    }

    @Test
    public void selectsTheNotifiedAreaShowsTheMessageAndBackRestoresThePreviousArea() {
        Context context = returningUser();
        saveArea("Casa", "10121 Torino TO", 45.07, 7.68, 10, 1);
        saveArea("Mare", "16121 Genova GE", 44.41, 8.93, 10, 1);
        // Set to 1, which the final assertion expects to resolve to Mare.
        new SharedPreferencesHelper(context).setLastSelectedArea(1);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                alert(context, EventLog.EVENT_TYPE_MESSAGGIO, System.currentTimeMillis())).setup().get();
        settle();
        assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).contains("Temporale forte in arrivo"));
        assertEquals("Casa", activity.currentArea.getName());
        assertEquals(0, activity.getSupportActionBar().getSelectedNavigationIndex());

        // Back finishes the activity. A plain relaunch afterwards must come back to Mare, not to
        // the alerted area.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        assertEquals("Mare", again.currentArea.getName());
    }

    @Test
    public void anOldAlertIsShownAsOld() {
        Context context = returningUser();
        saveArea("Casa", "10121 Torino TO", 45.07, 7.68, 10, 1);
        // 7,200,000 ms is two hours before now. The message must end with that instant in
        // dd/MM/yyyy HH:mm.
        long sent = System.currentTimeMillis() - 7200000L;
        Robolectric.buildActivity(MainActivity.class, alert(context, EventLog.EVENT_TYPE_EVENTO, sent)).setup();
        settle();
        String message = message(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(message.contains("la situazione potrebbe essere cambiata"));
        assertTrue(message.endsWith("Messaggio ricevuto il: " + new SimpleDateFormat("dd/MM/yyyy HH:mm").format(sent)));
    }
}
