/*
 * Stores received events in the eventlog table and reads them back as EventLog objects, newest
 * first. As with the areas data source, each data method uses the database field set by the latest
 * open() and ends with close(), so open() must come before every call. The insert methods write
 * booleans as 1 or 0. cursorToEventEntity reads any value above zero back as true, and it reads
 * columns by position following allColumns.
 */
package it.csp.temporalert.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import it.csp.temporalert.EventLog;

import java.util.ArrayList;

import static it.csp.temporalert.database.StormDatabaseOpenHelper.EVENTLOG_TABLE_NAME;

public class EventLogDataSource {
    // Database fields
    private SQLiteDatabase database;
    /**
     * Each data source builds its own helper for the same file, so areas and events share one file
     * but not one connection object.
     */
    private StormDatabaseOpenHelper dbHelper;

    /**
     * Each value must equal its column's index in allColumns. Event type comes before severity
     * index here, the reverse of the parameter order of createNewEventRecord.
     */
    public static final int COLUMN_ID_POS = 0;
    public static final int COLUMN_EVENT_TYPE_POS = 1;
    public static final int COLUMN_SEVERITY_INDEX_POS = 2;
    public static final int COLUMN_TEST_POS = 3;
    public static final int COLUMN_EVENT_DATE_POS = 4;
    public static final int COLUMN_RECEIVED_DATE_POS = 5;
    public static final int COLUMN_AREA_ID_POS = 6;
    public static final int COLUMN_SHOWED_POS = 7;
    public static final int COLUMN_DESCRIPTION_POS = 8;

    private String[] allColumns = {
            StormDatabaseOpenHelper.EVENTLOG_COLUMN_ID,
            //COLUMN_ID_POS
            StormDatabaseOpenHelper.EVENTLOG_COLUMN_EVENT_TYPE,
            //COLUMN_EVENT_TYPE_POS
            StormDatabaseOpenHelper.EVENTLOG_COLUMN_SEVERITY_INDEX,
            //COLUMN_SEVERITY_INDEX_POS
            StormDatabaseOpenHelper.EVENTLOG_COLUMN_TEST,
            //COLUMN_TEST_POS
            StormDatabaseOpenHelper.EVENTLOG_COLUMN_EVENT_DATE,
            //COLUMN_EVENT_DATE_POS
            StormDatabaseOpenHelper.EVENTLOG_COLUMN_RECEIVED_DATE,
            //COLUMN_RECEIVED_DATE_POS
            StormDatabaseOpenHelper.EVENTLOG_COLUMN_AREA_ID,
            //COLUMN_AREA_ID_POS
            StormDatabaseOpenHelper.EVENTLOG_COLUMN_SHOWED,
            //COLUMN_SHOWED_POS
            StormDatabaseOpenHelper.EVENTLOG_COLUMN_DESCRIPTION
            //COLUMN_DESCRIPTION_POS
    };

    public EventLogDataSource(Context context) {
        dbHelper = new StormDatabaseOpenHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * This method takes severity before event type, while the EventLog constructor below takes
     * event type first. Both are int, so swapping them at a call site would store them in the
     * wrong columns without any error.
     */
    public EventLog createNewEventRecord(int _severityIndex, int _eventType, boolean _test, long _eventDate,
                                         long _receivedDate, int _areaId, boolean _showed, String _description){
        ContentValues values = new ContentValues();

        values.put(StormDatabaseOpenHelper.EVENTLOG_COLUMN_SEVERITY_INDEX, _severityIndex);
        values.put(StormDatabaseOpenHelper.EVENTLOG_COLUMN_TEST, _test?1:0);
        values.put(StormDatabaseOpenHelper.EVENTLOG_COLUMN_EVENT_TYPE, _eventType);
        values.put(StormDatabaseOpenHelper.EVENTLOG_COLUMN_EVENT_DATE, _eventDate);
        values.put(StormDatabaseOpenHelper.EVENTLOG_COLUMN_RECEIVED_DATE, _receivedDate);
        values.put(StormDatabaseOpenHelper.EVENTLOG_COLUMN_AREA_ID, _areaId);
        values.put(StormDatabaseOpenHelper.EVENTLOG_COLUMN_SHOWED, _showed?1:0);
        values.put(StormDatabaseOpenHelper.EVENTLOG_COLUMN_DESCRIPTION, _description);

        // Starts at -1, the same value insert returns on failure, so a returned id of -1 means
        // nothing was stored.
        long insertID = -1;
        try {
            insertID = database.insert(EVENTLOG_TABLE_NAME, null, values);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
        close();
        return new EventLog(insertID, _eventType, _severityIndex, _test, _eventDate, _receivedDate, _areaId, _showed, _description);
    }

    /**
     * Same insert as createNewEventRecord, built from an EventLog whose id is ignored. Returns the
     * new row id, or -1 if the insert fails or throws NullPointerException.
     */
    public long createNewEventsRecord(EventLog eventToSave){
        ContentValues values = new ContentValues();

        values.put(StormDatabaseOpenHelper.EVENTLOG_COLUMN_SEVERITY_INDEX, eventToSave.getSeverityIndex());
        values.put(StormDatabaseOpenHelper.EVENTLOG_COLUMN_TEST, eventToSave.isTest()?1:0);
        values.put(StormDatabaseOpenHelper.EVENTLOG_COLUMN_EVENT_TYPE, eventToSave.getEventType());
        values.put(StormDatabaseOpenHelper.EVENTLOG_COLUMN_EVENT_DATE, eventToSave.getEventDate());
        values.put(StormDatabaseOpenHelper.EVENTLOG_COLUMN_RECEIVED_DATE, eventToSave.getReceivedDate());
        values.put(StormDatabaseOpenHelper.EVENTLOG_COLUMN_AREA_ID, eventToSave.getAreaId());
        values.put(StormDatabaseOpenHelper.EVENTLOG_COLUMN_SHOWED, eventToSave.getShowed()?1:0);
        values.put(StormDatabaseOpenHelper.EVENTLOG_COLUMN_DESCRIPTION, eventToSave.getDetails());

        long insertID = -1;
        try {
            insertID = database.insert(EVENTLOG_TABLE_NAME, null, values);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
        close();
        return insertID;
    }

    public void deleteEntry(EventLog eventToDelete){
        long id = eventToDelete.getId();
        // Deletes only the row whose _id equals the event's id. Other events and the areas table
        // are untouched.
        database.delete(EVENTLOG_TABLE_NAME, StormDatabaseOpenHelper.EVENTLOG_COLUMN_ID +"=" + id, null);
        close();
    }

    public void deleteEntry(Long id){
        database.delete(EVENTLOG_TABLE_NAME, StormDatabaseOpenHelper.EVENTLOG_COLUMN_ID +"=" + id, null);
        close();
    }

    public void deleteAllEntries(){
        // A null WHERE clause removes every row of eventlog. Because of AUTOINCREMENT, the ids of
        // deleted rows are not handed out again.
        database.delete(EVENTLOG_TABLE_NAME, null, null);
        close();
    }

    /**
     * Rewrites every column except _id in the row with this event's id. If no row matches, nothing
     * is changed or added.
     */
    public void updateEntry(EventLog entryToUpdate){
        long id = entryToUpdate.getId();
        ContentValues values = new ContentValues();

        values.put(StormDatabaseOpenHelper.EVENTLOG_COLUMN_SEVERITY_INDEX, entryToUpdate.getSeverityIndex());
        values.put(StormDatabaseOpenHelper.EVENTLOG_COLUMN_TEST, entryToUpdate.isTest());
        values.put(StormDatabaseOpenHelper.EVENTLOG_COLUMN_EVENT_TYPE, entryToUpdate.getEventType());
        values.put(StormDatabaseOpenHelper.EVENTLOG_COLUMN_EVENT_DATE, entryToUpdate.getEventDate());
        values.put(StormDatabaseOpenHelper.EVENTLOG_COLUMN_RECEIVED_DATE, entryToUpdate.getReceivedDate());
        values.put(StormDatabaseOpenHelper.EVENTLOG_COLUMN_AREA_ID, entryToUpdate.getAreaId());
        values.put(StormDatabaseOpenHelper.EVENTLOG_COLUMN_SHOWED, entryToUpdate.getShowed());
        values.put(StormDatabaseOpenHelper.EVENTLOG_COLUMN_DESCRIPTION, entryToUpdate.getDetails());

        database.update(EVENTLOG_TABLE_NAME, values, StormDatabaseOpenHelper.EVENTLOG_COLUMN_ID +"=" + id, null);
        close();
    }

    public ArrayList<EventLog> getAllEntries() {
        ArrayList<EventLog> allEntries = new ArrayList<EventLog>();

        // Sorted by received_date descending, so the most recently received event comes first in
        // the list. Events with equal received dates have no defined relative order.
        Cursor cursor = database.query(EVENTLOG_TABLE_NAME, allColumns, null, null, null, null, StormDatabaseOpenHelper.EVENTLOG_COLUMN_RECEIVED_DATE+" DESC");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            EventLog entry = cursorToEventEntity(cursor);
            allEntries.add(entry);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        close();
        return allEntries;
    }

    /**
     * test and showed come back as boolean through >0, so a stored 1 reads as true and 0 as false.
     * Argument order follows the EventLog constructor: type, then severity.
     */
    private EventLog cursorToEventEntity(Cursor cursor) {
        return new EventLog(
                cursor.getLong(COLUMN_ID_POS),
                cursor.getInt(COLUMN_EVENT_TYPE_POS),
                cursor.getInt(COLUMN_SEVERITY_INDEX_POS),
                cursor.getInt(COLUMN_TEST_POS)>0,
                cursor.getLong(COLUMN_EVENT_DATE_POS),
                cursor.getLong(COLUMN_RECEIVED_DATE_POS),
                cursor.getInt(COLUMN_AREA_ID_POS),
                cursor.getInt(COLUMN_SHOWED_POS)>0,
                cursor.getString(COLUMN_DESCRIPTION_POS));
    }

}
