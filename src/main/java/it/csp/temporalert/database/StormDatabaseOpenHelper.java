/*
 * Defines the app's SQLite schema: the table and column names both data sources use, and the
 * CREATE TABLE statements for the areas and eventlog tables. When a database is first requested
 * and the file does not exist, SQLiteOpenHelper runs onCreate to execute both statements. For an
 * existing file, DATABASE_VERSION decides whether onUpgrade is called.
 */
package it.csp.temporalert.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class StormDatabaseOpenHelper extends SQLiteOpenHelper {
    /**
     * Every helper built with this name opens the same database file.
     */
    private static final String DATABASE_NAME = "datastorage.db";
    private static final int DATABASE_VERSION = 1;

// Timestamps and milliseconds are stored as longs in the db.

    //Table areas columns names
      public static final String AREAS_TABLE_NAME = "areas";
      /**
       * Both tables use _id as an INTEGER PRIMARY KEY AUTOINCREMENT, so SQLite assigns increasing
       * ids and never reuses one after a deletion.
       */
      public static final String AREAS_COLUMN_ID = "_id";
      public static final String AREAS_COLUMN_NAME = "name";
      public static final String AREAS_COLUMN_ADDRESS = "address";
      public static final String AREAS_COLUMN_LONGITUDE = "longitude";
      public static final String AREAS_COLUMN_LATITUDE = "latitude";
      public static final String AREAS_COLUMN_RADIUS = "radius";
      public static final String AREAS_COLUMN_NOTIFICATION = "notification";

    //Table Events log columns names
      public static final String EVENTLOG_TABLE_NAME = "eventlog";
      public static final String EVENTLOG_COLUMN_ID = "_id";
      public static final String EVENTLOG_COLUMN_EVENT_TYPE = "event_type";
      public static final String EVENTLOG_COLUMN_SEVERITY_INDEX = "severity_index";
      public static final String EVENTLOG_COLUMN_TEST = "test";
      public static final String EVENTLOG_COLUMN_EVENT_DATE = "event_date";
      public static final String EVENTLOG_COLUMN_RECEIVED_DATE = "received_date";
      /**
       * Holds an area's id as a plain integer with no declared foreign key, so deleting an area
       * leaves its events in place.
       */
      public static final String EVENTLOG_COLUMN_AREA_ID = "area_id";
      public static final String EVENTLOG_COLUMN_SHOWED = "showed";
      /**
       * The Java name says description, but the stored column is named details.
       */
      public static final String EVENTLOG_COLUMN_DESCRIPTION = "details";


    // Database creation sql statement
    private static final String AREAS_TABLE_CREATE =
            "CREATE TABLE " + AREAS_TABLE_NAME +
                    " (" + AREAS_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + AREAS_COLUMN_NAME + " TEXT, "
                    + AREAS_COLUMN_ADDRESS + " TEXT, "
                    + AREAS_COLUMN_LONGITUDE + " REAL, "
                    + AREAS_COLUMN_LATITUDE + " REAL, "
                    + AREAS_COLUMN_RADIUS + " INTEGER NOT NULL"
                    + "," + AREAS_COLUMN_NOTIFICATION + " INTEGER);";

    private static final String EVENTLOG_TABLE_CREATE =
            "CREATE TABLE " + EVENTLOG_TABLE_NAME +
                    " (" + EVENTLOG_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + EVENTLOG_COLUMN_EVENT_TYPE + " INTEGER, "
                    + EVENTLOG_COLUMN_SEVERITY_INDEX + " INTEGER, "
                    + EVENTLOG_COLUMN_TEST + " NUMERIC, "
                    + EVENTLOG_COLUMN_EVENT_DATE + " INTEGER, "
                    + EVENTLOG_COLUMN_RECEIVED_DATE + " INTEGER, "
                    + EVENTLOG_COLUMN_AREA_ID + " INTEGER, "
                    + EVENTLOG_COLUMN_SHOWED + " NUMERIC,"
                    + EVENTLOG_COLUMN_DESCRIPTION + " STRING)";

    /**
     * Package-private, so only code in this package, such as the two data sources, can build a
     * helper.
     */
    StormDatabaseOpenHelper(Context context) {
        super(context, DATABASE_NAME ,null, DATABASE_VERSION );
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs once, on a fresh file, inside the helper's creation transaction. Both tables are
        // created together, so a new database never ends up with only one of them.
        db.execSQL(AREAS_TABLE_CREATE);
        db.execSQL(EVENTLOG_TABLE_CREATE);
    }

    /**
     * The helper calls this when DATABASE_VERSION is higher than the version stored in an existing
     * file. As written, it leaves existing tables as they are, and onCreate's statements do not
     * run again on such a file.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
