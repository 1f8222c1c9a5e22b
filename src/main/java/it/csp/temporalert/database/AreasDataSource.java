/*
 * Stores, reads, updates and deletes rows of the areas table and turns each row into an Area.
 * Every public data method works on the database field set by the latest open(), and each ends by
 * calling close(), directly or through a nested call. A caller must therefore call open() right
 * before each call. The exceptions are setNotificationToArea and getAreasWithNotifications, which
 * call open() themselves before their nested calls. Rows become Area objects in
 * cursorToAreasEntity, which reads columns by position, so the position constants and allColumns
 * must stay in the same order.
 */
package it.csp.temporalert.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import it.csp.temporalert.Area;
import it.csp.temporalert.Constants;

import java.util.ArrayList;

import static it.csp.temporalert.database.StormDatabaseOpenHelper.AREAS_TABLE_NAME;

public class AreasDataSource {
    // Database fields
    private SQLiteDatabase database;
    /**
     * Each instance owns its helper. close() closes the helper, and with it the database object
     * held in the field above. That field is only usable again after another open().
     */
    private StormDatabaseOpenHelper dbHelper;

    /**
     * These are indexes into each query row, and each must equal the index of its column name in
     * allColumns, because cursorToAreasEntity reads by position and not by name. If allColumns
     * were reordered without renumbering these, latitude could land in the longitude field, for
     * example.
     */
    public static final int COLUMN_ID_POS = 0;
    public static final int COLUMN_NAME_POS = 1;
    public static final int COLUMN_ADDRESS_POS = 2;
    public static final int COLUMN_LONGITUDE_POS = 3;
    public static final int COLUMN_LATITUDE_POS = 4;
    public static final int COLUMN_RADIUS_POS = 5;
    public static final int COLUMN_NOTIFICATION_POS = 6;



    /**
     * Every query in this class uses this projection, and its order defines the row layout that
     * the position constants describe.
     */
    private String[] allColumns = {
            StormDatabaseOpenHelper.AREAS_COLUMN_ID,
            // COLUMN_ID_POS
            StormDatabaseOpenHelper.AREAS_COLUMN_NAME,
            //COLUMN_NAME_POS
            StormDatabaseOpenHelper.AREAS_COLUMN_ADDRESS,
            //COLUMN_ADDRESS_POS
            StormDatabaseOpenHelper.AREAS_COLUMN_LONGITUDE,
            //COLUMN_LONGITUDE_POS
            StormDatabaseOpenHelper.AREAS_COLUMN_LATITUDE,
            //COLUMN_LATITUDE_POS
            StormDatabaseOpenHelper.AREAS_COLUMN_RADIUS,
            //COLUMN_RADIUS_POS
            StormDatabaseOpenHelper.AREAS_COLUMN_NOTIFICATION
            //COLUMN_NOTIFICATION_POS
    };

    /**
     * Building the helper does not touch the file; the database is only opened or created when
     * open() calls getWritableDatabase.
     */
    public AreasDataSource(Context context) {
        dbHelper = new StormDatabaseOpenHelper(context);
    }

    public void open() throws SQLException {
        // The field is reassigned on every call, which lets callers reopen after any method's
        // trailing close(). If the database file does not exist yet, the helper runs onCreate here
        // to build both tables.
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Inserts one row and returns an Area that carries the new row id. SQLiteDatabase.insert
     * returns -1 on failure, and that -1 goes into the Area unchanged. The _id column is left out
     * of values so SQLite assigns it.
     */
    public Area createNewAreasRecord(String name, String address, double longitude, double latitude, int radius, int notification){
        ContentValues values = new ContentValues();
        values.put(StormDatabaseOpenHelper.AREAS_COLUMN_NAME, name);
        values.put(StormDatabaseOpenHelper.AREAS_COLUMN_ADDRESS, address);
        values.put(StormDatabaseOpenHelper.AREAS_COLUMN_LONGITUDE, longitude);
        values.put(StormDatabaseOpenHelper.AREAS_COLUMN_LATITUDE, latitude);
        values.put(StormDatabaseOpenHelper.AREAS_COLUMN_RADIUS, radius);
        values.put(StormDatabaseOpenHelper.AREAS_COLUMN_NOTIFICATION, notification);

        long insertID = database.insert(AREAS_TABLE_NAME, null, values);
        close();
        return new Area(insertID, name, address, longitude, latitude, radius, notification);
    }

    /**
     * Does the same insert, built from an existing Area. The Area's own id is ignored, and the new
     * row id (or -1) is returned instead of being stored back into the object.
     */
    public long createNewAreasRecord(Area areaToSave){
        ContentValues values = new ContentValues();
        values.put(StormDatabaseOpenHelper.AREAS_COLUMN_NAME, areaToSave.getName());
        values.put(StormDatabaseOpenHelper.AREAS_COLUMN_ADDRESS, areaToSave.getAddress());
        values.put(StormDatabaseOpenHelper.AREAS_COLUMN_LONGITUDE, areaToSave.getLongitude());
        values.put(StormDatabaseOpenHelper.AREAS_COLUMN_LATITUDE, areaToSave.getLatitude());
        values.put(StormDatabaseOpenHelper.AREAS_COLUMN_RADIUS, areaToSave.getRadius());
        values.put(StormDatabaseOpenHelper.AREAS_COLUMN_NOTIFICATION, areaToSave.getNotification());

        long insertID = database.insert(AREAS_TABLE_NAME, null, values);
        close();
        return insertID;
    }

    public void deleteEntry(Area areaToDelete){
        long id = areaToDelete.getId();
        // The primitive id is concatenated into the WHERE clause, so id 7 gives _id=7. An id that
        // matches no row deletes nothing.
        database.delete(AREAS_TABLE_NAME, StormDatabaseOpenHelper.AREAS_COLUMN_ID +"=" + id, null);
        close();
    }

    public void deleteEntry(Long id){
        database.delete(AREAS_TABLE_NAME, StormDatabaseOpenHelper.AREAS_COLUMN_ID +"=" + id, null);
        close();
    }

    /**
     * Overwrites every column except _id in the row whose _id equals the Area's id. If no row has
     * that id, nothing changes and no row is added.
     */
    public void updateEntry(Area entryToUpdate){
        long id = entryToUpdate.getId();
        ContentValues values = new ContentValues();
        values.put(StormDatabaseOpenHelper.AREAS_COLUMN_NAME, entryToUpdate.getName());
        values.put(StormDatabaseOpenHelper.AREAS_COLUMN_ADDRESS, entryToUpdate.getAddress());
        values.put(StormDatabaseOpenHelper.AREAS_COLUMN_LONGITUDE, entryToUpdate.getLongitude());
        values.put(StormDatabaseOpenHelper.AREAS_COLUMN_LATITUDE, entryToUpdate.getLatitude());
        values.put(StormDatabaseOpenHelper.AREAS_COLUMN_RADIUS, entryToUpdate.getRadius());
        values.put(StormDatabaseOpenHelper.AREAS_COLUMN_NOTIFICATION, entryToUpdate.getNotification());

        database.update(AREAS_TABLE_NAME, values, StormDatabaseOpenHelper.AREAS_COLUMN_ID +"=" + id, null);
        close();
        return;
    }

    public ArrayList<Area> getAllEntries() {
        ArrayList<Area> allEntries = new ArrayList<Area>();

        // There is no selection and no ORDER BY, so rows come back in whatever order SQLite yields
        // them. An empty table gives an empty list, because isAfterLast is already true after
        // moveToFirst.
        Cursor cursor = database.query(AREAS_TABLE_NAME, allColumns, null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Area entry = cursorToAreasEntity(cursor);
            allEntries.add(entry);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        close();
        return allEntries;
    }

    /**
     * Returns the area with this _id, or null when none exists. _id is the primary key, so at most
     * one row can match.
     */
    public Area getArea(long _id) {
        Area result = null;
        Cursor cursor = database.query(AREAS_TABLE_NAME, allColumns, StormDatabaseOpenHelper.AREAS_COLUMN_ID+"=" + _id, null, null, null, null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            result = cursorToAreasEntity(cursor);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        close();
        return result;
    }

    /**
     * Matches on exact equality of latitude, longitude and radius, with each number written into
     * the SQL text by string concatenation. Returns the first matching row, or null when none
     * match.
     */
    public Area getArea(double _lat, double _lon, int _radius) {
        Area result = null;
        Cursor cursor = database.query(AREAS_TABLE_NAME, allColumns, StormDatabaseOpenHelper.AREAS_COLUMN_LATITUDE+"=" + _lat + " AND " + StormDatabaseOpenHelper.AREAS_COLUMN_LONGITUDE+"=" + _lon + " AND " + StormDatabaseOpenHelper.AREAS_COLUMN_RADIUS+"=" + _radius, null, null, null, null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            result = cursorToAreasEntity(cursor);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        close();
        return result;
    }

    /**
     * The cursor must be positioned on a row queried with allColumns. The Area constructor takes
     * longitude before latitude, which matches positions 3 and 4.
     */
    private Area cursorToAreasEntity(Cursor cursor) {
        return new Area(
                cursor.getLong(COLUMN_ID_POS),
                cursor.getString(COLUMN_NAME_POS),
                cursor.getString(COLUMN_ADDRESS_POS),
                cursor.getDouble(COLUMN_LONGITUDE_POS),
                cursor.getDouble(COLUMN_LATITUDE_POS),
                cursor.getInt(COLUMN_RADIUS_POS),
                cursor.getInt(COLUMN_NOTIFICATION_POS));
    }

    /**
     * Sets selectedItem's level and saves it. When exclusive is true, it first writes
     * NOTIFICATION_NO to every stored area, including selectedItem's own row, so afterwards only
     * selectedItem keeps a level. With three stored areas, that is three clearing updates followed
     * by one update writing notificationLevel. The caller does not need to open first, and the
     * database is left closed.
     */
    public void setNotificationToArea(Area selectedItem, int notificationLevel, boolean exclusive) {
        // in exclusive mode, clear the notification of every other area first
        if (exclusive) {
            open();
            ArrayList<Area> areas = getAllEntries();
            for (Area entry:areas) {
                // getAllEntries and each updateEntry end with close(), so open() must run again
                // before every update.
                open();
                entry.setNotification(Constants.NOTIFICATION_NO);
                updateEntry(entry);
            }
        }

        // The in-memory object changes too, so the caller's reference shows the new level.
        selectedItem.setNotification(notificationLevel);
        open();
        updateEntry(selectedItem);
    }

    /**
     * Loads every area and keeps those whose notification differs from NOTIFICATION_NO; the
     * filtering happens in Java, not in SQL. The method opens the database itself.
     */
    public ArrayList<Area> getAreasWithNotifications() {
        ArrayList<Area> result = new ArrayList<>();
        open();
        ArrayList<Area> areas = getAllEntries();
        for (Area entry:areas) {
            open();
            if (entry.getNotification()!=Constants.NOTIFICATION_NO) {
                result.add(entry);
            }
        }
        close();

        return result;
    }
}
