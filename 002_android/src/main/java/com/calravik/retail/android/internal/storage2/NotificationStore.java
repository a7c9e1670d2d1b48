/*
 * Persists notification trigger rules and runtime trigger state in SQLite tables keyed by
 * notification id. The rule tables (timespans, cooldown groups, segmentation ids and segmentation
 * properties) are rewritten together by the two save methods and removed together by delete.
 * Separate tables hold the entered set, dwelling expiries, ids the user has to leave first, and a
 * timestamped history of segmentation triggers that segmentationPropertiesFulfilled counts
 * against. Methods that receive an SQLiteDatabase work on the caller's database and leave it open;
 * the rest obtain one from dbHelper and close it in a finally block. The constructor registers the
 * migration that creates or upgrades all eight tables.
 */
package com.calravik.retail.android.internal.storage2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.model.BeaconNotification;
import com.calravik.retail.android.internal.model.CooldownGroup;
import com.calravik.retail.android.internal.model.Geofence;
import com.calravik.retail.android.internal.model.SegmentationOperator;
import com.calravik.retail.android.internal.model.SegmentationProperty;
import com.calravik.retail.android.internal.model.TimeSpan;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.storage.Clock;
import com.calravik.retail.android.internal.storage.DatabaseStore;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Some;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class NotificationStore implements DatabaseStore {
    /**
     * Column names, several of them shared across tables.
     */
    private static final String NOTIFICATION_ID = "notification_id";
    private static final String SEGMENTATION_ID = "segmentation_id";
    private static final String OCCURRENCES = "occurrences";
    private static final String OPERATOR = "operator";
    private static final String INTERVAL = "interval_seconds";
    private static final String COOLDOWN_GROUP = "cooldown_group";
    private static final String COOLDOWN_SECONDS = "cooldown_seconds";
    private static final String START = "start";
    private static final String END = "end";
    private static final String TIMESTAMP = "timestamp";
    private static final String EXPIRES = "expires";
    /**
     * Table names; the constructor gathers these into the list that onCreate drops.
     */
    private static final String NOTIFICATIONS_TIMESPANS = "notifications_timespans";
    private static final String USER_HAS_TO_LEAVE = "user_has_to_leave";
    private static final String NOTIFICATION_ENTERED = "notification_entered";
    private static final String NOTIFICATION_DWELLING = "notification_dwelling";
    private static final String NOTIFICATION_COOLDOWN_GROUPS = "notification_cooldown_groups";
    private static final String NOTIFICATION_SEGMENTATION_IDS = "notification_segmentation_ids";
    private static final String NOTIFICATION_SEGMENTATION_PROPERTIES = "notification_segmentation_properties";
    private static final String NOTIFICATION_SEGMENTATION_HISTORY = "notification_segmentation_history";

    /**
     * Supplies the current time for history timestamps, dwelling expiries, timespan checks and
     * segmentation windows.
     */
    private final Clock clock;
    private final DatabaseHelper dbHelper;

    public NotificationStore(Clock clock, DatabaseHelper dbHelper) {
        this.clock = clock;
        this.dbHelper = dbHelper;
        // Every table this store owns, so onCreate can drop each one before creating the current
        // schema.
        String[] tables = {NOTIFICATIONS_TIMESPANS.toString(),
                           NOTIFICATION_ENTERED.toString(),
                           USER_HAS_TO_LEAVE.toString(),
                           NOTIFICATION_DWELLING.toString(),
                           NOTIFICATION_COOLDOWN_GROUPS.toString(),
                           NOTIFICATION_SEGMENTATION_IDS.toString(),
                           NOTIFICATION_SEGMENTATION_PROPERTIES.toString(),
                           NOTIFICATION_SEGMENTATION_HISTORY.toString()};
        dbHelper.addMigration(new DatabaseMigration() {
            @Override
            public void onCreate(SQLiteDatabase sqLiteDatabase) {
                // The index is dropped first and recreated last, once its table exists again.
                sqLiteDatabase
                    .execSQL("DROP INDEX IF EXISTS notification_segmentation_properties_index");
                String query = "DROP TABLE IF EXISTS %s;";
                for (String table : tables) {
                    sqLiteDatabase.execSQL(String.format(query, table));
                }
                // Timespans get a surrogate id so one notification can hold any number of spans,
                // even identical ones; start and end are TEXT holding toGMTString output or NULL.
                sqLiteDatabase
                    .execSQL(String
                        .format("CREATE TABLE %s ( id INTEGER PRIMARY KEY AUTOINCREMENT, "
                                                  + " %s TEXT NOT NULL, "
                                                  + " %s TEXT, "
                                                  + " %s TEXT);",
                            NOTIFICATIONS_TIMESPANS, NOTIFICATION_ID, START, END));
                // Entered ids are the primary key, so each id appears at most once.
                sqLiteDatabase.execSQL(String
                    .format("CREATE TABLE %s ( %s TEXT PRIMARY KEY NOT NULL);",
                        NOTIFICATION_ENTERED, NOTIFICATION_ID));
                sqLiteDatabase.execSQL(String
                    .format("CREATE TABLE %s ( %s TEXT PRIMARY KEY NOT NULL);",
                        USER_HAS_TO_LEAVE, NOTIFICATION_ID));
                // One expiry per notification, stored as GMT text and parsed back by
                // queryDwellingNotifications.
                sqLiteDatabase.execSQL(String.format(
                    "CREATE TABLE %s ( %s TEXT PRIMARY KEY NOT NULL, %s TEXT);",
                    NOTIFICATION_DWELLING, NOTIFICATION_ID,
                    EXPIRES));
                // The composite key allows one row per group name per notification.
                sqLiteDatabase.execSQL(String.format("CREATE TABLE %s ( %s TEXT NOT NULL, "
                                + "%s TEXT NOT NULL, %s INTEGER, PRIMARY KEY(%s, %s));",
                        NOTIFICATION_COOLDOWN_GROUPS, NOTIFICATION_ID, COOLDOWN_GROUP, COOLDOWN_SECONDS,
                        NOTIFICATION_ID, COOLDOWN_GROUP));
                sqLiteDatabase.execSQL(String.format(
                        "CREATE TABLE %s ( %s TEXT NOT NULL, %s TEXT NOT NULL, "
                                + "PRIMARY KEY(%s, %s));",
                        NOTIFICATION_SEGMENTATION_IDS, NOTIFICATION_ID, SEGMENTATION_ID,
                        NOTIFICATION_ID, SEGMENTATION_ID));
                // This table has no primary key, so repeated properties for one notification are
                // all kept; the index created below covers lookups by notification_id.
                sqLiteDatabase.execSQL(String.format(
                        "CREATE TABLE %s ( %s TEXT NOT NULL, %s TEXT NOT NULL, %s INTEGER, %s INTEGER, %s INTEGER);",
                        NOTIFICATION_SEGMENTATION_PROPERTIES, NOTIFICATION_ID, SEGMENTATION_ID, OCCURRENCES,
                        OPERATOR, INTERVAL));
                // History keys on segmentation id plus timestamp, so the same id recorded twice in
                // the same millisecond is stored only once.
                sqLiteDatabase.execSQL(String.format(
                        "CREATE TABLE %s ( %s TEXT NOT NULL, %s INTEGER NOT NULL, PRIMARY KEY(%s, %s));",
                        NOTIFICATION_SEGMENTATION_HISTORY, SEGMENTATION_ID, TIMESTAMP,
                        SEGMENTATION_ID, TIMESTAMP));
                sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS "
                                + "notification_segmentation_properties_index "
                                + " ON notification_segmentation_properties (notification_id);");
            }

            @Override
            public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion) {
                // Below version 7 everything is recreated and stored data is discarded; versions 7
                // through 12 only gain the tables added below, and 13 or later changes nothing.
                if (oldVersion < 7) {
                    onCreate(sqLiteDatabase);
                } else if (oldVersion < 13) {
                    sqLiteDatabase
                        .execSQL(String
                            .format("CREATE TABLE %s ( %s TEXT NOT NULL, "
                                    + "%s TEXT NOT NULL, PRIMARY KEY(%s, %s));",
                                NOTIFICATION_SEGMENTATION_IDS, NOTIFICATION_ID, SEGMENTATION_ID,
                                NOTIFICATION_ID, SEGMENTATION_ID));
                    sqLiteDatabase.execSQL(String.format(Locale.ENGLISH,
                            "CREATE TABLE %s "
                                    + "( %s TEXT NOT NULL, %s TEXT NOT NULL, %s INTEGER, %s INTEGER, %s INTEGER);",
                            NOTIFICATION_SEGMENTATION_PROPERTIES, NOTIFICATION_ID, SEGMENTATION_ID,
                            OCCURRENCES, OPERATOR, INTERVAL));
                    sqLiteDatabase.execSQL(String.format(Locale.ENGLISH,
                            "CREATE TABLE %s "
                                    + "( %s TEXT NOT NULL, %s INTEGER NOT NULL, "
                                    + "PRIMARY KEY(%s, %s));", NOTIFICATION_SEGMENTATION_HISTORY,
                            SEGMENTATION_ID, TIMESTAMP, SEGMENTATION_ID, TIMESTAMP));
                    sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS "
                        + "notification_segmentation_properties_index "
                        + " ON notification_segmentation_properties (notification_id);");

                    // Example: upgrading from version 9 adds the three segmentation tables, their
                    // index and user_has_to_leave, but not cooldown groups, which are created here
                    // only when upgrading from exactly 7.
                    if (oldVersion < 11) {
                        sqLiteDatabase.execSQL(String.format(Locale.ENGLISH,
                                "CREATE TABLE %s ( %s TEXT PRIMARY KEY NOT NULL);",
                                USER_HAS_TO_LEAVE, NOTIFICATION_ID));
                    }
                    if (oldVersion == 7) {
                        sqLiteDatabase.execSQL(String.format(Locale.ENGLISH,
                                "CREATE TABLE %s "
                                        + "( %s TEXT NOT NULL, %s TEXT NOT NULL, %s INTEGER, "
                                        + "PRIMARY KEY(%s, %s));",
                                NOTIFICATION_COOLDOWN_GROUPS, NOTIFICATION_ID, COOLDOWN_GROUP,
                                COOLDOWN_SECONDS, NOTIFICATION_ID, COOLDOWN_GROUP));
                    }
                }
            }
        });
    }

    /* Geofences */

    @Override
    public final void saveGeofenceNotificationUtil(Geofence item, SQLiteDatabase db) {
        // Replaces this notification's rules on the caller's database without opening a
        // transaction: the four rule tables are cleared for its id and refilled from the item.
        // Entered, dwelling and user-has-to-leave state is left untouched.
        db.delete(NOTIFICATIONS_TIMESPANS, NOTIFICATION_ID + " = ?",
                new String[] {item.getId()});
        db.delete(NOTIFICATION_COOLDOWN_GROUPS, NOTIFICATION_ID + " = ?",
                new String[] {item.getId()});
        db.delete(NOTIFICATION_SEGMENTATION_IDS, NOTIFICATION_ID + " = ?",
                new String[] {item.getId()});
        db.delete(NOTIFICATION_SEGMENTATION_PROPERTIES, NOTIFICATION_ID + " = ?",
                new String[] {item.getId()});

        // Deleting first means rules missing from the item do not survive, and an empty collection
        // leaves the notification with no rows in that table.
        for (TimeSpan timespan : item.getTimespans()) {
            insertTimespan(db, item.getId(), timespan);
        }
        for (CooldownGroup cooldownGroup : item.getCooldownGroups()) {
            insertCooldownGroup(db, item.getId(), cooldownGroup);
        }
        for (String segmentationId : item.getSegmentationIds()) {
            insertSegmentationId(db, item.getId(), segmentationId);
        }
        for (SegmentationProperty property : item.getSegmentationProperties()) {
            insertSegmentationProperty(db, item.getId(), property);
        }
    }

    /* BeaconNotifications */

    @Override
    public final void saveBeaconNotificationUtil(BeaconNotification item, SQLiteDatabase db) {
        // Same replace-by-id sequence as saveGeofenceNotificationUtil.
        db.delete(NOTIFICATIONS_TIMESPANS, NOTIFICATION_ID + " = ?",
                new String[] {item.getId()});
        db.delete(NOTIFICATION_COOLDOWN_GROUPS, NOTIFICATION_ID + " = ?",
                new String[] {item.getId()});
        db.delete(NOTIFICATION_SEGMENTATION_IDS, NOTIFICATION_ID + " = ?",
                new String[] {item.getId()});
        db.delete(NOTIFICATION_SEGMENTATION_PROPERTIES, NOTIFICATION_ID + " = ?",
                new String[] {item.getId()});

        for (TimeSpan timespan : item.getTimespans()) {
            insertTimespan(db, item.getId(), timespan);
        }
        for (CooldownGroup cooldownGroup : item.getCooldownGroups()) {
            insertCooldownGroup(db, item.getId(), cooldownGroup);
        }
        for (String segmentationId : item.getSegmentationIds()) {
            insertSegmentationId(db, item.getId(), segmentationId);
        }
        for (SegmentationProperty property : item.getSegmentationProperties()) {
            insertSegmentationProperty(db, item.getId(), property);
        }
    }

    private static void insertTimespan(SQLiteDatabase db, String id,
            TimeSpan timeSpan) {
        ContentValues values = new ContentValues();
        // A missing bound is stored as NULL and read back by getTimespans as absent, meaning the
        // span is open on that side.
        if (timeSpan.getStart().isEmpty()) {
            values.putNull(START);
        } else {
            // toGMTString keeps whole seconds only, so milliseconds are lost; getTimespans parses
            // this text back with new Date(String).
            values.put(START, timeSpan.getStart().get().toGMTString());
        }
        if (timeSpan.getEnd().isEmpty()) {
            values.putNull(END);
        } else {
            values.put(END, timeSpan.getEnd().get().toGMTString());
        }
        values.put(NOTIFICATION_ID, id);
        db.insert(NOTIFICATIONS_TIMESPANS, null, values);
    }

    /**
     * A second group with the same name for the same id breaks the table's primary key;
     * SQLiteDatabase.insert then returns -1 and that row is not stored.
     */
    private static void insertCooldownGroup(SQLiteDatabase db, String id,
            CooldownGroup cooldownGroup) {
        ContentValues values = new ContentValues();
        values.put(NOTIFICATION_ID, id);
        values.put(COOLDOWN_GROUP, cooldownGroup.getGroup());
        values.put(COOLDOWN_SECONDS, cooldownGroup.getSeconds());
        db.insert(NOTIFICATION_COOLDOWN_GROUPS, null, values);
    }

    /**
     * The composite key lets a segmentation id repeated for the same notification be stored only
     * once.
     */
    private static void insertSegmentationId(SQLiteDatabase db, String id,
            String segmentationId) {
        ContentValues values = new ContentValues();
        values.put(NOTIFICATION_ID, id);
        values.put(SEGMENTATION_ID, segmentationId);
        db.insert(NOTIFICATION_SEGMENTATION_IDS, null, values);
    }

    private static void insertSegmentationProperty(SQLiteDatabase db, String id,
            SegmentationProperty property) {
        ContentValues values = new ContentValues();
        values.put(NOTIFICATION_ID, id);
        values.put(SEGMENTATION_ID, property.getSegmentationId());
        values.put(OCCURRENCES, property.getOccurrences());
        // The operator is stored by ordinal and read back through SegmentationOperator.values(),
        // so reordering or inserting enum constants changes the meaning of rows already stored.
        values.put(OPERATOR, property.getOperator().ordinal());
        values.put(INTERVAL, property.getIntervalSeconds());
        db.insert(NOTIFICATION_SEGMENTATION_PROPERTIES, null, values);
    }

    /* History */

    @Override
    public final void saveSegmentationIdTrigger(List<String> items) {
        // Appends one history row per id, all sharing a single millisecond timestamp from clock;
        // an id repeated in the list hits the primary key and is recorded once. Within this class
        // only clear removes history rows.
        SQLiteDatabase db = dbHelper.getDatabase();
        try {
            long timestamp = clock.getCurrentDate().getTime();
            for (String id : items) {
                ContentValues values = new ContentValues();
                values.put(SEGMENTATION_ID, id);
                values.put(TIMESTAMP, timestamp);
                Object[] args = {id, timestamp};
                db.insert(NOTIFICATION_SEGMENTATION_HISTORY, null, values);
            }
        } finally {
            db.close();
        }
    }

    /* DatabaseStore */

    @Override
    public final void delete(String key, SQLiteDatabase db) {
        // Removes the same four per-notification tables that saveGeofenceNotificationUtil and
        // saveBeaconNotificationUtil replace.
        db.delete(NOTIFICATIONS_TIMESPANS, NOTIFICATION_ID + " = ?",
                new String[] {key});
        db.delete(NOTIFICATION_COOLDOWN_GROUPS, NOTIFICATION_ID + " = ?",
                new String[] {key});
        db.delete(NOTIFICATION_SEGMENTATION_IDS, NOTIFICATION_ID + " = ?",
                new String[] {key});
        db.delete(NOTIFICATION_SEGMENTATION_PROPERTIES, NOTIFICATION_ID + " = ?",
                new String[] {key});
    }

    @Override
    public final void deleteAll(List<String> items, SQLiteDatabase db) {
        // Deletes each key in turn on the caller's database, with no transaction of its own; an
        // empty list does nothing.
        for (String item : items) {
            delete(item, db);
        }
    }

    @Override
    public final Set<String> getEnteredNotifications() {
        // Reads every entered id into a new mutable set and closes the database; an empty table
        // gives an empty set.
        SQLiteDatabase database = dbHelper.getDatabase();
        try {
            return queryEnteredNotifications(database);
        } finally {
            database.close();
        }
    }

    private static Set<String> queryEnteredNotifications(SQLiteDatabase db) {
        Cursor cursor = db.query(NOTIFICATION_ENTERED, new String[] {NOTIFICATION_ID}, null, null,
                null, null, null);

        Set<String> items = new HashSet<String>();
        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    items.add(cursor.getString(0));
                    cursor.moveToNext();
                }
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    @Override
    public final void saveEnteredNotifications(Set<String> ids) {
        SQLiteDatabase db = dbHelper.getDatabase();
        try {
            // Overwrites the whole set: existing rows go first, then each given id is inserted, so
            // an empty set clears the table. No transaction wraps the two steps.
            db.delete(NOTIFICATION_ENTERED, null, null);

            for (String id : ids) {
                ContentValues values = new ContentValues();
                values.put(NOTIFICATION_ID, id);
                db.insert(NOTIFICATION_ENTERED, null, values);
            }
        } finally {
            db.close();
        }
    }

    @Override
    public final void replaceDwellingNotifications(Set<? extends Trigger> items) {
        SQLiteDatabase database = dbHelper.getDatabase();
        try {
            // queryDwellingNotifications returns an unmodifiable set, so a mutable copy is made
            // and then shrunk to the ids that are no longer wanted.
            Set<String> dbItems = queryDwellingNotifications(database, null);
            Set<String> removeItems = new HashSet<String>(dbItems);

            // Example: with {A, B} stored and {B, C} given, B keeps its original expiry, C is
            // inserted, and A is deleted afterwards. Keeping B's row means passing a trigger again
            // does not restart its dwell time.
            for (Trigger trigger : items) {
                if (dbItems.contains(trigger.getId())) {
                    removeItems.remove(trigger.getId());
                    continue;
                }

                ContentValues values = new ContentValues();
                values.put(NOTIFICATION_ID, trigger.getId());
                Calendar cal = clock.getCurrentCalendar();
                // Expiry is the current time plus the trigger's dwell minutes.
                cal.add(Calendar.MINUTE, trigger.getDwellMinutes());
                values.put(EXPIRES, cal.getTime().toGMTString());
                database.insert(NOTIFICATION_DWELLING, null, values);
            }

            // Each id still left here was stored but is not among the given triggers.
            for (String removeItem : removeItems) {
                database.delete(NOTIFICATION_DWELLING, NOTIFICATION_ID + " = ?",
                        new String[] {removeItem});
            }
        } finally {
            database.close();
        }
    }

    @Override
    public final Set<String> getAllDwellingNotifications() {
        SQLiteDatabase database = dbHelper.getDatabase();
        try {
            return queryDwellingNotifications(database, null);
        } finally {
            database.close();
        }
    }

    /**
     * A null now returns every stored id; otherwise only ids whose parsed expiry lies strictly
     * before now, so an expiry equal to now is not yet complete. Both the filled and the empty
     * result are unmodifiable.
     */
    private static Set<String> queryDwellingNotifications(SQLiteDatabase db, Date now) {
        Cursor cursor = db.query(NOTIFICATION_DWELLING, new String[] {NOTIFICATION_ID, EXPIRES},
                null, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                Set<String> results = new HashSet<String>();
                while (!cursor.isAfterLast()) {
                    if (now == null || new Date(cursor.getString(1)).before(now)) {
                        results.add(cursor.getString(0));
                    }
                    cursor.moveToNext();
                }

                return Collections.unmodifiableSet(results);
            } else {
                return Collections.emptySet();
            }
        } finally {
            cursor.close();
        }
    }

    @Override
    public final Set<String> getCompletedDwellingNotifications() {
        SQLiteDatabase database = dbHelper.getDatabase();
        try {
            // Passing the current date selects only dwells whose expiry has passed.
            return queryDwellingNotifications(database, clock.getCurrentDate());
        } finally {
            database.close();
        }
    }

    @Override
    public final List<TimeSpan> getTimespans(String name, SQLiteDatabase db) {
        // Reads on the caller's database and leaves it open; a NULL start or end becomes Absent,
        // meaning that side of the span is open.
        Cursor cursor = db.query(NOTIFICATIONS_TIMESPANS, new String[] {START, END},
                    NOTIFICATION_ID + " = ?",
                    new String[] {name}, null, null, null);
        try {
            List<TimeSpan> timespans = new ArrayList<TimeSpan>();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    timespans.add(new TimeSpan(cursor.isNull(0) ? Absent.<Date> instance()
                            : new Some<Date>(new Date(cursor.getString(0))), cursor.isNull(1) ? Absent
                            .<Date> instance() : new Some<Date>(new Date(cursor.getString(1)))));
                    cursor.moveToNext();
                }
            }
            return timespans;
        } finally {
            cursor.close();
        }
    }

    @Override
    public final boolean isTimespanNow(List<TimeSpan> timespans) {
        // No spans means no time restriction, so the notification counts as active.
        if (timespans.isEmpty()) {
            return true;
        } else {
            Date now = clock.getCurrentDate();
            for (TimeSpan span : timespans) {
                // Both bounds are inclusive, an absent bound always passes, and one matching span
                // is enough. Example: a span starting 10:00 with no end rejects 09:59 and accepts
                // 10:00 or later.
                if ((span.getStart().isEmpty() || now.compareTo(span.getStart().get()) >= 0)
                        && (span.getEnd().isEmpty() || now.compareTo(span.getEnd().get()) <= 0)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public final boolean segmentationPropertiesFulfilled(List<SegmentationProperty> properties, SQLiteDatabase db) {
        // One reference time is used for every property, so all of them are judged against the
        // same moment.
        long timestamp = clock.getCurrentDate().getTime();

        for (SegmentationProperty property : properties) {
            // Counts history rows for the property's id that are newer than now minus the
            // interval: with an interval of 3600 s the cut-off is now - 3,600,000 ms, and a row
            // exactly at the cut-off is excluded.
            Cursor cursor = db.query(NOTIFICATION_SEGMENTATION_HISTORY, new String[] {"COUNT(*)"},
                        SEGMENTATION_ID + " = ? AND " + TIMESTAMP + " > ?",
                        new String[] {property.getSegmentationId(),
                                      String.valueOf(
                                          timestamp - (property.getIntervalSeconds()
                                                  * 1000L))},
                        null, null, null);

            try {
                if (!cursor.moveToFirst()) {
                    return false;
                }
                int occurrences = cursor.getInt(0);
                Object[] args = {property.getSegmentationId(),
                                 timestamp,
                                 property.getIntervalSeconds() * 1000L,
                                 occurrences};
                // Every property must match; the first failing one returns false at once, and an
                // empty list returns true.
                if (!property.getOperator().matches(occurrences,
                                property.getOccurrences())) {
                    return false;
                }
            } finally {
                cursor.close();
            }
        }

        return true;
    }

    @Override
    public final List<CooldownGroup> getCooldownGroups(String name, SQLiteDatabase db) {
        // Reads the notification's cooldown groups from the caller's database; none stored gives
        // an empty list.
        Cursor cursor = db.query(NOTIFICATION_COOLDOWN_GROUPS,
                new String[] {COOLDOWN_GROUP, COOLDOWN_SECONDS}, NOTIFICATION_ID + " = ?",
                new String[] {name}, null, null, null);
        try {
            List<CooldownGroup> groups = new ArrayList<CooldownGroup>();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    groups.add(new CooldownGroup(cursor.getString(0), cursor.getInt(1)));
                    cursor.moveToNext();
                }
            }
            return groups;
        } finally {
            cursor.close();
        }
    }

    @Override
    public final List<String> getSegmentationIds(String name, SQLiteDatabase db) {
        // Returns the segmentation ids saved for the notification in storage order, or an empty
        // list.
        Cursor cursor = db.query(NOTIFICATION_SEGMENTATION_IDS, new String[] {SEGMENTATION_ID},
                NOTIFICATION_ID + " = ?", new String[] {name}, null, null, null);
        try {
            List<String> groups = new ArrayList<String>();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    groups.add(cursor.getString(0));
                    cursor.moveToNext();
                }
            }
            return groups;
        } finally {
            cursor.close();
        }
    }

    @Override
    public final List<SegmentationProperty> getSegmentationProperties(String name, SQLiteDatabase db) {
        Cursor cursor = db.query(NOTIFICATION_SEGMENTATION_PROPERTIES,
                    new String[] {SEGMENTATION_ID, OCCURRENCES, OPERATOR, INTERVAL},
                    NOTIFICATION_ID + " = ?", new String[] {name}, null, null, null);
        try {
            List<SegmentationProperty> properties = new ArrayList<SegmentationProperty>();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    // values()[ordinal] reverses the mapping in insertSegmentationProperty; an
                    // ordinal outside the enum's range throws ArrayIndexOutOfBoundsException.
                    properties.add(new SegmentationProperty(cursor.getString(0), cursor.getInt(1),
                            SegmentationOperator.values()[cursor.getInt(2)], cursor.getInt(3)));
                    cursor.moveToNext();
                }
            }
            return properties;
        } finally {
            cursor.close();
        }
    }

    /* UserHasToLeavers */

    private static Set<String> queryUserHasToLeave(SQLiteDatabase database) {
        // Collects every stored id into a mutable set; an empty table gives an empty set.
        Set<String> entries = new HashSet<String>();
        Cursor cursor = database.query(USER_HAS_TO_LEAVE, new String[] {NOTIFICATION_ID}, null,
                        null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    entries.add(cursor.getString(0));
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return entries;
    }

    @Override
    public final void addNotificationUserHasToLeaveFirst(String key) {
        SQLiteDatabase database = dbHelper.getDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(NOTIFICATION_ID, key);
            // notification_id is the primary key, so CONFLICT_IGNORE turns adding an id that is
            // already stored into a no-op.
            database.insertWithOnConflict(USER_HAS_TO_LEAVE, null, values,
                    SQLiteDatabase.CONFLICT_IGNORE);
        } finally {
            database.close();
        }
    }

    @Override
    public final Set<String> getNotificationIdsUserHasToLeaveFirst() {
        SQLiteDatabase database = dbHelper.getDatabase();
        try {
            return queryUserHasToLeave(database);
        } finally {
            database.close();
        }
    }

    @Override
    public final Set<Trigger> getAndUpdateNotificationUserHasToLeaveFirst(Set<? extends Trigger> items) {
        SQLiteDatabase database = dbHelper.getDatabase();
        try {
            // Delete stored entries that do not belong to one of the given non-persistent triggers
            Set<String> nonPersistentIds = new HashSet<String>();
            for (Trigger notification : items) {
                if (!notification.isPersistent()) {
                    nonPersistentIds.add(notification.getId());
                }
            }

            // Read before any deletion, so the result reflects what was stored on entry. Example:
            // with {A, B, C} stored, A non-persistent and B persistent, B and C are deleted, yet
            // both A and B are returned.
            Set<String> cached = queryUserHasToLeave(database);

            // The deletes run in one transaction: setTransactionSuccessful commits them at
            // endTransaction, and an exception before that point rolls all of them back.
            database.beginTransaction();
            try {
                for (String current : cached) {
                    if (!nonPersistentIds.contains(current)) {
                        database.delete(USER_HAS_TO_LEAVE, NOTIFICATION_ID + " = ?",
                                new String[] {current});
                    }
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }

            // Only given triggers can be returned, so stored ids with no matching trigger are
            // dropped without being reported.
            Set<Trigger> results = new HashSet<Trigger>();
            for (Trigger item : items) {
                if (cached.contains(item.getId())) {
                    results.add(item);
                }
            }

            return results;
        } finally {
            database.close();
        }
    }

    @Override
    public final void clear() {
        // Empties all eight tables but keeps the schema; the deletes are not wrapped in a
        // transaction.
        SQLiteDatabase database = dbHelper.getDatabase();
        try {
            database.delete(NOTIFICATIONS_TIMESPANS, null, null);
            database.delete(USER_HAS_TO_LEAVE, null, null);
            database.delete(NOTIFICATION_ENTERED, null, null);
            database.delete(NOTIFICATION_DWELLING, null, null);
            database.delete(NOTIFICATION_COOLDOWN_GROUPS, null, null);
            database.delete(NOTIFICATION_SEGMENTATION_IDS, null, null);
            database.delete(NOTIFICATION_SEGMENTATION_PROPERTIES, null, null);
            database.delete(NOTIFICATION_SEGMENTATION_HISTORY, null, null);
        } finally {
            database.close();
        }
    }
}
