/*
 * Records sent notifications and sent geotriggers in two SQLite tables keyed by match id, lets
 * callers stamp when each was opened or handled, and reads them back as model objects. Each save
 * inserts a row and then trims its table to the 100 newest rows by send time. Every public method
 * gets the database from the helper and closes it in a finally block, so no connection is held
 * between calls. Reads hand a cursor to RowReader along with a mapper class that builds one model
 * object per row from named columns.
 */
package com.calravik.retail.android.internal.storage2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.SentGeotrigger;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.storage.SentHistory;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Some;

import java.util.ArrayList;

public class SentStore implements SentHistory {

    /**
     * Supplies the database for each call and receives this class's migration at construction.
     */
    private final DatabaseHelper databaseHelper;

    public SentStore(final DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
        // Both tables share one migration object, so upgrade and create always act on them
        // together.
        databaseHelper.addMigration(new DatabaseMigration() {
            @Override
            public void upgrade(final SQLiteDatabase db, final int newVersion) {
                // An upgrade whose target version is below 14 drops and recreates both tables, so
                // all sent history is lost; a target of 14 or above leaves them as they are.
                if (newVersion < 14) {
                    create(db);
                }
            }

            @Override
            public void create(final SQLiteDatabase db) {
                // Dropping first lets create run on a database where tables with these names
                // already exist.
                db.execSQL("DROP TABLE IF EXISTS " + NOTIFICATION_TABLE + ";");
                db.execSQL("DROP TABLE IF EXISTS " + GEOTRIGGER_TABLE + ";");
                // match_id is the primary key, so there is at most one row per match; the two
                // coordinate columns and date_opened accept NULL, and every other column is
                // required.
                db.execSQL("CREATE TABLE " + NOTIFICATION_TABLE + "(" +
                        NOTIFICATION_COLUMN_MATCH_ID + " TEXT PRIMARY KEY, " +
                        NOTIFICATION_COLUMN_ID + " TEXT NOT NULL, " +
                        NOTIFICATION_COLUMN_MESSAGE + " TEXT NOT NULL, " +
                        NOTIFICATION_COLUMN_DATA + " TEXT NOT NULL, " +
                        NOTIFICATION_COLUMN_GEOFENCE_LATITUDE + " DOUBLE, " +
                        NOTIFICATION_COLUMN_GEOFENCE_LONGITUDE + " DOUBLE, " +
                        NOTIFICATION_COLUMN_MATCH_RANGE + " INTEGER NOT NULL, " +
                        NOTIFICATION_COLUMN_HANDLER_TYPE + " TEXT NOT NULL, " +
                        NOTIFICATION_COLUMN_REGION_TYPE + " TEXT NOT NULL, " +
                        NOTIFICATION_COLUMN_TRIGGER + " TEXT NOT NULL, " +
                        NOTIFICATION_COLUMN_DWELLING_MINUTES + " INT NOT NULL, " +
                        NOTIFICATION_COLUMN_DATE_SENT + " INTEGER NOT NULL, " +
                        NOTIFICATION_COLUMN_DATE_OPENED + " INTEGER)");
                // Same layout as the notification table, with a name column in place of message
                // and no handler type column.
                db.execSQL("CREATE TABLE " + GEOTRIGGER_TABLE + "(" +
                        GEOTRIGGER_COLUMN_MATCH_ID + " TEXT PRIMARY KEY, " +
                        GEOTRIGGER_COLUMN_ID + " TEXT NOT NULL, " +
                        GEOTRIGGER_COLUMN_NAME + " TEXT NOT NULL, " +
                        GEOTRIGGER_COLUMN_DATA + " TEXT NOT NULL, " +
                        GEOTRIGGER_COLUMN_GEOFENCE_LATITUDE + " DOUBLE, " +
                        GEOTRIGGER_COLUMN_GEOFENCE_LONGITUDE + " DOUBLE, " +
                        GEOTRIGGER_COLUMN_MATCH_RANGE + " INTEGER NOT NULL, " +
                        GEOTRIGGER_COLUMN_REGION_TYPE + " TEXT NOT NULL, " +
                        GEOTRIGGER_COLUMN_TRIGGER + " TEXT NOT NULL, " +
                        GEOTRIGGER_COLUMN_DWELLING_MINUTES + " INT NOT NULL, " +
                        GEOTRIGGER_COLUMN_DATE_SENT + " INTEGER NOT NULL, " +
                        GEOTRIGGER_COLUMN_DATE_OPENED + " INTEGER NULL)");
            }
        });
    }

    /**
     * Several of these names share their strings with the geotrigger columns, which lets
     * trimOldest and updateDateOpened use the notification constants on both tables.
     */
    private static final String NOTIFICATION_TABLE = "notification_sent";
    private static final String NOTIFICATION_COLUMN_MATCH_ID = "match_id";
    private static final String NOTIFICATION_COLUMN_ID = "id";
    private static final String NOTIFICATION_COLUMN_MESSAGE = "message";
    private static final String NOTIFICATION_COLUMN_DATA = "data";
    private static final String NOTIFICATION_COLUMN_GEOFENCE_LATITUDE = "geofence_latitude";
    private static final String NOTIFICATION_COLUMN_GEOFENCE_LONGITUDE = "geofence_longitude";
    private static final String NOTIFICATION_COLUMN_MATCH_RANGE = "match_range";
    private static final String NOTIFICATION_COLUMN_HANDLER_TYPE = "handler_type";
    private static final String NOTIFICATION_COLUMN_REGION_TYPE = "region_type";
    private static final String NOTIFICATION_COLUMN_TRIGGER = "trigger";
    private static final String NOTIFICATION_COLUMN_DWELLING_MINUTES = "dwelling_minutes";
    private static final String NOTIFICATION_COLUMN_DATE_SENT = "date_sent";
    private static final String NOTIFICATION_COLUMN_DATE_OPENED = "date_opened";

    private static final String GEOTRIGGER_TABLE = "geotrigger_sent";
    private static final String GEOTRIGGER_COLUMN_MATCH_ID = "match_id";
    private static final String GEOTRIGGER_COLUMN_ID = "id";
    private static final String GEOTRIGGER_COLUMN_NAME = "name";
    private static final String GEOTRIGGER_COLUMN_DATA = "data";
    private static final String GEOTRIGGER_COLUMN_GEOFENCE_LATITUDE = "geofence_latitude";
    private static final String GEOTRIGGER_COLUMN_GEOFENCE_LONGITUDE = "geofence_longitude";
    private static final String GEOTRIGGER_COLUMN_MATCH_RANGE = "match_range";
    private static final String GEOTRIGGER_COLUMN_REGION_TYPE = "region_type";
    private static final String GEOTRIGGER_COLUMN_TRIGGER = "trigger";
    private static final String GEOTRIGGER_COLUMN_DWELLING_MINUTES = "dwelling_minutes";
    private static final String GEOTRIGGER_COLUMN_DATE_SENT = "date_sent";
    private static final String GEOTRIGGER_COLUMN_DATE_OPENED = "date_opened";

    /**
     * Projection for every notification read; the query returns only these columns, and every name
     * NotificationRowReader asks for is listed here.
     */
    private static final String[] NOTIFICATION_COLUMNS = {
            NOTIFICATION_COLUMN_ID,
            NOTIFICATION_COLUMN_MATCH_ID,
            NOTIFICATION_COLUMN_MESSAGE,
            NOTIFICATION_COLUMN_DATA,
            NOTIFICATION_COLUMN_GEOFENCE_LATITUDE,
            NOTIFICATION_COLUMN_GEOFENCE_LONGITUDE,
            NOTIFICATION_COLUMN_MATCH_RANGE,
            NOTIFICATION_COLUMN_HANDLER_TYPE,
            NOTIFICATION_COLUMN_REGION_TYPE,
            NOTIFICATION_COLUMN_TRIGGER,
            NOTIFICATION_COLUMN_DWELLING_MINUTES,
            NOTIFICATION_COLUMN_DATE_SENT,
            NOTIFICATION_COLUMN_DATE_OPENED
    };

    /**
     * Must list every column GeotriggerRowReader asks for, since the query returns only these.
     */
    private static final String[] GEOTRIGGER_COLUMNS = {
            GEOTRIGGER_COLUMN_ID,
            GEOTRIGGER_COLUMN_MATCH_ID,
            GEOTRIGGER_COLUMN_NAME,
            GEOTRIGGER_COLUMN_DATA,
            GEOTRIGGER_COLUMN_GEOFENCE_LATITUDE,
            GEOTRIGGER_COLUMN_GEOFENCE_LONGITUDE,
            GEOTRIGGER_COLUMN_MATCH_RANGE,
            GEOTRIGGER_COLUMN_REGION_TYPE,
            GEOTRIGGER_COLUMN_TRIGGER,
            GEOTRIGGER_COLUMN_DWELLING_MINUTES,
            GEOTRIGGER_COLUMN_DATE_SENT,
            GEOTRIGGER_COLUMN_DATE_OPENED
    };

    /**
     * Deletes every row but keeps the table and its schema; tableName is concatenated into the
     * SQL, and both callers pass only the table constants.
     */
    private void clearTable(final String tableName) {
        final SQLiteDatabase writableDatabase = databaseHelper.getDatabase();
        try {
            writableDatabase.execSQL("DELETE FROM " + tableName);
        } finally {
            writableDatabase.close();
        }
    }

    @Override
    public final void clearSentNotifications() {
        clearTable(NOTIFICATION_TABLE);
    }

    @Override
    public final void clearSentGeotriggers() {
        clearTable(GEOTRIGGER_TABLE);
    }

    /**
     * Sets date_opened on the row with the given match id; if no row matches, update changes
     * nothing and raises no error. The notification column constants used here have the same
     * strings as the geotrigger columns.
     */
    private void updateDateOpened(final String tableName, final String matchId, final long dateOpenedMs) {
        final SQLiteDatabase writableDatabase = databaseHelper.getDatabase();
        try {
            final ContentValues cv = new ContentValues();
            cv.put(NOTIFICATION_COLUMN_DATE_OPENED, dateOpenedMs);
            writableDatabase.update(
                    tableName, cv, NOTIFICATION_COLUMN_MATCH_ID + " = ?", new String[]{matchId});
        } finally {
            writableDatabase.close();
        }

    }

    /**
     * Stores the open time in milliseconds as given; a later call for the same match id overwrites
     * the earlier time.
     */
    @Override
    public final void markNotificationOpened(String matchId, long dateOpenedMs) {
        updateDateOpened(NOTIFICATION_TABLE, matchId, dateOpenedMs);
    }

    /**
     * Writes the handled time into the geotrigger table's date_opened column.
     */
    @Override
    public final void markGeotriggerHandled(String matchId, long dateOpenedMs) {
        updateDateOpened(GEOTRIGGER_TABLE, matchId, dateOpenedMs);
    }

    /**
     * match_id is the primary key, so the query yields zero or one row; a row is returned wrapped
     * in Some, and no row gives Absent.
     */
    @Override
    public final Optional<SentNotification> getSentNotification(String matchId) {
        final SQLiteDatabase readableDatabase = databaseHelper.getDatabase();
        try {
            final Cursor result = readableDatabase.query(NOTIFICATION_TABLE, NOTIFICATION_COLUMNS,
                    NOTIFICATION_COLUMN_MATCH_ID + " = ?", new String[]{ matchId }, null, null, null);
            try {
                final RowReader rowReader = new RowReader(NOTIFICATION_COLUMNS, result);
                final ArrayList<SentNotification> results = rowReader.readAll(new NotificationRowReader());

                return results.isEmpty()
                        ? Absent.<SentNotification>instance()
                        : new Some<>(results.get(0));
            } finally {
                // Nested finally blocks close the cursor before the database, even when reading a
                // row throws.
                result.close();
            }
        } finally {
            readableDatabase.close();
        }
    }

    /**
     * Returns every stored notification; there are at most 100, because each save trims the table.
     */
    @Override
    public final ArrayList<SentNotification> getSentNotifications() {
        final SQLiteDatabase readableDatabase = databaseHelper.getDatabase();
        try {
            // Passing date_sent as orderBy with no direction sorts ascending, so the oldest sent
            // notification comes first.
            final Cursor result = readableDatabase.query(NOTIFICATION_TABLE, NOTIFICATION_COLUMNS,
                    null, null, null, null, NOTIFICATION_COLUMN_DATE_SENT);

            try {
                final RowReader rowReader = new RowReader(NOTIFICATION_COLUMNS, result);
                return rowReader.readAll(new NotificationRowReader());
            } finally {
                result.close();
            }
        } finally {
            readableDatabase.close();
        }
    }

    @Override
    public final ArrayList<SentGeotrigger> getSentGeotriggers() {
        final SQLiteDatabase readableDatabase = databaseHelper.getDatabase();
        try {
            // Sorted the same way, oldest first, over every stored geotrigger with no filter.
            final Cursor result = readableDatabase.query(GEOTRIGGER_TABLE, GEOTRIGGER_COLUMNS,
                    null, null, null, null, GEOTRIGGER_COLUMN_DATE_SENT);

            try {
                final RowReader rowReader = new RowReader(GEOTRIGGER_COLUMNS, result);
                return rowReader.readAll(new GeotriggerRowReader());
            } finally {
                result.close();
            }
        } finally {
            readableDatabase.close();
        }
    }

    // Keeps only the 100 most recently sent rows of the table
    private static void trimOldest(final SQLiteDatabase database, final String tableName) {
        // Example: after the 101st row is inserted, the subquery returns the 100 newest match ids
        // by date_sent and the single oldest row is deleted; with 100 or fewer rows nothing is
        // removed. When rows share a send time at the cutoff, SQLite decides which of them are
        // kept.
        database.delete(tableName, NOTIFICATION_COLUMN_MATCH_ID + " NOT IN " +
                "(SELECT " + NOTIFICATION_COLUMN_MATCH_ID + " FROM " + tableName + " ORDER BY " + NOTIFICATION_COLUMN_DATE_SENT + " DESC LIMIT 100)", null);
    }

    /**
     * Inserts one row stamped with the caller's send time and an unset open time, then trims;
     * insert and trim share one connection, which is closed in finally.
     */
    @Override
    public final void saveSentNotification(final FilterableNotification notification, final long currentTimeMillis) {
        final SQLiteDatabase db = databaseHelper.getDatabase();
        try {
            final ContentValues cv = new ContentValues();
            cv.put(NOTIFICATION_COLUMN_ID, notification.getId());
            cv.put(NOTIFICATION_COLUMN_MATCH_ID, notification.getMatchId());
            cv.put(NOTIFICATION_COLUMN_MESSAGE, notification.getMessage());
            cv.put(NOTIFICATION_COLUMN_DATA, notification.getData());
            
            // A NaN latitude is stored as NULL; the coordinate columns are declared without NOT
            // NULL, so they accept it.
            if (!Double.isNaN(notification.getGeofenceLatitude())) {
                cv.put(NOTIFICATION_COLUMN_GEOFENCE_LATITUDE, notification.getGeofenceLatitude());
            } else {
                cv.putNull(NOTIFICATION_COLUMN_GEOFENCE_LATITUDE);
            }

            if (!Double.isNaN(notification.getGeofenceLongitude())) {
                cv.put(NOTIFICATION_COLUMN_GEOFENCE_LONGITUDE, notification.getGeofenceLongitude());
            } else {
                cv.putNull(NOTIFICATION_COLUMN_GEOFENCE_LONGITUDE);
            }

            cv.put(NOTIFICATION_COLUMN_MATCH_RANGE, notification.getMatchRange());
            cv.put(NOTIFICATION_COLUMN_HANDLER_TYPE, notification.getHandlerType());
            cv.put(NOTIFICATION_COLUMN_REGION_TYPE, notification.getRegionType());
            cv.put(NOTIFICATION_COLUMN_TRIGGER, notification.getTrigger());
            cv.put(NOTIFICATION_COLUMN_DWELLING_MINUTES, notification.getDwellingMinutes());
            // The send time comes from the caller, not from a clock here, and it is the value that
            // trimOldest and the read queries order by.
            cv.put(NOTIFICATION_COLUMN_DATE_SENT, currentTimeMillis);
            // A new row always starts unopened; markNotificationOpened fills this column later.
            cv.putNull(NOTIFICATION_COLUMN_DATE_OPENED);
            // A match id already in the table breaks the primary key, so insert returns -1 and
            // keeps the old row; trimOldest still runs afterwards.
            db.insert(NOTIFICATION_TABLE, null, cv);

            trimOldest(db, NOTIFICATION_TABLE);
        } finally {
            db.close();
        }
    }


    @Override
    public final void saveSentGeotrigger(final Geotrigger geotrigger, final long currentTimeMillis) {
        // Same steps as saveSentNotification, applied to the geotrigger table: insert, then trim to
        // the 100 newest rows.
        final SQLiteDatabase db = databaseHelper.getDatabase();
        try {
            final ContentValues cv = new ContentValues();
            cv.put(GEOTRIGGER_COLUMN_ID, geotrigger.getId());
            cv.put(GEOTRIGGER_COLUMN_MATCH_ID, geotrigger.getMatchId());
            cv.put(GEOTRIGGER_COLUMN_NAME, geotrigger.getName());
            cv.put(GEOTRIGGER_COLUMN_DATA, geotrigger.getData());

            // A NaN coordinate is written as NULL, the same as in saveSentNotification.
            if (!Double.isNaN(geotrigger.getGeofenceLatitude())) {
                cv.put(GEOTRIGGER_COLUMN_GEOFENCE_LATITUDE, geotrigger.getGeofenceLatitude());
            } else {
                cv.putNull(GEOTRIGGER_COLUMN_GEOFENCE_LATITUDE);
            }

            if (!Double.isNaN(geotrigger.getGeofenceLongitude())) {
                cv.put(GEOTRIGGER_COLUMN_GEOFENCE_LONGITUDE, geotrigger.getGeofenceLongitude());
            } else {
                cv.putNull(GEOTRIGGER_COLUMN_GEOFENCE_LONGITUDE);
            }

            cv.put(GEOTRIGGER_COLUMN_MATCH_RANGE, geotrigger.getMatchRange());
            cv.put(GEOTRIGGER_COLUMN_REGION_TYPE, geotrigger.getRegionType());
            cv.put(GEOTRIGGER_COLUMN_TRIGGER, geotrigger.getTrigger());
            cv.put(GEOTRIGGER_COLUMN_DWELLING_MINUTES, geotrigger.getDwellingMinutes());
            cv.put(GEOTRIGGER_COLUMN_DATE_SENT, currentTimeMillis);
            cv.putNull(GEOTRIGGER_COLUMN_DATE_OPENED);
            // As in saveSentNotification, a repeated match id leaves the existing row unchanged.
            db.insert(GEOTRIGGER_TABLE, null, cv);

            trimOldest(db, GEOTRIGGER_TABLE);
        } finally {
            db.close();
        }
    }


    /**
     * Used with RowReader.readAll to turn notification rows into SentNotification objects; map
     * returns Object, so the caller must pair this mapper with the notification query and list
     * type.
     */
    private static class NotificationRowReader implements RowReader.RowMapper {
        /**
         * Arguments follow the SentNotification constructor order, which differs from the column
         * list; date_opened is read as nullable because unopened rows store NULL there.
         */
        private static SentNotification readNotification(final RowReader rowReader) {
            return new SentNotification(
                    rowReader.getString(NOTIFICATION_COLUMN_ID),
                    rowReader.getString(NOTIFICATION_COLUMN_MATCH_ID),
                    rowReader.getString(NOTIFICATION_COLUMN_MESSAGE),
                    rowReader.getString(NOTIFICATION_COLUMN_DATA),
                    rowReader.getDouble(NOTIFICATION_COLUMN_GEOFENCE_LATITUDE),
                    rowReader.getDouble(NOTIFICATION_COLUMN_GEOFENCE_LONGITUDE),
                    rowReader.getInt(NOTIFICATION_COLUMN_MATCH_RANGE),
                    rowReader.getString(NOTIFICATION_COLUMN_HANDLER_TYPE),
                    rowReader.getString(NOTIFICATION_COLUMN_REGION_TYPE),
                    rowReader.getString(NOTIFICATION_COLUMN_TRIGGER),
                    rowReader.getInt(NOTIFICATION_COLUMN_DWELLING_MINUTES),
                    rowReader.getLong(NOTIFICATION_COLUMN_DATE_SENT),
                    rowReader.getNullableLong(NOTIFICATION_COLUMN_DATE_OPENED));
        }

        @Override
        public Object map(final RowReader rowReader) {
            return readNotification(rowReader);
        }
    }

    /**
     * Geotrigger counterpart of NotificationRowReader, used only with the query in
     * getSentGeotriggers.
     */
    private static class GeotriggerRowReader implements RowReader.RowMapper {
        private static SentGeotrigger readGeotrigger(final RowReader rowReader) {
            // Same reading pattern; the nullable long covers geotriggers not yet marked handled.
            return new SentGeotrigger(
                    rowReader.getString(GEOTRIGGER_COLUMN_ID),
                    rowReader.getString(GEOTRIGGER_COLUMN_MATCH_ID),
                    rowReader.getString(GEOTRIGGER_COLUMN_NAME),
                    rowReader.getString(GEOTRIGGER_COLUMN_DATA),
                    rowReader.getDouble(GEOTRIGGER_COLUMN_GEOFENCE_LATITUDE),
                    rowReader.getDouble(GEOTRIGGER_COLUMN_GEOFENCE_LONGITUDE),
                    rowReader.getInt(GEOTRIGGER_COLUMN_MATCH_RANGE),
                    rowReader.getString(GEOTRIGGER_COLUMN_REGION_TYPE),
                    rowReader.getString(GEOTRIGGER_COLUMN_TRIGGER),
                    rowReader.getInt(GEOTRIGGER_COLUMN_DWELLING_MINUTES),
                    rowReader.getLong(GEOTRIGGER_COLUMN_DATE_SENT),
                    rowReader.getNullableLong(GEOTRIGGER_COLUMN_DATE_OPENED));
        }

        @Override
        public Object map(final RowReader rowReader) {
            return readGeotrigger(rowReader);
        }
    }
}
