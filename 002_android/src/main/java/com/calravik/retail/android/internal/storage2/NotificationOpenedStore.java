/*
 * Keeps a SQLite table of ids with the time each was stored, and answers whether an id was stored
 * within the last ten minutes. The constructor registers a migration that creates the table, and
 * every method gets the database from the helper and closes it in a finally block. isExpired also
 * prunes rows older than the window, so after each check the table holds only recent entries.
 */
package com.calravik.retail.android.internal.storage2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.storage.ThrottleStore;

import java.util.Date;
import java.util.Locale;

public final class NotificationOpenedStore implements ThrottleStore {

    private final DatabaseHelper databaseHelper;
    private final long expiryMillis;

    public NotificationOpenedStore(final DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
        // 10 * 60 * 1000 = 600,000 ms, a ten-minute window.
        expiryMillis = 10 * 60 * 1000;
        databaseHelper.addMigration(new DatabaseMigration() {
            @Override
            public void upgrade(final SQLiteDatabase db, final int newVersion) {
                // An upgrade whose target version is below 6 drops and recreates the table, which
                // discards its rows.
                if (newVersion < 6) {
                    create(db);
                }
            }

            @Override
            public void create(final SQLiteDatabase db) {
                db.execSQL(String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME));
                db.execSQL("CREATE TABLE " + TABLE_NAME + " (" +
                        COLUMN_ROW_ID + " VARCHAR (255) NOT NULL PRIMARY KEY, " +
                        COLUMN_DATE_MILLISECONDS + " INTEGER NOT NULL)");
            }
        });
    }

    private static final String TABLE_NAME = "notifications_opened";
    private static final String COLUMN_ROW_ID = "id";
    private static final String COLUMN_DATE_MILLISECONDS = "time";

    @Override
    public void storeDate(final String geofenceId, final Date date) {
        SQLiteDatabase db = databaseHelper.getDatabase();
        try {
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_ROW_ID, geofenceId);
            cv.put(COLUMN_DATE_MILLISECONDS, date.getTime());
            // The id is the primary key, so inserting an id already present fails and insert
            // returns -1, leaving the earlier time in place.
            db.insert(TABLE_NAME, null, cv);
        } finally {
            db.close();
        }
    }

    @Override
    public boolean isExpired(final String geofenceId, final Date date) {
        final SQLiteDatabase db = databaseHelper.getDatabase();
        Cursor resultSet = null;
        try {
            // Delete all expired entries first
            final long timeMaxDateMsc = date.getTime() - expiryMillis;

            // Example: querying at 1,700,000 ms gives a cutoff of 1,100,000, so a row stored at
            // 1,000,000 is deleted and the call returns false; queried at 1,500,000 the same row
            // survives and the call returns true.
            db.delete(TABLE_NAME,
                    String.format(Locale.US, "%s < ?", COLUMN_DATE_MILLISECONDS),
                    new String[]{"" + timeMaxDateMsc});

            resultSet = db.query(TABLE_NAME, new String[]{COLUMN_ROW_ID},
                    String.format(Locale.US, "%s = ?", COLUMN_ROW_ID), new String[]{geofenceId},
                    null, null, null);

            // If still has entries, return true
            return resultSet != null && resultSet.getCount() > 0;
        } finally {
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
            } finally {
                db.close();
            }
        }
    }

    @Override
    public void clearDates() {
        SQLiteDatabase db = databaseHelper.getDatabase();
        try {
            db.delete(TABLE_NAME, null, null);
        } finally {
            db.close();
        }
    }
}
