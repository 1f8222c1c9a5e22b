/*
 * Robolectric tests that feed push broadcasts to the app and check what it stores, which
 * notifications it posts, what a tap opens and which signals fire. Each test builds its user and
 * areas with the AppTestSupport helpers, sends pushes through push(), and then reads results back.
 * The stored event comes from last(), and posted notifications come from the shadow
 * NotificationManager through notifications() and notification(). Because push() calls settle()
 * before returning, every check can run right after the push with no extra waiting.
 */
package it.csp.temporalert;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.text.SimpleDateFormat;
import java.util.List;

import it.csp.temporalert.database.EventLogDataSource;
import it.csp.temporalert.helpers.SharedPreferencesHelper;

import static it.csp.temporalert.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushAlertTest {

    /** A push as Google Play services delivers it to the app: a RECEIVE broadcast with string extras. */
    private static void push(Context context, String eventType, String eventLevel, String text) {
        // Every extra is a string, as the push service delivers them; eventDate is the current
        // time in milliseconds, so the event always counts as fresh.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("it.csp.temporalert")
                .putExtra("eventType", eventType).putExtra("eventLevel", eventLevel)
                .putExtra("eventDate", String.valueOf(System.currentTimeMillis()));
        // Type "1" is an alert with a point and a radius that fall inside the "Casa" area saved by
        // the first test; any other type carries a broadcast message instead of details.
        if (eventType.equals("1")) {
            push.putExtra("lat", "45.07").putExtra("lng", "7.68").putExtra("rad", "10").putExtra("eventDetails", text);
        } else {
            push.putExtra("broadcastMsg", text);
        }
        context.sendBroadcast(push);
        // Runs the queued receiver and service work so the stored event and the notification
        // already exist when push() returns.
        settle();
    }

    private static List<Notification> notifications(Context context) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Matches the notification text exactly and returns null when nothing matches, so a caller
     * that goes on to use the result fails on that null.
     */
    private static Notification notification(Context context, String text) {
        for (Notification n : notifications(context)) {
            if (text.equals(n.extras.getString(Notification.EXTRA_TEXT))) {
                return n;
            }
        }
        return null;
    }

    /** The stored event of the last push. */
    private static EventLog last(Context context) {
        EventLogDataSource events = new EventLogDataSource(context);
        events.open();
        // Index 0 is taken as the newest entry; with an empty log this throws instead of returning
        // null.
        return events.getAllEntries().get(0);
    }

    @Test
    public void anAlertIsStoredNotifiedAndItsNotificationOpensTheArea() {
        Context context = returningUser();
        // Only "Casa" has 1 as its last argument, and the push coordinates lie inside it, so the
        // stored event must carry Casa's id and not Genova's.
        Area home = saveArea("Casa", "10121 Torino TO", 45.07, 7.68, 10, 1);
        saveArea("Mare", "16121 Genova GE", 44.41, 8.93, 10, 0);
        new SharedPreferencesHelper(context).setLastSelectedArea(1);

        push(context, "1", "2", "Cella in avvicinamento");
        EventLog event = last(context);
        assertEquals(home.getId(), event.getAreaId());
        assertTrue(event.getShowed());
        assertEquals("Cella in avvicinamento", event.getDetails());
        Notification notification = notification(context, "Cella in avvicinamento");
        // Level "2" must give the orange icon; the message push further down checks the cyan one.
        assertEquals(R.drawable.storm_alert_orange_72, notification.getSmallIcon().getResId());

        // The saved intent is what the notification would launch; building MainActivity from it
        // stands in for the user's tap, which must select Casa and clear every notification.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        settle();
        assertEquals("Casa", main.currentArea.getName());
        assertTrue(notifications(context).isEmpty());

        push(context, "2", "0", "Servizio sospeso per manutenzione");
        // A type "2" push starts AlertDialogActivity with the message, and it is also stored and
        // notified like an alert.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AlertDialogActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Servizio sospeso per manutenzione", started.getStringExtra("broadcastMsg"));
        assertEquals(EventLog.EVENT_TYPE_MESSAGGIO, last(context).getEventType());
        assertEquals(R.drawable.storm_alert_pastel_cyan_blue_72,
                notification(context, "Servizio sospeso per manutenzione").getSmallIcon().getResId());
    }

    @Test
    public void alertsBelowTheFilterOrNotStrongerWithin29MinutesAreStoredButNotShown() {
        Context context = returningUser();
        SharedPreferencesHelper prefs = new SharedPreferencesHelper(context);
        // With the medium filter, level 1 is stored with showed false and posts nothing.
        prefs.setNotificationFilter(Constants.NOTIFICATION_FILTER_MEDIUM_INTENSITY);
        push(context, "1", "1", "Debole");
        assertFalse(last(context).getShowed());
        assertTrue(notifications(context).isEmpty());

        // The first level 2 is shown, but the second arrives within the minimum interval and is
        // not stronger, so the count stays at 1; level 3 is stronger and is shown anyway.
        push(context, "1", "2", "Moderata");
        push(context, "1", "2", "Ancora moderata");
        assertFalse(last(context).getShowed());
        assertEquals(1, notifications(context).size());
        push(context, "1", "3", "Forte");
        assertTrue(last(context).getShowed());

        // Moving the last notification time back by the whole minimum interval makes the next
        // level 2 count as outside it, giving a third notification after Moderata and Forte.
        prefs.setLastNotificationTimestamp(System.currentTimeMillis() - Constants.MIN_INTERVAL_BETWEEN_NOTIFICATIONS);
        push(context, "1", "2", "Moderata dopo 29 minuti");
        assertTrue(last(context).getShowed());
        assertEquals(3, notifications(context).size());
    }

    @Test
    public void eachSignalFollowsItsSettingAndNightSilenceKeepsThemAllOff() {
        Context context = returningUser();
        android.content.SharedPreferences settings = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        // All five signal settings are switched on, so the first push must sound, vibrate, light
        // the LED, wake the screen and speak.
        settings.edit().putBoolean("notification_type_sound", true).putBoolean("notification_type_vibrate", true)
                .putBoolean("notification_type_led", true).putBoolean("notification_type_screen_on", true)
                .putBoolean("notification_type_tts", true).commit();
        push(context, "1", "3", "Forte");
        Notification loud = notification(context, "Forte");
        assertNotNull(loud.sound);
        assertNotNull(loud.vibrate);
        assertNotEquals(0, loud.ledARGB);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        TextToSpeech voice = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // TextToSpeech speaks only after initialisation, so the test fires a successful onInit by
        // hand before reading the spoken text.
        shadowOf(voice).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Forte", shadowOf(voice).getLastSpokenText());
        // Clears the recorded wake lock so the later null check sees only what the night push
        // does.
        ShadowPowerManager.reset();

        SimpleDateFormat hours = new SimpleDateFormat("HH:mm");
        long now = System.currentTimeMillis();
        // The window runs from one hour before to one hour after now, so the current time is
        // inside it; the night push must then have no sound, vibration, LED, wake lock or new
        // speech engine.
        settings.edit().putBoolean("silent_notification_night", true)
                .putString("silent_notification_night_start", hours.format(now - 3600000L))
                .putString("silent_notification_night_end", hours.format(now + 3600000L)).commit();
        push(context, "2", "0", "Messaggio notturno");
        Notification quiet = notification(context, "Messaggio notturno");
        assertNull(quiet.sound);
        assertNull(quiet.vibrate);
        assertEquals(0, quiet.ledARGB);
        assertNull(ShadowPowerManager.getLatestWakeLock());
        // The same instance as before means the night push created no new TextToSpeech.
        assertSame(voice, ShadowTextToSpeech.getLastTextToSpeechInstance());
    }
}
