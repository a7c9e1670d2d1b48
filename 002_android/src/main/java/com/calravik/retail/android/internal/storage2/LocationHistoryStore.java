/*
 * Keeps a short rolling history of device locations in an SQLite table and derives movement
 * figures from it. The constructor registers a migration that creates the table. addLocation trims
 * the oldest rows so that at most maxSamples remain after its insert, and the read path fetches
 * the newest rows back in chronological order. hasMinSamples, averageSpeed and isPathConsistent
 * build on that history: averageSpeed uses the newest minSamples points and isPathConsistent the
 * newest maxSamples points. Each public method obtains the database from dbHelper and closes it in
 * a finally block, so no connection is held between calls.
 */
package com.calravik.retail.android.internal.storage2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.calravik.retail.android.internal.storage.LocationHistory;
import com.calravik.retail.android.internal.util.GeoUtils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

public final class LocationHistoryStore implements LocationHistory {
    private final DatabaseHelper dbHelper;

    /**
     * Cap on stored rows and the size of the window isPathConsistent examines; set to 10 in the
     * constructor.
     */
    private final int maxSamples;
    /**
     * Row count hasMinSamples requires and the window averageSpeed averages over; set to 5 in the
     * constructor.
     */
    private final int minSamples;

    public LocationHistoryStore(DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
        this.minSamples = 5;
        this.maxSamples = 10;
        // onCreate drops and recreates the table, so any stored history is lost whenever it runs,
        // including on an upgrade from a version below 2.
        dbHelper.addMigration(new DatabaseMigration() {
            @Override
            public void onCreate(SQLiteDatabase sqLiteDatabase) {
                sqLiteDatabase.execSQL(String.format(
                            Locale.ENGLISH, "DROP TABLE IF EXISTS %s;",
                            "locationhistory"));
                sqLiteDatabase.execSQL(String.format(Locale.ENGLISH,
                            "CREATE TABLE %s ( timestamp INTEGER, latitude REAL, longitude REAL, accuracy INTEGER);",
                            "locationhistory"));
            }

            @Override
            public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion) {
                if (oldVersion < 2) {
                    onCreate(sqLiteDatabase);
                }
            }
        });
    }

    @Override
    public final void addLocation(Location location) {
        SQLiteDatabase db = dbHelper.getDatabase();
        try {
            long current = countRows(db);
            // With the constructor's values this is max(5, 10) = 10, the row cap.
            int minimum = Math.max(minSamples, maxSamples);
            if (current >= minimum) {
                // Removes just enough of the lowest rowids to leave room for one insert: with 10
                // rows, 10 - 10 + 1 = 1 is removed; with 12 rows, 3 are removed, leaving 9 before
                // the insert brings the count to 10.
                long numberToDelete = current - minimum + 1;

                db.execSQL(new StringBuilder()
                        .append("DELETE FROM locationhistory WHERE rowid IN (")
                        .append("SELECT rowid FROM locationhistory ORDER BY rowid ASC LIMIT ")
                        .append(numberToDelete).append(")").toString());
            }
            ContentValues values = new ContentValues();
            values.put("timestamp", location.getTime());
            values.put("latitude", location.getLatitude());
            values.put("longitude", location.getLongitude());
            values.put("accuracy", location.getAccuracy());
            db.insert("locationhistory", null, values);
        } finally {
            db.close();
        }
    }

    @Override
    public final boolean hasMinSamples() {
        // True once at least 5 rows are stored, the number of points averageSpeed reads.
        return countStoredLocations() >= minSamples;
    }

    private long countStoredLocations() {
        SQLiteDatabase database = dbHelper.getDatabase();
        try {
            return countRows(database);
        } finally {
            database.close();
        }
    }

    @Override
    public final double averageSpeed() {
        // Records arrive oldest first, so each iteration pairs a point with its successor; with
        // fewer than two records timeTotal stays 0.
        List<Location> records = loadRecentLocations(minSamples);
        double distanceTotal = 0;
        long timeTotal = 0;
        Location last = null;
        for (Location loc : records) {
            if (last != null) {
                double thisDist = GeoUtils.haversineDistance(
                    last.getLatitude(), last.getLongitude(),
                    loc.getLatitude(), loc.getLongitude());
                // abs keeps each time gap positive even if stored timestamps are out of order.
                long thisTime = Math.abs(loc.getTime() - last.getTime());
                distanceTotal += thisDist;
                timeTotal += thisTime;
            }
            last = loc;
        }
        // Time is summed in milliseconds and converted to seconds here: four gaps of 100 distance
        // units and 10 s each give 400 / 40 = 10 per second. Zero elapsed time returns 0 instead
        // of dividing by zero.
        return timeTotal > 0 ? distanceTotal / (timeTotal / 1000d) : 0;
    }

    @Override
    public final boolean isPathConsistent() {
        long currentSize = countStoredLocations();
        // With fewer than 10 stored rows the path is never judged consistent.
        if (currentSize < maxSamples) {
            return false;
        }
        boolean valid = true;
        List<Location> records = loadRecentLocations(maxSamples);
        int i, j;
        ListIterator<Location> row, column;
        Location dot1, dot2;

        // Not elegant... but basically compares every location to every other location and checks if
        // accuracy spheres are crossed
        for (i = 0, row = records.listIterator(records.size()); i < maxSamples
                && row.hasPrevious() && valid; i++) {
            // Both iterators walk backwards from the newest record, and the inner loop stops at j
            // < i, so each point is compared once with every point nearer the end; 10 records give
            // 45 pairs. The first failing pair sets valid to false, which ends both loops.
            for (j = 0, dot1 = row.previous(),
                         column = records.listIterator(records.size()); j < i
                        && column.hasPrevious() && valid; j++) {
                dot2 = column.previous();
                // Two points agree when the distance between them is at most the sum of their two
                // accuracy values.
                valid = GeoUtils.haversineDistance(
                    dot1.getLatitude(), dot1.getLongitude(),
                    dot2.getLatitude(), dot2.getLongitude()) <= (dot1
                            .getAccuracy() + dot2.getAccuracy());
            }
        }
        return valid;
    }

    /**
     * Counts rows with DatabaseUtils.queryNumEntries on an already open database, so the caller
     * decides when to close it.
     */
    private static long countRows(SQLiteDatabase db) {
        return DatabaseUtils.queryNumEntries(db, "locationhistory");
    }

    private static List<Location> queryRecentLocations(int samples,
            SQLiteDatabase db) {
        List<Location> result = new LinkedList<Location>();
        // Newest rows first by rowid, limited to samples; an empty table yields an empty list.
        Cursor cursor = db.query("locationhistory", new String[] {"timestamp", "latitude", "longitude", "accuracy"}, null,
            null, null, null, "rowid DESC", String.valueOf(samples));
        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Location location = new Location("SQLite");
                    location.setTime(cursor.getLong(0));
                    location.setLatitude(cursor.getDouble(1));
                    location.setLongitude(cursor.getDouble(2));
                    location.setAccuracy(cursor.getFloat(3));
                    result.add(location);
                    cursor.moveToNext();
                }
            }
            // Reversal turns the descending query order into chronological order, which
            // averageSpeed relies on to pair consecutive points.
            Collections.reverse(result);
            return result;
        } finally {
            cursor.close();
        }
    }

    private List<Location> loadRecentLocations(int samples) {
        SQLiteDatabase db = dbHelper.getDatabase();
        try {
            return queryRecentLocations(samples, db);
        } finally {
            db.close();
        }
    }
}
