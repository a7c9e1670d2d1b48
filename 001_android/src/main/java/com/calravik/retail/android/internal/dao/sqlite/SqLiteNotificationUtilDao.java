/*
 * Persists per-notification side data in SQLite and answers the time and history checks built on
 * it. Timespans, cooldown groups, segmentation ids and segmentation properties are rewritten for
 * each notification by the save methods and read back one notification at a time. The entered,
 * dwelling and user-has-to-leave sets and the segmentation trigger history hold device state
 * across calls. Methods that receive an SQLiteDatabase work on the caller's handle and leave
 * closing it to the caller; the rest open their own handle from the connection helper and close it
 * in a finally block. The schema is created or upgraded through the open listener registered in
 * the constructor, and the clock DAO supplies every current time used.
 */
package com.calravik.retail.android.internal.dao.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.dao.ClockDao;
import com.calravik.retail.android.internal.dao.NotificationUtilDao;
import com.calravik.retail.android.internal.model.BeaconNotification;
import com.calravik.retail.android.internal.model.ClientSegmentationProperty;
import com.calravik.retail.android.internal.model.Cooldown;
import com.calravik.retail.android.internal.model.GeofenceNotification;
import com.calravik.retail.android.internal.model.Notification;
import com.calravik.retail.android.internal.model.SegmentationOperator;
import com.calravik.retail.android.internal.model.Timespan;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Some;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stores utility data of notifications, such as timespans, cooldown groups,
 * dwelling state and segmentation data.
 */
public final class SqLiteNotificationUtilDao implements NotificationUtilDao {
    private static final String LOG_TAG = "Plot/SqLiteTimespanDao";

    /**
     * Clock behind every "now" in this class: trigger timestamps, dwelling expiry, the
     * completed-dwelling cut-off, timespan checks and segmentation intervals.
     */
    private final ClockDao clockDao;
    /**
     * Hands out database handles; every public method without a db parameter opens one here and
     * closes it before returning.
     */
    private final SqLiteConnectionHelper connection;
    private static final String TIMESPAN_TABLE_NAME = "notifications_timespans";
    private static final String USER_HAS_TO_LEAVE_TABLE_NAME = "user_has_to_leave";
    private static final String ENTERED_TABLE_NAME = "notification_entered";
    private static final String DWELLING_TABLE_NAME = "notification_dwelling";
    private static final String COOLDOWNGROUPS_TABLE_NAME = "notification_cooldown_groups";
    private static final String SEGMENTATION_IDS_TABLE_NAME = "notification_segmentation_ids";
    private static final String SEGMENTATION_PROPERTIES_TABLE_NAME = "notification_segmentation_properties";
    private static final String SEGMENTATION_HISTORY_TABLE_NAME = "notification_segmentation_history";
    /**
     * Timespans get a surrogate AUTOINCREMENT key, so one notification may have any number of
     * rows, identical ones included; start and end are nullable date strings, with null meaning
     * that side is open.
     */
    private static final String TIMESPAN_TABLE_CREATE =
            "CREATE TABLE " + TIMESPAN_TABLE_NAME + " ( " +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            " notification_id TEXT NOT NULL, " +
            " start TEXT, " +
            " end TEXT);";
    /**
     * Single-column set of ids; the primary key allows each id at most once.
     */
    private static final String ENTERED_TABLE_CREATE =
            "CREATE TABLE " + ENTERED_TABLE_NAME + " ( " +
            "notification_id TEXT PRIMARY KEY NOT NULL);";
    /**
     * expires holds the date string at which dwelling counts as complete for that id.
     */
    private static final String DWELLING_TABLE_CREATE =
            "CREATE TABLE " + DWELLING_TABLE_NAME + " ( " +
            "notification_id TEXT PRIMARY KEY NOT NULL, " +
            "expires TEXT);";
    /**
     * The composite key allows a group name only once per notification; a second insert of the
     * same pair fails, and db.insert returns -1 instead of throwing.
     */
    private static final String COOLDOWNGROUPS_TABLE_CREATE =
            "CREATE TABLE "+ COOLDOWNGROUPS_TABLE_NAME + " ( " +
            "notification_id TEXT NOT NULL, " +
            "cooldown_group TEXT NOT NULL, " +
            "cooldown_seconds INTEGER, " +
            "PRIMARY KEY(notification_id, cooldown_group));";
    /**
     * As with cooldown groups, the composite key stores a given segmentation id at most once per
     * notification.
     */
    private static final String SEGMENTATION_IDS_TABLE_CREATE =
            "CREATE TABLE "+ SEGMENTATION_IDS_TABLE_NAME + " ( " +
            "notification_id TEXT NOT NULL, " +
            "segmentation_id TEXT NOT NULL, " +
            "PRIMARY KEY(notification_id, segmentation_id));";
    /**
     * Unlike the other per-notification tables, this one has no primary key, so repeated
     * properties are all stored; operator holds the enum ordinal.
     */
    private static final String SEGMENTATION_PROPERTIES_TABLE_CREATE =
            "CREATE TABLE "+ SEGMENTATION_PROPERTIES_TABLE_NAME + " ( " +
            "notification_id TEXT NOT NULL, " +
            "segmentation_id TEXT NOT NULL, " +
            "occurrences INTEGER, " +
            "operator INTEGER, " +
            "interval_seconds INTEGER);";
    private static final String SEGMENTATION_PROPERTIES_TABLE_INDEX_CREATE =
                    // Index on notification_id for lookups and deletions per notification
                    "CREATE INDEX IF NOT EXISTS " +
                    SEGMENTATION_PROPERTIES_TABLE_NAME + "_index " +
                    " ON " + SEGMENTATION_PROPERTIES_TABLE_NAME +
                    " (notification_id);";
    /**
     * Timestamps are epoch milliseconds; the key lets a segmentation id be recorded only once per
     * millisecond.
     */
    private static final String SEGMENTATION_HISTORY_TABLE_CREATE =
            "CREATE TABLE "+ SEGMENTATION_HISTORY_TABLE_NAME + " ( " +
            "segmentation_id TEXT NOT NULL, " +
            "timestamp INTEGER NOT NULL, " +
            "PRIMARY KEY(segmentation_id, timestamp));";
    /**
     * Set of notification ids read and pruned by getAndUpdateNotificationUserHasToLeaveFirst and
     * extended by addNotificationUserHasToLeaveFirst.
     */
    private static final String USER_HAS_TO_LEAVE_TABLE_CREATE =
            "CREATE TABLE " + USER_HAS_TO_LEAVE_TABLE_NAME + " ( " +
            "notification_id TEXT PRIMARY KEY NOT NULL);";

    public SqLiteNotificationUtilDao(ClockDao clockDao,
                              final SqLiteConnectionHelper connection) {
        this.clockDao = clockDao;
        this.connection = connection;

        // Schema work is hooked in at construction; the helper calls this listener on create and
        // on version change, and the listener manages the eight tables named above.
        this.connection.registerOpenListener(new SqLiteOpenListener() {
            @Override
            public void onCreate(SQLiteDatabase db) {
                Logger.debug(LOG_TAG, "Creating tables %s, %s, %s, %s, %s, %s, %s and %s",
                        TIMESPAN_TABLE_NAME, ENTERED_TABLE_NAME,
                        USER_HAS_TO_LEAVE_TABLE_NAME, DWELLING_TABLE_NAME,
                        COOLDOWNGROUPS_TABLE_NAME, SEGMENTATION_IDS_TABLE_NAME,
                        SEGMENTATION_PROPERTIES_TABLE_NAME, SEGMENTATION_HISTORY_TABLE_NAME);
                // Dropping first lets onCreate also serve as a full reset when onUpgrade calls it
                // and the tables already exist; the index is dropped before its table.
                db.execSQL("DROP INDEX IF EXISTS " + SEGMENTATION_PROPERTIES_TABLE_NAME + "_index");
                db.execSQL("DROP TABLE IF EXISTS " + TIMESPAN_TABLE_NAME + ";");
                db.execSQL("DROP TABLE IF EXISTS " + ENTERED_TABLE_NAME + ";");
                db.execSQL("DROP TABLE IF EXISTS " + USER_HAS_TO_LEAVE_TABLE_NAME + ";");
                db.execSQL("DROP TABLE IF EXISTS " + DWELLING_TABLE_NAME + ";");
                db.execSQL("DROP TABLE IF EXISTS " + COOLDOWNGROUPS_TABLE_NAME + ";");
                db.execSQL("DROP TABLE IF EXISTS " + SEGMENTATION_IDS_TABLE_NAME + ";");
                db.execSQL("DROP TABLE IF EXISTS " + SEGMENTATION_PROPERTIES_TABLE_NAME + ";");
                db.execSQL("DROP TABLE IF EXISTS " + SEGMENTATION_HISTORY_TABLE_NAME + ";");

                // Recreate
                db.execSQL(TIMESPAN_TABLE_CREATE);
                db.execSQL(ENTERED_TABLE_CREATE);
                db.execSQL(USER_HAS_TO_LEAVE_TABLE_CREATE);
                db.execSQL(DWELLING_TABLE_CREATE);
                db.execSQL(COOLDOWNGROUPS_TABLE_CREATE);
                db.execSQL(SEGMENTATION_IDS_TABLE_CREATE);
                db.execSQL(SEGMENTATION_PROPERTIES_TABLE_CREATE);
                db.execSQL(SEGMENTATION_HISTORY_TABLE_CREATE);
                // The index comes last because it needs the segmentation properties table to
                // exist.
                db.execSQL(SEGMENTATION_PROPERTIES_TABLE_INDEX_CREATE);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Worked cases: from 6, everything is dropped and recreated, discarding stored
                // rows; from 7, the three segmentation tables, the user-has-to-leave table and the
                // cooldown table are added; from 8 to 10, the same without cooldown groups; from
                // 11 or 12, only the segmentation tables; from 13 on, nothing changes.
                if (oldVersion < 7) {
                    // Versions before 7 are not upgraded, just recreate all tables
                    onCreate(db);
                } else {
                    if (oldVersion < 13) {
                        Logger.debug(LOG_TAG, "Creating table %s", SEGMENTATION_IDS_TABLE_NAME);
                        db.execSQL(SEGMENTATION_IDS_TABLE_CREATE);
                        Logger.debug(LOG_TAG, "Creating table %s", SEGMENTATION_PROPERTIES_TABLE_NAME);
                        db.execSQL(SEGMENTATION_PROPERTIES_TABLE_CREATE);
                        Logger.debug(LOG_TAG, "Creating table %s", SEGMENTATION_HISTORY_TABLE_NAME);
                        db.execSQL(SEGMENTATION_HISTORY_TABLE_CREATE);
                        db.execSQL(SEGMENTATION_PROPERTIES_TABLE_INDEX_CREATE);

                        // Nested inside the below-13 branch, so it runs only for starting versions
                        // 7 to 10.
                        if (oldVersion < 11) {
                            Logger.debug(LOG_TAG, "Creating table %s", USER_HAS_TO_LEAVE_TABLE_NAME);
                            db.execSQL(USER_HAS_TO_LEAVE_TABLE_CREATE);
                        }
                        // Only a starting version of exactly 7 gets the cooldown table here.
                        if (oldVersion == 7) {
                            Logger.debug(LOG_TAG, "Creating table %s", COOLDOWNGROUPS_TABLE_NAME);
                            db.execSQL(COOLDOWNGROUPS_TABLE_CREATE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Replaces rather than merges: the four per-notification tables are cleared for this id first
     * and then refilled from the notification's lists, so an empty list leaves no rows in that
     * table. The entered, dwelling, user-has-to-leave and history tables are not touched. It runs
     * on the caller's handle, so any transaction belongs to the caller.
     */
    @Override
    public void saveGeofenceNotificationUtil(GeofenceNotification notification, SQLiteDatabase db) {
        db.delete(TIMESPAN_TABLE_NAME, "notification_id = ?", new String[] {notification.getId()});
        db.delete(COOLDOWNGROUPS_TABLE_NAME, "notification_id = ?", new String[] {notification.getId()});
        db.delete(SEGMENTATION_IDS_TABLE_NAME, "notification_id = ?", new String[] {notification.getId()});
        db.delete(SEGMENTATION_PROPERTIES_TABLE_NAME, "notification_id = ?", new String[] {notification.getId()});

        // Inserts run only after all four deletes above, so old and new rows for this id never
        // mix.
        for (Timespan timespan : notification.getTimespans()) {
            saveTimeSpan(db, notification.getId(), timespan);
        }

        for (Cooldown cooldownGroup : notification.getCooldownGroups()) {
            saveCooldownGroup(db, notification.getId(), cooldownGroup);
        }

        // Duplicate ids in this list end up as one row because of the table's composite key.
        for (String segmentationId : notification.getSegmentationIds()) {
            saveSegmentationId(db, notification.getId(), segmentationId);
        }

        for (ClientSegmentationProperty segmentationProperty : notification.getSegmentationProperties()) {
            saveSegmentationProperty(db, notification.getId(), segmentationProperty);
        }
    }

    /**
     * Same delete-then-insert sequence as for geofence notifications, applied to the beacon's id
     * and lists.
     */
    @Override
    public void saveBeaconNotificationUtil(BeaconNotification beacon, SQLiteDatabase db) {
        db.delete(TIMESPAN_TABLE_NAME, "notification_id = ?", new String[] {beacon.getId()});
        db.delete(COOLDOWNGROUPS_TABLE_NAME, "notification_id = ?", new String[] {beacon.getId()});
        db.delete(SEGMENTATION_IDS_TABLE_NAME, "notification_id = ?", new String[] {beacon.getId()});
        db.delete(SEGMENTATION_PROPERTIES_TABLE_NAME, "notification_id = ?", new String[] {beacon.getId()});

        for (Timespan timespan : beacon.getTimespans()) {
            saveTimeSpan(db, beacon.getId(), timespan);
        }

        for (Cooldown cooldownGroup : beacon.getCooldownGroups()) {
            saveCooldownGroup(db, beacon.getId(), cooldownGroup);
        }

        for (String segmentationId : beacon.getSegmentationIds()) {
            saveSegmentationId(db, beacon.getId(), segmentationId);
        }

        for (ClientSegmentationProperty segmentationProperty : beacon.getSegmentationProperties()) {
            saveSegmentationProperty(db, beacon.getId(), segmentationProperty);
        }
    }

    /**
     * An absent start or end becomes SQL NULL, which getTimespans maps back to None. A present
     * date is written with toGMTString, whose text carries whole seconds, and is parsed back with
     * new Date(String).
     */
    private void saveTimeSpan(SQLiteDatabase db, String id, Timespan timespan) {
        ContentValues values = new ContentValues();

        if (timespan.getStartDate().isEmpty()) {
            values.putNull("start");
        } else {
            values.put("start", timespan.getStartDate().get().toGMTString());
        }

        if (timespan.getEndDate().isEmpty()) {
            values.putNull("end");
        } else {
            values.put("end", timespan.getEndDate().get().toGMTString());
        }

        values.put("notification_id", id);
        db.insert(TIMESPAN_TABLE_NAME, null, values);
    }

    /**
     * One row per group name; cooldown_seconds stores the Cooldown's value as given.
     */
    private void saveCooldownGroup(SQLiteDatabase db, String id, Cooldown cooldownGroup) {
        ContentValues values = new ContentValues();
        values.put("notification_id", id);
        values.put("cooldown_group", cooldownGroup.getGroupName());
        values.put("cooldown_seconds", cooldownGroup.getCooldownSeconds());
        db.insert(COOLDOWNGROUPS_TABLE_NAME, null, values);
    }

    private void saveSegmentationId(SQLiteDatabase db, String id, String segmentationId) {
        ContentValues values = new ContentValues();
        values.put("notification_id", id);
        values.put("segmentation_id", segmentationId);
        db.insert(SEGMENTATION_IDS_TABLE_NAME, null, values);
    }

    private void saveSegmentationProperty(SQLiteDatabase db, String id, ClientSegmentationProperty segmentationProperty) {
        ContentValues values = new ContentValues();
        values.put("notification_id", id);
        values.put("segmentation_id", segmentationProperty.getSegmentationId());
        values.put("occurrences", segmentationProperty.getOccurrences());
        // The operator is stored as its ordinal, so getSegmentationProperties restores it
        // correctly only while SegmentationOperator.values keeps that same order.
        values.put("operator", segmentationProperty.getOperator().ordinal());
        values.put("interval_seconds", segmentationProperty.getIntervalSeconds());
        db.insert(SEGMENTATION_PROPERTIES_TABLE_NAME, null, values);
    }

    /**
     * Records one history row per id, all sharing one timestamp read before the loop. Example: ids
     * [a, a] at time 5000 insert (a, 5000) once; the second insert hits the (segmentation_id,
     * timestamp) key and is dropped. These rows are what segmentationPropertiesFulfilled counts
     * later. An empty list opens and closes the database without writing.
     */
    @Override
    public void saveSegmentationIdTrigger(List<String> segmentationIds) {
        SQLiteDatabase db = this.connection.open();

        try {
            long now = clockDao.now().getTime();
            for (String segmentationId : segmentationIds) {
                ContentValues values = new ContentValues();
                values.put("segmentation_id", segmentationId);
                values.put("timestamp", now);
                Logger.debug(LOG_TAG, "Saving segmentationId trigger for id %s at %d", segmentationId, now);
                db.insert(SEGMENTATION_HISTORY_TABLE_NAME, null, values);
            }
        } finally { db.close(); }
    }


    /**
     * Removes a notification's rows only from the timespan, cooldown, segmentation id and
     * segmentation property tables; the entered, dwelling, user-has-to-leave and history tables
     * keep any rows for it.
     */
    @Override
    public void delete(String id, SQLiteDatabase db) {
        String[] whereArg = new String[] {id};
        db.delete(TIMESPAN_TABLE_NAME, "notification_id = ?", whereArg);
        db.delete(COOLDOWNGROUPS_TABLE_NAME, "notification_id = ?", whereArg);
        db.delete(SEGMENTATION_IDS_TABLE_NAME, "notification_id = ?", whereArg);
        db.delete(SEGMENTATION_PROPERTIES_TABLE_NAME, "notification_id = ?", whereArg);
    }

    /**
     * Repeats delete for each id on the shared handle; an empty list does nothing.
     */
    @Override
    public void deleteAll(List<String> notificationIds, SQLiteDatabase db) {
        for (String id : notificationIds) {
            delete(id, db);
        }
    }

    /**
     * Opens its own handle and closes it once the private overload has read the set; the result is
     * a mutable HashSet, empty when the table is empty.
     */
    @Override
    public Set<String> getEnteredNotifications() {
        SQLiteDatabase db = this.connection.open();
        try {
            return getEnteredNotifications(db);
        } finally { db.close(); }
    }

    private Set<String> getEnteredNotifications(SQLiteDatabase db) {

        Cursor c = db.query(ENTERED_TABLE_NAME,
                new String[] {"notification_id"},
                null,
                null,
                null,
                null,
                null);

        HashSet<String> result = new HashSet<String>();
        try {
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    result.add(c.getString(0));
                    c.moveToNext();
                }
            }
        } finally { c.close(); }

        return result;
    }

    /**
     * Overwrites the whole entered set: all rows are deleted first, then each passed id is
     * inserted, so an empty set clears the table.
     */
    @Override
    public void saveEnteredNotifications(Set<String> notificationIds) {
        SQLiteDatabase db = this.connection.open();
        try {
            db.delete(ENTERED_TABLE_NAME, null, null);

            for (String id : notificationIds) {
                ContentValues values = new ContentValues();
                values.put("notification_id", id);
                db.insert(ENTERED_TABLE_NAME, null, values);
            }
        } finally { db.close(); }
    }

    /**
     * Ids already stored keep their original expiry instead of getting a new one, so dwelling time
     * keeps running across repeated calls with the same notification.
     */
    @Override
    public void replaceDwellingNotifications(Set<? extends Notification> notificationIds) {
        // Keep dwelling notifications that are still current, add new ones
        // and remove those that are no longer passed in
        SQLiteDatabase db = this.connection.open();
        try {
            Set<String> currentIds = this.allDwellingNotifications(db, null);
            // allDwellingNotifications returns a read-only set, so removals happen on this copy.
            Set<String> idsToRemove = new HashSet<String>(currentIds);
            for (Notification notification : notificationIds) {
                if (currentIds.contains(notification.getId())) {
                    // Present already
                    idsToRemove.remove(notification.getId());
                } else {
                    // Not present yet -> insert
                    ContentValues values = new ContentValues();
                    values.put("notification_id", notification.getId());
                    // Expiry is now plus the dwelling minutes: at 12:00 with 15 dwelling minutes
                    // the row expires at 12:15, and with 0 minutes it expires at 12:00 and counts
                    // as completed once the clock is past it.
                    Calendar c = this.clockDao.nowAsCalendar();
                    c.add(Calendar.MINUTE, notification.getDwellingMinutes());
                    values.put("expires", c.getTime().toGMTString());
                    db.insert(DWELLING_TABLE_NAME, null, values);
                }
            }
            for (String id : idsToRemove) {
                // Remove all no longer dwelling notifications
                db.delete(DWELLING_TABLE_NAME, "notification_id = ?", new String[] {id});
            }
        } finally { db.close(); }
    }

    /**
     * The null filter returns every stored id, whatever its expiry.
     */
    @Override
    public Set<String> getAllDwellingNotifications() {
        SQLiteDatabase db = this.connection.open();
        try {
            return allDwellingNotifications(db, null);
        } finally { db.close(); }
    }

    /**
     * Returns a set of ids.
     *
     * @param db Database accessor
     * @param expires only those notification that expire before this date are included.
     *                if null, all dwelling notifications are returned.
     * @return the ids of those notifications ending dwelling before the given date
     */
    private Set<String> allDwellingNotifications(SQLiteDatabase db, Date expires) {
        // The query returns every row; filtering happens in Java per row after parsing the expires
        // text with new Date(String).
        Cursor c = db.query(DWELLING_TABLE_NAME,
                new String[] {"notification_id", "expires"},
                null,
                null,
                null,
                null,
                null);

        try {
            if (c.moveToFirst()) {

                Set<String> result = new HashSet<String>();
                while (!c.isAfterLast()) {
                    // Strictly before: a row expiring exactly at the given instant is left out.
                    // Example: with expires 12:15:00, a cut-off of 12:15:00 excludes it and
                    // 12:15:01 includes it.
                    if (expires == null ||
                            new Date(c.getString(1)).before(expires)) {
                        // Filter expires
                        result.add(c.getString(0));
                    }
                    c.moveToNext();
                }
                // Both return paths give read-only sets, so callers that need to change the result
                // must copy it.
                return Collections.unmodifiableSet(result);
            } else {
                return Collections.emptySet();
            }
        } finally {
            c.close();
        }
    }

    /**
     * Uses the current time as the cut-off, so the result holds the ids whose dwelling expiry has
     * passed; those rows stay in the table until replaceDwellingNotifications or clear removes
     * them.
     */
    @Override
    public Set<String> getCompletedDwellingNotifications() {
        SQLiteDatabase db = this.connection.open();
        try {
            Date now = this.clockDao.now();
            return this.allDwellingNotifications(db, now);
        } finally { db.close(); }
    }

    /**
     * Builds one Timespan per row in query order, with NULL columns as None; an id with no rows
     * gives an empty list, which isTimespanNow treats as always active.
     */
    @Override
    public List<Timespan> getTimespans(String id, SQLiteDatabase db) {
        Cursor c = db.query(TIMESPAN_TABLE_NAME,
                new String[] {"start", "end"},
                "notification_id = ?",
                new String[] {id},
                null,
                null,
                null);
        try {
            ArrayList<Timespan> result = new ArrayList<Timespan>();

            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    Timespan timespan = new Timespan(
                            c.isNull(0) ? None.<Date>getInstance() : new Some<Date>(new Date(c.getString(0))),
                            c.isNull(1) ? None.<Date>getInstance() : new Some<Date>(new Date(c.getString(1))));
                    result.add(timespan);
                    c.moveToNext();
                }
            }

            return result;
        } finally {
            c.close();
        }
    }

    @Override
    public boolean isTimespanNow(List<Timespan> timespans) {
        if (timespans.isEmpty()) {
            // Empty list is wildcard
            return true;
        }

        Date now = this.clockDao.now();

        // A timespan matches when now is on or after its start and on or before its end, and a
        // missing bound leaves that side open; the first match returns true. Example: for start
        // 09:00 and end 17:00, 09:00 sharp passes both tests and matches, while 17:00:01 fails the
        // end test and moves on.
        for (Timespan timespan : timespans) {
            if (!timespan.getStartDate().isEmpty() &&
                now.compareTo(timespan.getStartDate().get()) < 0) {
                // Before the timespan -> test against next timespan
                continue;
            }

            if (!timespan.getEndDate().isEmpty() &&
                now.compareTo(timespan.getEndDate().get()) > 0) {
                // After the timespan -> test against next timespan
                continue;
            }

            return true;
        }

        // All timespan blocks did not match
        return false;
    }

    /**
     * Every property must pass, and an empty list returns true. For each property, history rows
     * for its segmentation id newer than now minus the interval are counted, and the count is
     * checked by its operator against the required occurrences. Example: now 1,000,000 ms and
     * interval 60 s give a bound of 940,000; a trigger at exactly 940,000 is not counted, and one
     * at 940,001 is.
     */
    @Override
    public boolean segmentationPropertiesFulfilled(List<ClientSegmentationProperty> segmentationProperties, SQLiteDatabase db) {
        long now = this.clockDao.now().getTime();

        // The number of triggers within the interval has to satisfy the operator for every property
        for (ClientSegmentationProperty segmentationProperty : segmentationProperties) {
            int count = 0;

            // The 1000L factor makes the seconds-to-milliseconds product a long, so a large
            // interval does not wrap around in int arithmetic.
            Cursor c = db.query(SEGMENTATION_HISTORY_TABLE_NAME,
                    new String[] {"COUNT(*)"},
                    "segmentation_id = ? AND timestamp > ?",
                    new String[]{segmentationProperty.getSegmentationId(), (now - segmentationProperty.getIntervalSeconds() * 1000L) + ""},
                    null,
                    null,
                    null);

            try {
                // An aggregate without GROUP BY returns exactly one row, so an empty cursor is
                // treated as a failed count and makes the whole check false.
                if (c.moveToFirst()) {
                    count = c.getInt(0);
                    Logger.debug(LOG_TAG, "Notification trigger count for id %s now %d interval %d %d", segmentationProperty.getSegmentationId(), now, segmentationProperty.getIntervalSeconds() * 1000L, count);
                    if (!segmentationProperty.getOperator().apply(count, segmentationProperty.getOccurrences())) {
                        return false;
                    }
                } else {
                    Logger.info(LOG_TAG, "Counting triggers failed");
                    return false;
                }
            } finally {
                c.close();
            }
        }
        return true;
    }

    /**
     * Builds one Cooldown per stored row for the id, in query order; an id with no rows gives an
     * empty list.
     */
    @Override
    public List<Cooldown> getCooldownGroups(String id, SQLiteDatabase db) {
        Cursor c = db.query(COOLDOWNGROUPS_TABLE_NAME,
                new String[] {"cooldown_group", "cooldown_seconds"},
                "notification_id = ?",
                new String[] {id},
                null,
                null,
                null);
        try {
            ArrayList<Cooldown> result = new ArrayList<Cooldown>();

            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    Cooldown cooldown = new Cooldown(
                            c.getString(0),
                            c.getInt(1));
                    result.add(cooldown);
                    c.moveToNext();
                }
            }

            return result;
        } finally {
            c.close();
        }
    }

    /**
     * Returns the stored segmentation ids for this notification in query order; none stored gives
     * an empty list.
     */
    @Override
    public List<String> getSegmentationIds(String id, SQLiteDatabase db) {
        Cursor c = db.query(SEGMENTATION_IDS_TABLE_NAME,
                new String[] {"segmentation_id"},
                "notification_id = ?",
                new String[] {id},
                null,
                null,
                null);
        try {
            ArrayList<String> result = new ArrayList<String>();

            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    result.add(c.getString(0));
                    c.moveToNext();
                }
            }

            return result;
        } finally {
            c.close();
        }
    }

    /**
     * Restores each property from its four columns; the operator column indexes
     * SegmentationOperator.values, so a stored ordinal outside that array throws
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    public List<ClientSegmentationProperty> getSegmentationProperties(String id, SQLiteDatabase db) {
        Cursor c = db.query(SEGMENTATION_PROPERTIES_TABLE_NAME,
                new String[] {"segmentation_id", "occurrences", "operator", "interval_seconds"},
                "notification_id = ?",
                new String[] {id},
                null,
                null,
                null);
        try {
            ArrayList<ClientSegmentationProperty> result = new ArrayList<ClientSegmentationProperty>();

            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    ClientSegmentationProperty segmentationProperty = new ClientSegmentationProperty(
                            c.getString(0),
                            c.getInt(1),
                            SegmentationOperator.values[c.getInt(2)],
                            c.getInt(3));
                    result.add(segmentationProperty);
                    c.moveToNext();
                }
            }

            return result;
        } finally {
            c.close();
        }
    }

    /**
     * Shared reader for the user-has-to-leave table; it works on the caller's handle and does not
     * close it.
     */
    private Set<String> notificationUserHasToLeaveFirst(SQLiteDatabase db) {
        HashSet<String> result = new HashSet<String>();

        Cursor c = db.query(USER_HAS_TO_LEAVE_TABLE_NAME,
                new String[] {"notification_id"},
                null,
                null,
                null,
                null,
                null);

        try {
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    result.add(c.getString(0));
                    c.moveToNext();
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return result;
    }

    /**
     * CONFLICT_IGNORE turns re-adding an id that is already present into a no-op instead of an
     * error, so each id is stored at most once.
     */
    @Override
    public void addNotificationUserHasToLeaveFirst(String notificationId) {
        SQLiteDatabase db = this.connection.open();
        try {
            ContentValues values = new ContentValues();
            values.put("notification_id", notificationId);
            db.insertWithOnConflict(USER_HAS_TO_LEAVE_TABLE_NAME,
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_IGNORE);
        } finally { db.close(); }
    }

    @Override
    public Set<String> getNotificationIdsUserHasToLeaveFirst() {
        SQLiteDatabase db = this.connection.open();
        try {
            return this.notificationUserHasToLeaveFirst(db);
        } finally { db.close(); }
    }

    /**
     * Has two effects: it prunes stored ids that do not belong to a passed notification with
     * isTriggerOnExit false, and it returns the passed notifications whose ids were stored before
     * pruning. Example: with {A, B} stored and A (not on exit) and B (on exit) passed, B's row is
     * deleted, yet both A and B are returned because the snapshot was taken before the delete.
     */
    @Override
    public Set<Notification> getAndUpdateNotificationUserHasToLeaveFirst(Set<? extends Notification> notifications) {
        SQLiteDatabase db = this.connection.open();
        try {
            // Collect the ids of the notifications that are not triggered on exit
            Set<String> notificationIds = new HashSet<String>();
            for (Notification n : notifications) {
                if (!n.isTriggerOnExit()) {
                    notificationIds.add(n.getId());
                }
            }

            Set<String> currentlyHasToLeave = this.notificationUserHasToLeaveFirst(db);

            // The deletions run in one transaction, so either every stale id goes or none does;
            // endTransaction in the finally block rolls back if setTransactionSuccessful was not
            // reached.
            db.beginTransaction();
            try {
                for (String currentlyInId : currentlyHasToLeave) {
                    if (!notificationIds.contains(currentlyInId)) {
                        // No longer relevant -> remove
                        db.delete(USER_HAS_TO_LEAVE_TABLE_NAME,
                                "notification_id = ?",
                                new String[]{currentlyInId});
                    }
                }
                db.setTransactionSuccessful();
            } finally { db.endTransaction(); }

            // Return the passed notifications that the user had to leave first
            Set<Notification> result = new HashSet<Notification>();
            for (Notification notification : notifications) {
                if (currentlyHasToLeave.contains(notification.getId())) {
                    result.add(notification);
                }
            }

            return result;
        } finally { db.close(); }
    }

    /**
     * Empties all eight tables, history included, but keeps the schema, unlike the
     * drop-and-recreate in onCreate.
     */
    @Override
    public void clear() {
        SQLiteDatabase db = this.connection.open();
        try {
            db.delete(TIMESPAN_TABLE_NAME, null, null);
            db.delete(USER_HAS_TO_LEAVE_TABLE_NAME, null, null);
            db.delete(ENTERED_TABLE_NAME, null, null);
            db.delete(DWELLING_TABLE_NAME, null, null);
            db.delete(COOLDOWNGROUPS_TABLE_NAME, null, null);
            db.delete(SEGMENTATION_IDS_TABLE_NAME, null, null);
            db.delete(SEGMENTATION_PROPERTIES_TABLE_NAME, null, null);
            db.delete(SEGMENTATION_HISTORY_TABLE_NAME, null, null);
        } finally { db.close(); }
    }
}
