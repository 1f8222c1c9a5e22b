/*
 * Robolectric tests of AlertDialogActivity. An event intent gives a dialog with its details and a
 * dd/MM/yyyy HH:mm date. A message intent gives a dialog that starts with the message text, and
 * the notification named by its id extra is removed. Back on the dialog finishes the activity.
 */
package it.csp.temporalert;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.text.SimpleDateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static it.csp.temporalert.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlertDialogActivityTest {

    @Test
    public void anEventShowsItsDetailsAndAMessageClearsItsNotification() {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(AlertDialogActivity.class, new Intent(context, AlertDialogActivity.class)
                .putExtra("eventType", EventLog.EVENT_TYPE_EVENTO).putExtra("eventDate", 1500000000000L)
                .putExtra("eventDetails", "Cella intensa a 5 km")).setup();
        AlertDialog event = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(message(event).contains("Cella intensa a 5 km"));
        // The expected date uses the same pattern in the default time zone, so the check holds in
        // any zone.
        assertTrue(message(event).contains(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(1500000000000L)));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification with id 7 is posted first, so its removal can be observed afterwards.
        manager.notify(7, new Notification.Builder(context).setSmallIcon(R.drawable.storm_alert_red_72).build());
        // The message intent names notification 7 under the literal key NOTIFICATION_ID.
        Robolectric.buildActivity(AlertDialogActivity.class, new Intent(context, AlertDialogActivity.class)
                .putExtra("broadcastMsg", "Manutenzione del servizio").putExtra("eventDate", 1500000000000L)
                .putExtra("NOTIFICATION_ID", 7)).setup();
        assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).startsWith("Manutenzione del servizio"));
        // Notification 7 was the only one posted, so an empty list means it was cancelled.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void backOnTheDialogClosesTheScreen() {
        AlertDialogActivity alert = Robolectric.buildActivity(AlertDialogActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), AlertDialogActivity.class).putExtra("broadcastMsg", "Prova")).setup().get();
        // After back is pressed on the dialog, the main looper is idled so the dismiss callback
        // runs before the check.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alert.isFinishing());
    }
}
