/*
 * Stores a rolling window of recent device locations in a SQLite table and uses it to answer two
 * questions: how fast the device has been moving, and whether it has stayed in one place. Before
 * each insert, addLocation trims the oldest rows so the table never holds more than the larger of
 * the two window sizes. getSome then reads the newest rows back in chronological order for
 * getAverageSpeed and isStalled. Each public method opens its own handle from the shared
 * connection helper and closes it before returning, and the table is created or rebuilt through
 * the open listener registered in the constructor.
 */
package com.calravik.retail.android.internal.dao.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.calravik.retail.android.internal.dao.LocationHistoryDao;
import com.calravik.retail.android.internal.util.DistanceCalculation;
import com.calravik.retail.android.internal.util.Logger;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public final class SqLiteLocationHistoryDao implements LocationHistoryDao {

    private static final String LOCATIONS_TABLE_NAME = "locationhistory";
    /**
     * Rows carry no explicit key; the code relies on SQLite's implicit rowid and treats a lower
     * rowid as an older row, both when trimming and when reading.
     */
    private static final String LOCATIONS_TABLE_CREATE = "CREATE TABLE "+LOCATIONS_TABLE_NAME+" ( timestamp INTEGER, "+
            "latitude REAL, longitude REAL, accuracy INTEGER);";
    
    private final SqLiteConnectionHelper connection;
    /**
     * Number of most recent rows averaged by getAverageSpeed, and the minimum row count before
     * canCalculateSpeed returns true.
     */
    private final int locationUpdatesForAverageSpeed;
    /**
     * Number of most recent rows that isStalled compares; while fewer rows are stored, it reports
     * not stalled.
     */
    private final int locationUpdatesForStallDetection;
    
    private static final String LOG_TAG = "Plot/SqLiteLocationHistoryDao";

    public SqLiteLocationHistoryDao(SqLiteConnectionHelper connection, int locationUpdatesForAverageSpeed, int locationUpdatesForStallDetection) {
        this.connection = connection;
        this.locationUpdatesForAverageSpeed = locationUpdatesForAverageSpeed;
        this.locationUpdatesForStallDetection = locationUpdatesForStallDetection;

        // The helper calls this listener when the schema is created or upgraded; creating always
        // drops any existing table first, so stored history is lost.
        connection.registerOpenListener(new SqLiteOpenListener() {
            @Override
            public void onCreate(SQLiteDatabase db) {
                Logger.debug(LOG_TAG, "Creating table %s", LOCATIONS_TABLE_NAME);

                db.execSQL("DROP TABLE IF EXISTS " + LOCATIONS_TABLE_NAME + ";");
                db.execSQL(LOCATIONS_TABLE_CREATE);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Databases below schema version 2 get the table rebuilt from scratch; later
                // upgrades leave existing rows in place.
                if (oldVersion < 2) {
                    onCreate(db);
                }
            }
        });
    }

    private long getRowCount(SQLiteDatabase db) {
        return DatabaseUtils.queryNumEntries(db, LOCATIONS_TABLE_NAME);
    }
    
    /**
     * Package-visible variant that opens and closes its own handle; canCalculateSpeed and
     * isStalled use it.
     */
    long getRowCount() {
        SQLiteDatabase db = connection.open();
        
        try {
            return getRowCount(db);
        } finally {
            db.close();
        }
    }

    @Override
    public void addLocation(Location location) {
        SQLiteDatabase db = connection.open();

        try {
            long rows = getRowCount(db);
            // Capacity is the larger of the two windows so that both calculations can be served
            // from the same table.
            int maxSize = Math.max(locationUpdatesForAverageSpeed, locationUpdatesForStallDetection);

            // Deletes just enough of the lowest-rowid rows to leave room for one more. For
            // example, maxSize 5 with 7 rows deletes 3, leaving 4 before the insert makes 5. With
            // maxSize 0, every row is deleted and the table ends up holding only the new one.
            if(rows >= maxSize) {
                db.execSQL("DELETE FROM "+LOCATIONS_TABLE_NAME+" WHERE rowid IN " +
                        "(SELECT rowid FROM "+LOCATIONS_TABLE_NAME+" ORDER BY rowid ASC "
                        +"LIMIT "+(rows - maxSize + 1)+")");
            }

            ContentValues values = new ContentValues();
            values.put("timestamp", location.getTime());
            values.put("latitude", location.getLatitude());
            values.put("longitude", location.getLongitude());
            values.put("accuracy", location.getAccuracy());
            db.insert(LOCATIONS_TABLE_NAME, null, values);
        } finally {
            db.close();
        }
    }
    
    @Override
    public boolean canCalculateSpeed() {
        return getRowCount() >= locationUpdatesForAverageSpeed;
    }

    @Override
    public double getAverageSpeed() {
        // Sums the point-to-point distance and the elapsed time over consecutive pairs of the
        // newest rows, then divides. For example, three rows with legs of 10 and 20 distance units
        // taking 5000 ms each give 30 / 10 s = 3 units per second.
        Location previous = null;
        double totalDistance = 0;
        long totalTime = 0;

        List<Location> history = getSome(locationUpdatesForAverageSpeed);
        for (Location location : history) {
            if (previous != null) {
                double distance = DistanceCalculation.pointsToDistance(previous.getLatitude(), previous.getLongitude(),
                        location.getLatitude(), location.getLongitude());

                // Absolute difference, so a timestamp that goes backwards still adds positive
                // time.
                long time = Math.abs(location.getTime() - previous.getTime());
                totalDistance += distance;
                totalTime += time;
            }

            previous = location;
        }

        // Fewer than two rows, or identical timestamps, leave totalTime at zero; returning 0
        // avoids dividing by zero.
        if (totalTime > 0) {
            double totalTimeInSeconds = totalTime / 1000d;
            return totalDistance / totalTimeInSeconds;
        }

        return 0;
    }

    @Override
    public boolean isStalled() {
        // Check if the distance between each pair of points is within the sum of the accuracies
        // of both points.
        //
        // This is an O(n^2 / 2) operation, but since n is expected to be small typically this will
        // not pose any problem.
        //
        // ListIterators are used here to provide a convenient way of iterating
        // over a number of elements which are to be compared with every other.
        //
        // During the iteration, the subset of elements which has already been processed
        // is always exactly equal to the current iteration number, so this is used here
        // to keep track of the subset.

        if(getRowCount() < locationUpdatesForStallDetection)
            return false;

        List<Location> history = getSome(locationUpdatesForStallDetection);

        int iteratorCount = 0;

        // Create a list iterator which starts at the end.
        ListIterator<Location> iterator = history.listIterator(history.size());

        // history is oldest-first, so walking backwards visits the newest point first, and the
        // inner loop rescans from the end over only the points the outer loop has already passed.
        while(iteratorCount < locationUpdatesForStallDetection && iterator.hasPrevious()) {
            Location l1 = iterator.previous();

            int innerIteratorCount = 0;
            ListIterator<Location> innerIterator = history.listIterator(history.size());

            while(innerIteratorCount < iteratorCount && innerIterator.hasPrevious()) {
                Location l2 = innerIterator.previous();

                double distance = DistanceCalculation.pointsToDistance(l1.getLatitude(), l1.getLongitude(), l2.getLatitude(), l2.getLongitude());
                // Written as a negated <= so that a NaN distance also counts as out of range and
                // ends the check with false.
                if (!(distance <= l1.getAccuracy() + l2.getAccuracy())) {
                    return false;
                } else {
                    innerIteratorCount++;
                }
            }

            iteratorCount++;
        }

        // Reached only when every compared pair lay within its combined accuracy.
        return true;
    }

    private List<Location> getSome(int maximum, SQLiteDatabase db) {
        List<Location> result = new LinkedList<>();

        // rowid DESC returns the newest rows first, capped at maximum through the LIMIT string; a
        // maximum of 0 gives LIMIT 0 and no rows.
        Cursor cursor =
                db.query(LOCATIONS_TABLE_NAME,
                                new String[]{"timestamp", "latitude", "longitude", "accuracy"},
                                null, null, null, null, "rowid DESC", maximum + "");

        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    // Rebuilt Location objects carry a fixed provider name and only the four
                    // stored fields.
                    Location location = new Location("SQLite");
                    location.setTime(cursor.getLong(0));
                    location.setLatitude(cursor.getDouble(1));
                    location.setLongitude(cursor.getDouble(2));
                    location.setAccuracy(cursor.getFloat(3));

                    result.add(location);

                    cursor.moveToNext();
                }
            }

            // Reversing turns the newest-first cursor order into ascending rowid order, so callers
            // receive the rows chronologically.
            Collections.reverse(result);

            return result;
        } finally {
            cursor.close();
        }
    }
    
    private List<Location> getSome(int maximum) {
        SQLiteDatabase db = connection.open();

        try {
            return getSome(maximum, db);
        } finally {
            db.close();
        }
    }
}
