/*
 * Handles each GCM data message in one pass. It parses the push extras, using defaults for missing
 * ones. It then decides whether an event may be shown, using the level filter and the
 * last-notified time and level kept in SharedPreferencesHelper. Every message is written to the
 * event log with its matching area, and a refresh broadcast goes out. Shown messages then become a
 * status-bar notification that opens MainActivity, with sound, vibration, lights, screen wake and
 * speech unless silent mode is on. Finally the same extras are broadcast as UpdateNotifications.
 */
package it.csp.temporalert;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import it.csp.temporalert.database.AreasDataSource;
import it.csp.temporalert.database.EventLogDataSource;
import it.csp.temporalert.helpers.SharedPreferencesHelper;

import java.util.HashMap;

/**
 * Receives the pushes of the alert backend, delivered by Google Play services: stores each one in
 * the event history and, as the notification settings say, shows it in the status bar and in the
 * open MainActivity.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only ordinary data messages go further; any other GoogleCloudMessaging message type is
        // ignored.
        if (!GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(GoogleCloudMessaging.getInstance(context).getMessageType(intent))) {
            return;
        }
        SharedPreferencesHelper prefs = new SharedPreferencesHelper(context);
        // Absent extras take defaults: no eventType means a plain message, the level is 0, the
        // coordinates are 0.0 and the radius is -1. A present but non-numeric value throws
        // NumberFormatException out of onReceive.
        int eventType = parseInt(intent.getStringExtra("eventType"), EventLog.EVENT_TYPE_MESSAGGIO);
        int eventLevel = parseInt(intent.getStringExtra("eventLevel"), 0);
        double lat = parseDouble(intent.getStringExtra("lat"));
        double lng = parseDouble(intent.getStringExtra("lng"));
        int rad = parseInt(intent.getStringExtra("rad"), -1);
        long now = System.currentTimeMillis();
        // Without eventDate the receive time stands in, so the log and the notification timestamp
        // always have a value.
        long eventDate = intent.getStringExtra("eventDate") == null ? now : Long.parseLong(intent.getStringExtra("eventDate"));
        boolean isEvent = eventType == EventLog.EVENT_TYPE_EVENTO;
        String text = intent.getStringExtra(isEvent ? "eventDetails" : "broadcastMsg");

        // Un'allerta sotto il filtro, o non più forte dell'ultima notificata da meno di 29 minuti, non viene mostrata
        boolean show = !isEvent || (eventLevel >= prefs.getNotificationFilter()
                && (now - prefs.getLastNotificationTimestamp() >= Constants.MIN_INTERVAL_BETWEEN_NOTIFICATIONS
                || eventLevel > prefs.getLastNotificationLevel()));
        // The rate-limit state moves only when an event is actually shown, so a suppressed alert
        // does not restart the interval. For example, after a level-2 alert is shown, another
        // level-2 alert inside the interval is suppressed, but a level-3 alert passes and becomes
        // the new reference level.
        if (isEvent && show) {
            prefs.setLastNotificationTimestamp(now);
            prefs.setLastNotificationLevel(eventLevel);
        }

        AreasDataSource areasDS = new AreasDataSource(context);
        areasDS.open();
        // Finds the stored area for the push's centre and radius; with no match the record gets
        // area id 0.
        Area area = areasDS.getArea(lat, lng, rad);
        areasDS.close();
        EventLogDataSource eventsDS = new EventLogDataSource(context);
        eventsDS.open();
        // Every data message is logged, shown or not, together with its show flag; the test flag
        // is set only when the extra is exactly "true".
        EventLog event = eventsDS.createNewEventRecord(eventLevel, eventType, "true".equals(intent.getStringExtra("test")),
                eventDate, now, area == null ? 0 : (int) area.getId(), show, text);
        eventsDS.close();
        // This is sent before the early return, so an open history list refreshes for suppressed
        // alerts too.
        context.sendBroadcast(new Intent("it.csp.temporalert.RefreshNotificationsList"));
        if (!show) {
            return;
        }

        // The new row id is both the notification id and the PendingIntent request code. Each
        // alert therefore gets its own notification and its own pending intent, instead of
        // FLAG_UPDATE_CURRENT overwriting an earlier alert's extras.
        int notificationId = (int) event.getId();
        Bundle extras = new Bundle();
        extras.putDouble("lat", lat);
        extras.putDouble("lng", lng);
        extras.putInt("rad", rad);
        extras.putLong("eventDate", eventDate);
        extras.putInt("eventLevel", eventLevel);
        extras.putInt("eventType", eventType);
        extras.putString("eventDetails", intent.getStringExtra("eventDetails"));
        // broadcastMsg carries the shown text whatever the type, so for an event it repeats
        // eventDetails.
        extras.putString("broadcastMsg", text);
        extras.putInt(Constants.NOTIFICATION_ID, notificationId);

        Intent open = new Intent(context, MainActivity.class).putExtras(extras);
        // NEW_TASK is needed to start an activity from outside an activity; CLEAR_TOP reuses a
        // MainActivity already in the task instead of stacking another one.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Plain messages get a fixed icon and events get the severity icon. For event levels from
        // 1 up, the title indexes event_intensity with level - 1, so level 2 takes the second
        // label; otherwise the title is the app name.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(eventType == EventLog.EVENT_TYPE_MESSAGGIO
                        ? R.drawable.storm_alert_pastel_cyan_blue_72 : EventLogAdapter.iconForSeverity(eventLevel))
                .setContentTitle(isEvent && eventLevel > 0
                        ? context.getString(R.string.warning) + ": " + context.getResources().getStringArray(R.array.event_intensity)[eventLevel - 1]
                        : context.getString(R.string.app_name))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setWhen(eventDate)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, notificationId, open, PendingIntent.FLAG_UPDATE_CURRENT));
        // In silent mode the notification is still posted, only without sound, vibration, lights,
        // screen wake and speech.
        boolean silent = prefs.silentModeNow();
        if (!silent) {
            if (prefs.isNotificationSoundEnabled())
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            // The vibration pattern starts at once: 500 ms on, 250 ms off, 500 ms on.
            if (prefs.isNotificationVibrationEnabled())
                builder.setVibrate(new long[]{0, 500, 250, 500});
            // The red LED blinks one second on, one second off.
            if (prefs.isNotificationLedEnabled())
                builder.setLights(Color.RED, 1000, 1000);
            if (prefs.isNotificationScreenOnEnabled()) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // The timed acquire releases the wake lock by itself after 10 s, so no release
                // call is needed.
                pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                        "temporalert:alert").acquire(10000);
            }
            // The application context is passed because TextToSpeech binds to a service, which a
            // receiver's own context does not allow, and the engine keeps working after onReceive
            // returns.
            if (prefs.isNotificationTTSEnabled())
                speak(context.getApplicationContext(), text, prefs.isNotificationTTSVolumeUnlinkedFromRinger());
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, builder.build());

        // Se MainActivity è aperta mostra subito il messaggio
        context.sendBroadcast(new Intent("it.csp.temporalert.UpdateNotifications").putExtras(extras));
    }

    /**
     * Reads the text aloud on the ringer's stream, or on the media stream when the voice volume is
     * unlinked from the ringer.
     */
    private static void speak(Context context, final String text, final boolean unlinkedFromRinger) {
        // The one-element array lets the anonymous listener reach the engine being constructed; a
        // plain local variable would not be definitely assigned inside its own initializer.
        final TextToSpeech[] tts = new TextToSpeech[1];
        tts[0] = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // Nothing is spoken unless the engine reports successful initialisation.
                if (status == TextToSpeech.SUCCESS) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    // The stream is passed as the decimal text of the AudioManager stream
                    // constant.
                    params.put(TextToSpeech.Engine.KEY_PARAM_STREAM,
                            String.valueOf(unlinkedFromRinger ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_RING));
                    // The completion listener fires only for utterances that carry an id; it shuts
                    // the engine down once speech ends.
                    params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "alert");
                    tts[0].setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                        @Override
                        public void onUtteranceCompleted(String utteranceId) {
                            tts[0].shutdown();
                        }
                    });
                    // Each alert creates its own engine, so QUEUE_ADD only queues within this
                    // single utterance's engine.
                    tts[0].speak(text, TextToSpeech.QUEUE_ADD, params);
                }
            }
        });
    }

    /**
     * null means the extra is absent and yields the caller's default; any other text must be a
     * decimal integer or NumberFormatException is thrown.
     */
    private static int parseInt(String value, int missing) {
        return value == null ? missing : Integer.parseInt(value);
    }

    /**
     * An absent coordinate becomes 0.0.
     */
    private static double parseDouble(String value) {
        return value == null ? 0.0 : Double.parseDouble(value);
    }
}
