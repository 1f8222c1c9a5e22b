/*
 * Checks the event log from storage to screen. The first test seeds an alert and a service message
 * and checks each row's fields and detail dialog. It then refreshes after a new record and clears
 * everything. The second test checks that every field written by createNewEventRecord reads back,
 * newest record first. The helpers store and all each open their own EventLogDataSource.
 */
package it.csp.temporalert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import it.csp.temporalert.database.EventLogDataSource;
import it.csp.temporalert.helpers.SharedPreferencesHelper;

import static it.csp.temporalert.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventHistoryTest {

    /**
     * A fixed local-time instant in the default time zone, so the received-date text asserted on
     * the row stays stable. The other records sit a few seconds or a minute around it.
     */
    private static final long RECEIVED = new GregorianCalendar(2023, Calendar.NOVEMBER, 15, 0, 15).getTimeInMillis();

    @Test
    public void historyListsEventsShowsDetailsRefreshesAndClears() {
        Context context = returningUser();
        // With this flag set the events_log menu item is expected to be visible.
        new SharedPreferencesHelper(context).setAdvancedSettingsVisible(true);
        Area area = saveArea("Casa", "10121 Torino TO", 45.07, 7.68, 10, 1);
        // An EVENTO of severity 2, tied to the saved area's id. The row is expected to show the
        // label Moderata and the area's address.
        store(context, 2, EventLog.EVENT_TYPE_EVENTO, RECEIVED, (int) area.getId(), "Cella in avvicinamento");
        // One minute older than the alert, so with newest first it lands in row 1.
        store(context, 0, EventLog.EVENT_TYPE_MESSAGGIO, RECEIVED - 60_000, 0, "Servizio sospeso per manutenzione");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.events_log).isVisible());
        shadowOf(main).clickMenuItem(R.id.events_log);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(EventLogActivity.class.getName(), started.getComponent().getClassName());
        EventLogActivity log = Robolectric.buildActivity(EventLogActivity.class, started).setup().get();
        ListView list = (ListView) log.findViewById(R.id.events_list);
        assertEquals(2, list.getAdapter().getCount());

        // Rows are built from the adapter with no recycled view, so each check sees a freshly
        // bound row.
        View alert = list.getAdapter().getView(0, null, list);
        assertEquals("Moderata", text(alert, R.id.log_intensity));
        assertEquals("10121 Torino TO", text(alert, R.id.log_location));
        assertEquals("15.11 00:15:00", text(alert, R.id.log_receive_date));
        alert.findViewById(R.id.log_container).performClick();
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Dettagli notifica", shadowOf(details).getTitle().toString());
        assertTrue(shadowOf(details).getMessage().toString().contains("Intensità: Moderata\nLocalità: 10121 Torino TO"));

        View message = list.getAdapter().getView(1, null, list);
        assertEquals("Servizio sospeso per manutenzione", text(message, R.id.log_service_message));
        message.findViewById(R.id.log_container).performClick();
        assertEquals("Messaggio di servizio", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // A third record one minute newer than RECEIVED shows up only after action_refresh reloads
        // the list, taking it from 2 rows to 3.
        store(context, 3, EventLog.EVENT_TYPE_EVENTO, RECEIVED + 60_000, (int) area.getId(), "Cella forte");
        shadowOf(log).clickMenuItem(R.id.action_refresh);
        assertEquals(3, list.getAdapter().getCount());
        shadowOf(log).clickMenuItem(R.id.action_clear_all);
        // The positive button of the confirmation empties both the list and the stored records,
        // checked through a fresh data source.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(all(context).isEmpty());
    }

    @Test
    public void storedEventsReadBackNewestFirstAndClear() {
        Context context = returningUser();
        EventLogDataSource events = new EventLogDataSource(context);
        events.open();
        // Argument order, as the assertions below bear out: severity, type, test flag, event date,
        // received date, area id, shown flag, details.
        EventLog stored = events.createNewEventRecord(3, EventLog.EVENT_TYPE_EVENTO, true, RECEIVED - 5_000, RECEIVED, 7, false, "Non mostrata");
        // Older by both dates than the record above, so it reads back second. store marks it as
        // shown.
        store(context, 0, EventLog.EVENT_TYPE_MESSAGGIO, RECEIVED - 9_000, 0, "Vecchio messaggio");
        List<EventLog> read = all(context);
        assertEquals(2, read.size());
        EventLog first = read.get(0);
        assertEquals(stored.getId(), first.getId());
        assertEquals(EventLog.EVENT_TYPE_EVENTO, first.getEventType());
        assertEquals(3, first.getSeverityIndex());
        assertTrue(first.isTest());
        assertFalse(first.getShowed());
        assertEquals(RECEIVED - 5_000, first.getEventDate());
        assertEquals(RECEIVED, first.getReceivedDate());
        assertEquals(7, first.getAreaId());
        assertEquals("Non mostrata", first.getDetails());
        assertEquals(EventLog.EVENT_TYPE_MESSAGGIO, read.get(1).getEventType());
        assertTrue(read.get(1).getShowed());
        events.open();
        events.deleteAllEntries();
        assertTrue(all(context).isEmpty());
    }

    private static void store(Context context, int severity, int type, long received, int areaId, String details) {
        EventLogDataSource events = new EventLogDataSource(context);
        events.open();
        // Each record stored here has its event date 30 s before its received date, is not a test,
        // and is marked as shown.
        events.createNewEventRecord(severity, type, false, received - 30_000, received, areaId, true, details);
    }

    private static List<EventLog> all(Context context) {
        EventLogDataSource events = new EventLogDataSource(context);
        events.open();
        return events.getAllEntries();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
