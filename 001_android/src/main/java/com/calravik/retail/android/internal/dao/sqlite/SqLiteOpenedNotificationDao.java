/*
 * Remembers which notification ids have been opened, with the time of each, in a SQLite table
 * keyed by id. add records an id and deleteAll empties the table. contains first deletes entries
 * older than the configured maximum age, measured from the time it is given, and then reports
 * whether the id is still recorded. Every method opens a handle from the shared connection helper
 * and closes it before returning.
 */
package com.calravik.retail.android.internal.dao.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.dao.OpenedNotificationDao;
import com.calravik.retail.android.internal.util.Logger;

import java.util.Date;

/**
 * SQLite-based table which tracks which notifications were opened.
 */
public final class SqLiteOpenedNotificationDao implements OpenedNotificationDao {
    private static final String LOG_TAG = "Plot/SqLiteOpenedNotificationDao";
    
    private static final String TABLE_NAME = "notifications_opened";
    private static final String TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    "id VARCHAR (255) NOT NULL PRIMARY KEY, " +
                    "time INTEGER NOT NULL)";

    private final SqLiteConnectionHelper connection;
    private final long maxAgeInMilliseconds;

    public SqLiteOpenedNotificationDao(SqLiteConnectionHelper connection, long maxAgeInSeconds) {
        this.connection = connection;
        // Converted once here so that contains can compare directly against stored millisecond
        // timestamps.
        this.maxAgeInMilliseconds = maxAgeInSeconds * 1000L;

        connection.registerOpenListener(new SqLiteOpenListener() {

            @Override
            public void onCreate(SQLiteDatabase db) {
                Logger.debug(LOG_TAG, "Creating table %s", TABLE_NAME);

                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                db.execSQL(TABLE_CREATE);
            }

            @Override
            public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
                // Databases below schema version 6 get the table dropped and recreated, which
                // discards earlier rows.
                if (oldVersion < 6) {
                    onCreate(sqLiteDatabase);
                }
            }
        });
    }

    @Override
    public void add(String notificationId, Date time) {
        SQLiteDatabase db = connection.open();

        try {
            ContentValues values = new ContentValues();
            values.put("id", notificationId);
            values.put("time", time.getTime());

            // id is the primary key, so adding an id that is already present makes the insert
            // fail, and the first recorded time is kept.
            db.insert(TABLE_NAME, null, values);
        } finally {
            db.close();
        }
    }

    @Override
    public boolean contains(String notificationId, Date time) {
        SQLiteDatabase db = connection.open();

        Cursor cursor = null;

        try {
            // Remove all entries which are too old.
            db.delete(TABLE_NAME, "time < ?", new String[]{(time.getTime() - maxAgeInMilliseconds) + ""});

            // The purge above means contains changes the table. With a max age of 3600 s and a
            // time of 10,000,000 ms, rows older than 6,400,000 ms are removed before this lookup,
            // so an expired id reads as absent.
            cursor = db.query(TABLE_NAME, new String[]{"id"}, "id = ?", new String[]{notificationId}, null, null, null);
            return cursor != null && cursor.getCount() > 0;
        } finally {
            // The nested finally closes the database even if closing the cursor throws.
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } finally {
                db.close();
            }
        }
    }

    @Override
    public void deleteAll() {
        SQLiteDatabase db = connection.open();
        try {
            db.delete(TABLE_NAME, null, null);
        } finally {
            db.close();
        }
    }
}
