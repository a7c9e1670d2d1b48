/*
 * Keeps a history of sent notifications and sent geotriggers in two parallel SQLite tables, each
 * keyed by match id. The save methods insert a row with a NULL opened date, then trim the table to
 * its 100 newest rows by send time. The mark methods later fill in the opened or handled time for
 * a match id. The get methods read rows ordered by send time and turn them into SentNotification
 * or SentGeotrigger objects through CursorReader and the row readers at the end of the class.
 * Missing geofence coordinates are stored as NULL and read back with NaN as the fallback, and a
 * NULL opened date with -1. Every public method opens and closes its own handle from the shared
 * connection helper.
 */
package com.calravik.retail.android.internal.dao.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.SentGeotrigger;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.dao.SentTriggersDao;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.ArrayList;

public class SqLiteSentTriggersDao implements SentTriggersDao {
    private static final String NOTIFICATION_SENT_TABLE = "notification_sent";

    /**
     * match_id is the primary key, so a second save for the same match id does not create another
     * row; date_opened stays NULL until markNotificationOpened runs.
     */
    private static final String CREATE_NOTIFICATION_TABLE =
            "CREATE TABLE " + NOTIFICATION_SENT_TABLE + "(" +
                    "match_id TEXT PRIMARY KEY, " +
                    "id TEXT NOT NULL, " +
                    "message TEXT NOT NULL, " +
                    "data TEXT NOT NULL, " +
                    "geofence_latitude DOUBLE, " +
                    "geofence_longitude DOUBLE, " +
                    "match_range INTEGER NOT NULL, " +
                    "handler_type TEXT NOT NULL, " +
                    "region_type TEXT NOT NULL, " +
                    "trigger TEXT NOT NULL, " +
                    "dwelling_minutes INT NOT NULL, " +
                    "date_sent INTEGER NOT NULL, " +
                    "date_opened INTEGER)";
    private static final String DROP_NOTIFICATION_TABLE = "DROP TABLE IF EXISTS " + NOTIFICATION_SENT_TABLE + ";";

    private static final String GEOTRIGGER_SENT_TABLE = "geotrigger_sent";

    /**
     * Same layout as the notification table, but without handler_type and with name in place of
     * message.
     */
    private static final String CREATE_GEOTRIGGER_TABLE =
            "CREATE TABLE " + GEOTRIGGER_SENT_TABLE + "(" +
                    "match_id TEXT PRIMARY KEY, " +
                    "id TEXT NOT NULL, " + // id of the geotrigger
                    "name TEXT NOT NULL, " + // name of the geotrigger
                    "data TEXT NOT NULL, " + // metadata of the geotrigger
                    "geofence_latitude DOUBLE, " +
                    "geofence_longitude DOUBLE, " +
                    "match_range INTEGER NOT NULL, " +
                    "region_type TEXT NOT NULL, " +
                    "trigger TEXT NOT NULL, " +
                    "dwelling_minutes INT NOT NULL, " +
                    "date_sent INTEGER NOT NULL, " +
                    "date_opened INTEGER NULL)";
    private static final String DROP_GEOTRIGGER_TABLE = "DROP TABLE IF EXISTS " + GEOTRIGGER_SENT_TABLE + ";";

    private final SqLiteConnectionHelper connection;

    public SqLiteSentTriggersDao(SqLiteConnectionHelper connection) {
        this.connection = connection;

        // Drops and recreates both tables together, so any create or rebuild wipes both histories.
        connection.registerOpenListener(new SqLiteOpenListener() {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(DROP_NOTIFICATION_TABLE);
                db.execSQL(DROP_GEOTRIGGER_TABLE);
                db.execSQL(CREATE_NOTIFICATION_TABLE);
                db.execSQL(CREATE_GEOTRIGGER_TABLE);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Databases below schema version 14 are rebuilt; newer ones keep their rows.
                if (oldVersion < 14) {
                    onCreate(db);
                }
            }
        });
    }

    /**
     * Used both as the query projection and to build the CursorReader, so the reader works over
     * exactly the columns fetched; a column added to the table must also be added here to be
     * readable.
     */
    private static final String[] NOTIFICATION_COLUMNS = new String[] { "id", "match_id", "message", "data", "geofence_latitude", "geofence_longitude", "match_range", "handler_type", "region_type", "trigger", "dwelling_minutes", "date_sent", "date_opened" };
    /**
     * Geotrigger counterpart of NOTIFICATION_COLUMNS, listing name instead of message and omitting
     * handler_type.
     */
    private static final String[] GEOTRIGGER_COLUMNS = new String[] { "id", "match_id", "name", "data", "geofence_latitude", "geofence_longitude", "match_range", "region_type", "trigger", "dwelling_minutes", "date_sent", "date_opened" };

    /**
     * Deletes every row but keeps the table and its schema; the table name is concatenated into
     * the SQL, and the only callers pass the class constants.
     */
    private void emptyTable(String tablename) {
        SQLiteDatabase db = connection.open();
        try {
            db.execSQL("DELETE FROM " + tablename);
        } finally {
            db.close();
        }
    }

    @Override
    public void clearSentNotifications() {
        emptyTable(NOTIFICATION_SENT_TABLE);
    }

    @Override
    public void clearSentGeotriggers() {
        emptyTable(GEOTRIGGER_SENT_TABLE);
    }

    /**
     * Sets date_opened on the row with this match id and overwrites any earlier value; a match id
     * with no row updates nothing and raises no error. Both paths share it: for notifications the
     * column holds the opened time, for geotriggers the handled time.
     */
    private void logSentTrigger(String table, String matchID, long timeOpened) {
        SQLiteDatabase db = connection.open();
        try {
            ContentValues cv = new ContentValues();
            cv.put("date_opened", timeOpened);

            db.update(
                    table,
                    cv,
                    "match_id = ?",
                    new String[]{matchID});
        } finally {
            db.close();
        }
    }

    @Override
    public void markNotificationOpened(String matchID, long timeOpened) {
        logSentTrigger(NOTIFICATION_SENT_TABLE, matchID, timeOpened);
    }

    @Override
    public void markGeotriggerHandled(String matchID, long timeHandled) {
        logSentTrigger(GEOTRIGGER_SENT_TABLE, matchID, timeHandled);
    }

    @Override
    public ArrayList<SentNotification> getSentNotifications() {
        SQLiteDatabase db = connection.open();
        try {
            // Ordered ascending by date_sent, so the oldest of the kept rows comes first.
            Cursor cursor = db.query(
                    NOTIFICATION_SENT_TABLE,
                    NOTIFICATION_COLUMNS,
                    null,
                    null,
                    null,
                    null,
                    "date_sent");
            CursorReader r = new CursorReader(NOTIFICATION_COLUMNS, cursor);

            return r.readToList(new NotificationReader());
        } finally {
            db.close();
        }
    }

    @Override
    public Option<SentNotification> getSentNotification(String matchId) {
        SQLiteDatabase db = connection.open();
        try {
            // match_id is the primary key, so there is at most one row.
            Cursor cursor = db.query(
                    NOTIFICATION_SENT_TABLE,
                    NOTIFICATION_COLUMNS,
                    "match_id = ?",
                    new String[]{matchId},
                    null,
                    null,
                    null);
            CursorReader r = new CursorReader(NOTIFICATION_COLUMNS, cursor);
            ArrayList<SentNotification> results = r.readToList(new NotificationReader());

            // An empty list, meaning no stored row for this match id, becomes None.
            return results.isEmpty() ? None.<SentNotification>getInstance() : new Some<>(results.get(0));
        } finally {
            db.close();
        }
    }

    @Override
    public ArrayList<SentGeotrigger> getSentGeotriggers() {
        SQLiteDatabase db = connection.open();
        try {
            // Ordered ascending by date_sent, oldest first, like getSentNotifications.
            Cursor cursor = db.query(
                    GEOTRIGGER_SENT_TABLE,
                    GEOTRIGGER_COLUMNS,
                    null,
                    null,
                    null,
                    null,
                    "date_sent");
            CursorReader r = new CursorReader(GEOTRIGGER_COLUMNS, cursor);

            return r.readToList(new GeotriggerReader());
        } finally {
            db.close();
        }
    }

    /**
     * Keeps the 100 rows with the newest date_sent and deletes the rest. For example, when a save
     * brings the table to 101 rows, the single oldest row is removed. A row saved with a timeSent
     * older than all 100 kept rows is removed right after its own insert.
     */
    private void purgeTable(SQLiteDatabase db, String table) {
        db.delete(
                table,
                "match_id NOT IN (SELECT match_id FROM " + table + " ORDER BY date_sent DESC LIMIT 100)",
                null);
    }

    @Override
    public void saveSentNotification(FilterableNotification filterableNotification, long timeSent) {
        SQLiteDatabase db = connection.open();
        try {
            ContentValues notificationCv = new ContentValues();
            notificationCv.put("id", filterableNotification.getId());
            notificationCv.put("match_id", filterableNotification.getMatchId());
            notificationCv.put("message", filterableNotification.getMessage());
            notificationCv.put("data", filterableNotification.getData());
            // NaN marks a missing coordinate and is stored as NULL; NotificationReader reads these
            // columns with NaN as the fallback.
            if (!Double.isNaN(filterableNotification.getGeofenceLatitude()))
                notificationCv.put("geofence_latitude", filterableNotification.getGeofenceLatitude());
            else
                notificationCv.putNull("geofence_latitude");

            if (!Double.isNaN(filterableNotification.getGeofenceLongitude()))
                notificationCv.put("geofence_longitude", filterableNotification.getGeofenceLongitude());
            else
                notificationCv.putNull("geofence_longitude");

            notificationCv.put("match_range", filterableNotification.getMatchRange());
            notificationCv.put("handler_type", filterableNotification.getHandlerType());
            notificationCv.put("region_type", filterableNotification.getRegionType());
            notificationCv.put("trigger", filterableNotification.getTrigger());
            notificationCv.put("dwelling_minutes", filterableNotification.getDwellingMinutes());
            notificationCv.put("date_sent", timeSent);
            // An explicit NULL marks the notification as not yet opened; the reader uses -1 as the
            // fallback for this column.
            notificationCv.putNull("date_opened");

            // If a row with this match_id already exists, the primary key makes this insert fail,
            // and the existing row, including its opened date, is kept; the purge below still
            // runs.
            db.insert(NOTIFICATION_SENT_TABLE, null, notificationCv);

            // Purged on the same handle right after the insert, so the 100-row limit holds after
            // every save.
            purgeTable(db, NOTIFICATION_SENT_TABLE);
        } finally {
            db.close();
        }
    }

    @Override
    public void saveSentGeotrigger(Geotrigger geotrigger, long timeSent) {
        SQLiteDatabase db = connection.open();
        try {
            ContentValues geotriggerCv = new ContentValues();
            geotriggerCv.put("id", geotrigger.getId());
            geotriggerCv.put("match_id", geotrigger.getMatchId());
            geotriggerCv.put("name", geotrigger.getName());
            geotriggerCv.put("data", geotrigger.getData());
            // Same NaN-to-NULL rule as for notifications; GeotriggerReader reads these columns
            // with NaN as the fallback.
            if (!Double.isNaN(geotrigger.getGeofenceLatitude()))
                geotriggerCv.put("geofence_latitude", geotrigger.getGeofenceLatitude());
            else
                geotriggerCv.putNull("geofence_latitude");

            if (!Double.isNaN(geotrigger.getGeofenceLongitude()))
                geotriggerCv.put("geofence_longitude", geotrigger.getGeofenceLongitude());
            else
                geotriggerCv.putNull("geofence_longitude");

            geotriggerCv.put("match_range", geotrigger.getMatchRange());
            geotriggerCv.put("region_type", geotrigger.getRegionType());
            geotriggerCv.put("trigger", geotrigger.getTrigger());
            geotriggerCv.put("dwelling_minutes", geotrigger.getDwellingMinutes());
            geotriggerCv.put("date_sent", timeSent);
            // Stays NULL until markGeotriggerHandled records a handled time.
            geotriggerCv.putNull("date_opened");

            db.insert(GEOTRIGGER_SENT_TABLE, null, geotriggerCv);

            purgeTable(db, GEOTRIGGER_SENT_TABLE);
        } finally {
            db.close();
        }
    }


    /**
     * Builds one SentNotification from the current cursor row. Its argument order follows the
     * SentNotification constructor, and it passes NaN and -1 as the fallbacks for the nullable
     * coordinate and date_opened columns.
     */
    private static class NotificationReader implements CursorReader.RowReader<SentNotification> {

        @Override
        public SentNotification readRow(CursorReader r) {
            return new SentNotification(
                    r.getString("id"),
                    r.getString("match_id"),
                    r.getString("message"),
                    r.getString("data"),
                    r.getDouble("geofence_latitude", Double.NaN),
                    r.getDouble("geofence_longitude", Double.NaN),
                    r.getInt("match_range"),
                    r.getString("handler_type"),
                    r.getString("region_type"),
                    r.getString("trigger"),
                    r.getInt("dwelling_minutes"),
                    r.getLong("date_sent"),
                    r.getLong("date_opened", -1));
        }
    }

    /**
     * Geotrigger counterpart of NotificationReader, with the same fallbacks for nullable columns
     * and no handler type.
     */
    private static class GeotriggerReader implements CursorReader.RowReader<SentGeotrigger> {

        @Override
        public SentGeotrigger readRow(CursorReader r) {
            return new SentGeotrigger(
                    r.getString("id"),
                    r.getString("match_id"),
                    r.getString("name"),
                    r.getString("data"),
                    r.getDouble("geofence_latitude", Double.NaN),
                    r.getDouble("geofence_longitude", Double.NaN),
                    r.getInt("match_range"),
                    r.getString("region_type"),
                    r.getString("trigger"),
                    r.getInt("dwelling_minutes"),
                    r.getLong("date_sent"),
                    r.getLong("date_opened", -1));
        }
    }
}
