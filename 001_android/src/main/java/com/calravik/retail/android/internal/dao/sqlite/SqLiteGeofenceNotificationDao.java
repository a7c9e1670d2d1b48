/*
 * Stores geofence notifications in an SQLite "notifications" table keyed by a unique remote_id and
 * rebuilds GeofenceNotification objects from it. Timespans, cooldown groups, segmentation ids and
 * segmentation properties are read, written and deleted through NotificationUtilDao, passing the
 * open database handle where the call takes one. Each public method opens the database and closes
 * it in a finally block. findAllActive keeps rows whose timespans include now and whose
 * segmentation properties are fulfilled, and findNearestDistance measures from a device location
 * to the nearest edge among those. The offered column is set by setOffered and reset to 0 by every
 * save.
 */
package com.calravik.retail.android.internal.dao.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.dao.GeofenceNotificationDao;
import com.calravik.retail.android.internal.dao.NotificationUtilDao;
import com.calravik.retail.android.internal.model.ClientSegmentationProperty;
import com.calravik.retail.android.internal.model.Cooldown;
import com.calravik.retail.android.internal.model.GeofenceNotification;
import com.calravik.retail.android.internal.model.Location;
import com.calravik.retail.android.internal.model.Notification;
import com.calravik.retail.android.internal.model.Timespan;
import com.calravik.retail.android.internal.util.DistanceCalculation;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class SqLiteGeofenceNotificationDao implements GeofenceNotificationDao {

    /**
     * Codes stored in handler_type. The upgrade from versions 7 to 9 fills existing rows with 0,
     * so they read back as regular notifications.
     */
    private final static int HANDLER_TYPE_REGULAR = 0;
    private final static int HANDLER_TYPE_LANDINGPAGE = 1;
    private final static int HANDLER_TYPE_GEOTRIGGER = 2;
    private final static int HANDLER_TYPE_APPLINK = 3;

    private static final String LOG_TAG = "Plot/SqLiteNotificationDao";

    private static final String NOTIFICATION_TABLE_NAME = "notifications";

    /**
     * id is a local autoincrement key; every lookup, update and delete goes through remote_id
     * instead.
     */
    private static final String NOTIFICATION_TABLE_CREATE =
            "CREATE TABLE " + NOTIFICATION_TABLE_NAME + " ( " + "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    " remote_id TEXT, " +
                    "latitude REAL, " +
                    "longitude REAL, " +
                    "message TEXT, " +
                    "shown INTEGER, " +
                    "data TEXT, " +
                    "match_range INTEGER, " +
                    "trigger_on_exit INTEGER, " +
                    "dwelling_minutes INTEGER, " +
                    "handler_type INTEGER, " +
                    "offered INTEGER" +
                    ");";

    /**
     * Because remote_id is unique, the update in saveNotification changes at most one row.
     */
    private static final String INDEX_CREATE =
            "CREATE UNIQUE INDEX IF NOT EXISTS " + NOTIFICATION_TABLE_NAME + "_remote_id_idx ON " +
                    NOTIFICATION_TABLE_NAME + "(remote_id)";

    private final SqLiteConnectionHelper connection;
    private final NotificationUtilDao notificationUtilDao;

    public SqLiteGeofenceNotificationDao(final NotificationUtilDao notificationUtilDao,
                                         final SqLiteConnectionHelper connection) {
        this.notificationUtilDao = notificationUtilDao;
        this.connection = connection;

        // onCreate drops any existing notifications table and recreates it with its index, so
        // first creation always starts empty.
        connection.registerOpenListener(new SqLiteOpenListener() {
            @Override
            public void onCreate(final SQLiteDatabase db) {
                Logger.debug(LOG_TAG, "Creating tables %s", NOTIFICATION_TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + NOTIFICATION_TABLE_NAME + ";");
                db.execSQL(NOTIFICATION_TABLE_CREATE);
                db.execSQL(INDEX_CREATE);
            }

            @Override
            public void onUpgrade(final SQLiteDatabase db, final int fromVersion,
                                  final int toVersion) {
                // From version 8, for example, only the handler_type column is added with default
                // 0 and stored rows survive; below 7 the table is dropped and recreated, losing
                // stored notifications; from 10 on nothing changes.
                if (fromVersion >= 7 && fromVersion < 10) {
                    Logger.debug(LOG_TAG, "Upgrading %s", NOTIFICATION_TABLE_NAME);
                    db.execSQL("ALTER TABLE " + NOTIFICATION_TABLE_NAME + " ADD COLUMN handler_type INTEGER NOT NULL DEFAULT 0;");
                } else if (fromVersion < 7) {
                    onCreate(db);
                }
            }
        });
    }

    @Override
    public void save(final List<GeofenceNotification> notifications) {
        // All notifications in the list are upserted over one open database, which is closed once
        // after the loop.
        final SQLiteDatabase db = connection.open();
        try {
            for (final GeofenceNotification notification : notifications) {
                saveNotification(notification, db);
            }
        } finally {
            db.close();
        }
    }

    /**
     * The checks run in a fixed order, so a notification that reports more than one type gets the
     * first match: landing page, then geotrigger, then app link, otherwise regular.
     */
    private int getHandlerTypeId(Notification notification) {
        if (notification.isLandingPageNotification()) {
            return HANDLER_TYPE_LANDINGPAGE;
        } else if (notification.isGeotrigger()) {
            return HANDLER_TYPE_GEOTRIGGER;
        } else if (notification.isAppLinkNotification()) {
            return HANDLER_TYPE_APPLINK;
        } else {
            return HANDLER_TYPE_REGULAR;
        }
    }

    private void saveNotification(final GeofenceNotification notification,
                                  final SQLiteDatabase db) {
        final ContentValues notificationValues = new ContentValues();
        notificationValues.put("latitude", notification.getLocation().getLatitude());
        notificationValues.put("longitude", notification.getLocation().getLongitude());
        notificationValues.put("message", notification.getMessage());
        notificationValues.put("data", notification.getData());
        notificationValues.put("match_range", notification.getMatchRange());
        // Every save, updates included, resets offered to 0, so re-saving a notification makes it
        // visible again to findAllActive(false).
        notificationValues.put("offered", 0);
        notificationValues.put("trigger_on_exit", notification.isTriggerOnExit() ? 1 : 0);
        notificationValues.put("dwelling_minutes", notification.getDwellingMinutes());
        notificationValues.put("handler_type", getHandlerTypeId(notification));

        // Update first by remote_id; remote_id itself is not in the values, so an existing row
        // keeps its key.
        final int updateResult =
                db.update(NOTIFICATION_TABLE_NAME, notificationValues, "remote_id = ?",
                        new String[]{
                                notification.getId()
                        });
        // The unique index keeps the result at 0 or 1; 0 means no row had this remote_id, so it is
        // added to the values and inserted.
        if (updateResult != 1) {
            // Notification is new
            notificationValues.put("remote_id", notification.getId());
            db.insert(NOTIFICATION_TABLE_NAME, null, notificationValues);
        }

        // Geofence notification data
        notificationUtilDao.saveGeofenceNotificationUtil(notification, db);
    }

    @Override
    public void setOffered(final String id, final boolean offered) {
        final SQLiteDatabase db = connection.open();
        try {
            final ContentValues notificationValues = new ContentValues();
            notificationValues.put("offered", offered ? 1 : 0);
            // An unknown id matches no row, so nothing changes and nothing is reported.
            db.update(NOTIFICATION_TABLE_NAME, notificationValues, "remote_id = ?",
                    new String[]{
                            id
                    });
        } finally {
            db.close();
        }
    }

    @Override
    public boolean exists(final String id) {
        final SQLiteDatabase db = connection.open();
        try {
            Cursor cursor = null;
            try {
                cursor =
                        db.query(NOTIFICATION_TABLE_NAME, new String[]{"remote_id"},
                                "remote_id = ?", new String[]{
                                        id
                                }, null, null, null);
                // moveToFirst is true only if some row matched the id.
                return cursor.moveToFirst();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } finally {
            db.close();
        }
    }

    @Override
    public Option<GeofenceNotification> find(final String id) {
        final SQLiteDatabase db = connection.open();
        try {
            Cursor cursor = null;
            try {
                cursor =
                        db.query(NOTIFICATION_TABLE_NAME, new String[]{
                                        "remote_id", "latitude", "longitude", "message", "data",
                                        "match_range", "trigger_on_exit", "dwelling_minutes", "handler_type"
                                },
                                "remote_id = ?",
                                new String[]{
                                        id
                                }, null, null, null);
                // No matching row gives None.
                if (!cursor.moveToFirst()) {
                    // Nothing in the database.
                    return None.getInstance();
                }

                // Geofence notification data
                List<Timespan> timespans = notificationUtilDao.getTimespans(cursor.getString(0), db);
                List<Cooldown> cooldowns = notificationUtilDao.getCooldownGroups(cursor.getString(0), db);
                List<String> segmentationIds =
                        notificationUtilDao.getSegmentationIds(cursor.getString(0), db);
                List<ClientSegmentationProperty> segmentationProperties = notificationUtilDao.getSegmentationProperties(cursor.getString(0), db);

                // Column indexes follow the projection order. trigger_on_exit 1 becomes true, and
                // handler_type becomes three flags for landing page, geotrigger and app link: 2
                // gives false, true, false, and 0 gives all false. The related lists are read with
                // the same database before it closes.
                return new Some<>(new GeofenceNotification(cursor.getString(0), new Location(cursor
                        .getDouble(1), cursor.getDouble(2)), cursor.getString(3), timespans, cursor.getString(4),
                        cursor.getInt(5), cursor.getInt(6) == 1, cursor.getInt(7), cooldowns, cursor.getInt(8) == 1, cursor.getInt(8) == 2, cursor.getInt(8) == 3, segmentationIds, segmentationProperties));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } finally {
            db.close();
        }
    }

    @Override
    public void delete(final String id) {
        final SQLiteDatabase db = connection.open();
        try {

            // The table row goes first, then the related data for the same id; an unknown id
            // deletes no table row.
            db.delete(NOTIFICATION_TABLE_NAME, "remote_id = ?", new String[]{
                    id
            });

            // Geofence notification data
            notificationUtilDao.delete(id, db);

        } finally {
            db.close();
        }
    }

    @Override
    public void deleteAll() {
        final SQLiteDatabase db = connection.open();
        try {
            final List<String> notificationIds = new ArrayList<>();

            // The ids are collected before the table is emptied, because
            // notificationUtilDao.deleteAll needs them to remove the related data.
            final Cursor cursor = db.query(NOTIFICATION_TABLE_NAME, new String[]{"remote_id"}, null, null, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        notificationIds.add(cursor.getString(0));
                        cursor.moveToNext();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // A null where clause deletes every row.
            db.delete(NOTIFICATION_TABLE_NAME, null, null);

            notificationUtilDao.deleteAll(notificationIds, db);

        } finally {
            db.close();
        }
    }

    @Override
    public void clear() {
        // deleteAll opens and closes its own database before notificationUtilDao.clear runs.
        deleteAll();
        notificationUtilDao.clear();
    }

    @Override
    public Option<Double> findNearestDistance(final android.location.Location location,
                                              final boolean includeOffered) {
        // nearest stays None until the first notification is measured; nearestDistance starts at
        // Double.MAX_VALUE.
        Option<Double> nearest = None.getInstance();
        double nearestDistance = Double.MAX_VALUE;

        final SQLiteDatabase db = connection.open();

        final Set<GeofenceNotification> notifications;
        final Set<String> exitNotifications;

        try {
            // This calls the public findAllActive, which opens and closes its own database; the
            // distance loop runs after this database is closed and uses only the loaded objects.
            notifications = findAllActive(includeOffered);
            exitNotifications = notificationUtilDao.getEnteredNotifications();
        } finally {
            db.close();
        }

        for (GeofenceNotification notification : notifications) {
            final double distanceToCenter = DistanceCalculation.pointsToDistance(notification.getLocation()
                            .getLatitude(),
                    notification.getLocation().getLongitude(),
                    location.getLatitude(), location.getLongitude());

            final double distance;
            // For an exit-triggered notification whose id is among the entered ones, the distance
            // to the boundary is measured from inside: match range 100 and center 40 away give 60.
            // Otherwise it is measured from outside: range 100 and center 250 away give 150, and a
            // point inside the range gives 0.
            if (notification.isTriggerOnExit() && exitNotifications.contains(notification.getId())) {
                // We want to get notified on exit event and we are in range of the notification. The distance is then the match range - distance to center
                distance = Math.max(0,
                        notification.getMatchRange() - distanceToCenter);
            } else {
                distance = Math.max(0,
                        distanceToCenter - notification.getMatchRange());
            }


            // With no active notifications the result is None; otherwise it is the smallest
            // distance seen.
            if (nearest.isEmpty() || distance < nearestDistance) {
                nearest = new Some<>(distance);
                nearestDistance = distance;
            }
        }

        return nearest;
    }

    @Override
    public Set<GeofenceNotification> findAllActive(final boolean includeOffered) {
        final SQLiteDatabase db = connection.open();
        try {
            return findAllActive(includeOffered, db);
        } finally {
            db.close();
        }
    }

    private Set<GeofenceNotification> findAllActive(final boolean includeOffered,
                                                    final SQLiteDatabase db) {
        // includeOffered false adds the "offered = 0" filter; true returns offered and unoffered
        // rows alike.
        final Cursor cursor =
                db.query(NOTIFICATION_TABLE_NAME, new String[]{
                                "remote_id", "latitude", "longitude", "message", "data", "match_range",
                                "trigger_on_exit", "dwelling_minutes", "handler_type"
                        },
                        includeOffered ? null : "offered = 0",
                        null,
                        null,
                        null,
                        null);
        try {
            if (!cursor.moveToFirst()) {
                // Nothing in the database.
                return Collections.emptySet();
            }

            // Results
            final Set<GeofenceNotification> notifications = new HashSet<>();

            while (!cursor.isAfterLast()) {

                // Geofence notification data
                final String notificationId = cursor.getString(0);
                final List<Timespan> timespans =
                        notificationUtilDao.getTimespans(notificationId, db);
                final List<Cooldown> cooldowns =
                        notificationUtilDao.getCooldownGroups(notificationId, db);
                final List<String> segmentationIds =
                        notificationUtilDao.getSegmentationIds(notificationId, db);
                final List<ClientSegmentationProperty> segmentationProperties =
                        notificationUtilDao.getSegmentationProperties(notificationId, db);

                // A row is returned only if its timespans include the current time and its
                // segmentation properties are fulfilled.
                final boolean fulfilledTimespan =
                        notificationUtilDao.isTimespanNow(timespans);

                final boolean fulfilledSegmentationProperties =
                        notificationUtilDao.segmentationPropertiesFulfilled(segmentationProperties, db);

                // Rows failing either check are skipped, although their related lists have already
                // been loaded.
                if (fulfilledTimespan && fulfilledSegmentationProperties) {
                    final GeofenceNotification notification =
                            new GeofenceNotification(notificationId, new Location(cursor.getDouble(1),
                                    cursor.getDouble(2)), cursor.getString(3), timespans, cursor.getString(4),
                                    cursor.getInt(5), cursor.getInt(6) == 1, cursor.getInt(7), cooldowns, cursor.getInt(8) == 1, cursor.getInt(8) == 2, cursor.getInt(8) == 3, segmentationIds, segmentationProperties);
                    notifications.add(notification);
                }
                // The cursor advances for skipped rows too, so the loop always reaches the end.
                cursor.moveToNext();
            }

            return notifications;
        } finally {
            cursor.close();
        }
    }

}
