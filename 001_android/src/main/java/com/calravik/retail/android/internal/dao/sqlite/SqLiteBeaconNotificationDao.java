/*
 * Persists beacon notifications in a SQLite table keyed by remote id and rebuilds them as
 * BeaconNotification objects, together with their timespans, cooldown groups and segmentation
 * data, which NotificationUtilDao writes and reads on the same database handle. The constructor
 * registers the table's create and upgrade steps with the shared SqLiteConnectionHelper, so it has
 * to be built before the first open that creates or upgrades the database. Each public method
 * opens a reference through the helper and closes it in a finally block. findAllActive adds
 * filtering by offered state, current timespan and segmentation properties.
 */
package com.calravik.retail.android.internal.dao.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.dao.BeaconNotificationDao;
import com.calravik.retail.android.internal.dao.NotificationUtilDao;
import com.calravik.retail.android.internal.model.BeaconNotification;
import com.calravik.retail.android.internal.model.ClientSegmentationProperty;
import com.calravik.retail.android.internal.model.Cooldown;
import com.calravik.retail.android.internal.model.Notification;
import com.calravik.retail.android.internal.model.Timespan;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class SqLiteBeaconNotificationDao implements BeaconNotificationDao {
	private static final String LOG_TAG = "Plot/SqLiteBeaconDao";

	private static final String BEACON_TABLE_NAME = "beacons";

	private static final String BEACON_TABLE_CREATE = "CREATE TABLE "
			+ BEACON_TABLE_NAME + " ("
			+ " id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ " remote_id TEXT, "
			+ "major_id INTEGER, "
			+ "minor_id INTEGER, "

			+ "message TEXT, "
			+ "shown INTEGER, "
			+ "data TEXT, "

			+ "match_range INTEGER, "
			+ "trigger_on_exit INTEGER, "
			+ "dwelling_minutes INTEGER, "
			+ "handler_type INTEGER, "
			+ "offered INTEGER"
			+ ");";

	/**
	 * The unique index keeps one row per remote_id, which the update-then-insert in saveBeacon and
	 * the single-row read in find rely on.
	 */
	private static final String INDEX_CREATE = "CREATE UNIQUE INDEX IF NOT EXISTS beacons_remote_id_idx ON " + BEACON_TABLE_NAME + "(remote_id)";

	/**
	 * Codes stored in handler_type; find and findAllActive turn them back into the three
	 * notification flags.
	 */
	private static final int HANDLER_TYPE_REGULAR = 0;
	private static final int HANDLER_TYPE_LANDINGPAGE = 1;
	private static final int HANDLER_TYPE_GEOTRIGGER = 2;
	private static final int HANDLER_TYPE_APPLINK = 3;

	private final NotificationUtilDao notificationUtilDao;
	private final SqLiteConnectionHelper connection;

	/**
	 * Flags are checked in a fixed order, so a notification marked both landing page and
	 * geotrigger is stored as landing page and reads back with only that flag set.
	 */
	private int getHandlerTypeId(Notification notification) {
		if (notification.isLandingPageNotification()) {
			return HANDLER_TYPE_LANDINGPAGE;
		} else if (notification.isGeotrigger()) {
			return HANDLER_TYPE_GEOTRIGGER;
		} else if (notification.isAppLinkNotification()) {
			return HANDLER_TYPE_APPLINK;
		} else { //regular
			return HANDLER_TYPE_REGULAR;
		}
	}

	public SqLiteBeaconNotificationDao(NotificationUtilDao notificationUtilDao, SqLiteConnectionHelper connection) {
		this.notificationUtilDao = notificationUtilDao;
		this.connection = connection;
		this.connection.registerOpenListener(new SqLiteOpenListener() {
			@Override
			public void onCreate(SQLiteDatabase db) {
				Logger.debug(LOG_TAG, "Creating table %s", BEACON_TABLE_NAME);
				// Dropping first lets the rebuild from an old version below start from an empty
				// table.
				db.execSQL("DROP TABLE IF EXISTS " + BEACON_TABLE_NAME + ";");
				db.execSQL(BEACON_TABLE_CREATE);
				db.execSQL(INDEX_CREATE);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				// Version 9 only lacks handler_type, so the column is added and existing rows
				// become regular; anything older is dropped and rebuilt, losing stored beacons,
				// and versions above 9 are left unchanged.
				if (oldVersion == 9) {
					Logger.debug(LOG_TAG, "Upgrading %s", BEACON_TABLE_NAME);
					db.execSQL("ALTER TABLE " + BEACON_TABLE_NAME + " ADD COLUMN handler_type INTEGER NOT NULL DEFAULT " + HANDLER_TYPE_REGULAR + ";");
				} else if (oldVersion < 9) {
					onCreate(db);
				}
			}
		});
	}

	@Override
	public void save(List<BeaconNotification> notifications) {
		SQLiteDatabase db = connection.open();
		try {
			for (BeaconNotification notification : notifications) {
				saveBeacon(notification, db);
			}
		} finally {
			db.close();
		}
	}

	private void saveBeacon(BeaconNotification notification, SQLiteDatabase db) {
		ContentValues cv = new ContentValues();

		cv.put("major_id", notification.getMajorId());
		// An absent minor id is stored as SQL NULL, which find and findAllActive read back as
		// None.
		cv.put("minor_id", notification.getMinorId().isEmpty() ? null : notification.getMinorId().get());
		cv.put("message", notification.getMessage());
		cv.put("data", notification.getData());
		cv.put("match_range", notification.getMatchRange());
		// Every save resets offered to 0, so a re-saved beacon can be offered again.
		cv.put("offered", 0);
		cv.put("trigger_on_exit", notification.isTriggerOnExit() ? 1 : 0);
		cv.put("dwelling_minutes", notification.getDwellingMinutes());
		cv.put("handler_type", getHandlerTypeId(notification));

		// Update first; when no row matched, remote_id is added to the values and the row is
		// inserted. remote_id is set only on the insert path because the update already selects by
		// it.
		int rows = db.update(BEACON_TABLE_NAME, cv, "remote_id = ?", new String[] { notification.getId() });
		if (rows != 1) {
			cv.put("remote_id", notification.getId());
			db.insert(BEACON_TABLE_NAME, null, cv);
		}

		// Related data is written on the same handle before save closes it.
		notificationUtilDao.saveBeaconNotificationUtil(notification, db);
	}

	@Override
	public void setOffered(String id, boolean offered) {
		SQLiteDatabase db = connection.open();
		try {
			ContentValues cv = new ContentValues();
			cv.put("offered", offered ? 1 : 0);
			// An unknown id updates no rows and is ignored.
			db.update(BEACON_TABLE_NAME, cv, "remote_id = ?", new String[] { id });
		} finally {
			db.close();
		}
	}

	@Override
	public boolean exists(String id) {
		SQLiteDatabase db = connection.open();
		try {
			Cursor c = null;
			try {
				c = db.query(BEACON_TABLE_NAME, new String[] { "remote_id" }, "remote_id = ?", new String[] { id }, null, null, null);

				// True when at least one row matches the id.
				return c.moveToFirst();
			} finally {
				if (c != null) {
					c.close();
				}
			}
		} finally {
			db.close();
		}
	}

	@Override
	public Option<BeaconNotification> find(String id) {
		SQLiteDatabase db = connection.open();
		try {
			Cursor c = null;
			try {
				// The numbered comments in the projection give the cursor index of each column
				// read below.
				c = db.query(BEACON_TABLE_NAME,
						new String[] {
								//0
								"remote_id",
								//1
								"major_id", "minor_id",
								//3
								"message", "data",
								//5
								"match_range", "trigger_on_exit", "dwelling_minutes",
								//8
								"handler_type"
						},
						"remote_id = ?",
						new String[] { id },
						null, null, null);

				// Only the first row is read; the unique index makes it the only one.
				if (c.moveToFirst()) {
					String notificationId = c.getString(0);
					List<Timespan> timespans = notificationUtilDao.getTimespans(notificationId, db);
					List<Cooldown> cooldowns = notificationUtilDao.getCooldownGroups(notificationId, db);
					List<String> segmentationIds = notificationUtilDao.getSegmentationIds(notificationId, db);
					List<ClientSegmentationProperty> properties = notificationUtilDao.getSegmentationProperties(notificationId, db);

					// trigger_on_exit counts as true only when stored as 1, and each handler flag
					// is true only for its own code, so an unknown code reads back as a regular
					// notification.
					BeaconNotification beaconNotification = new BeaconNotification(
							notificationId,

							c.getInt(1),
							c.isNull(2) ? None.<Integer>getInstance() : new Some<>(c.getInt(2)),

							c.getString(3),
							timespans,
							c.getString(4),

							c.getInt(5),
							c.getInt(6) == 1,
							c.getInt(7),
							cooldowns,

							c.getInt(8) == HANDLER_TYPE_LANDINGPAGE, //isLandingPageNotification
							c.getInt(8) == HANDLER_TYPE_GEOTRIGGER, //isGeotrigger
							c.getInt(8) == HANDLER_TYPE_APPLINK, //isAppLinkNotification
							segmentationIds,
							properties
					);
					return new Some<BeaconNotification>(beaconNotification);
				} else {
					return None.getInstance();
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
		} finally {
			db.close();
		}
	}

	@Override
	public void delete(String id) {
		SQLiteDatabase db = connection.open();
		try {
			db.delete(BEACON_TABLE_NAME, "remote_id = ?", new String[] { id });

			// Related rows are removed under the same id even when no beacon row existed.
			notificationUtilDao.delete(id, db);
		} finally {
			db.close();
		}
	}

	@Override
	public void deleteAll() {
		SQLiteDatabase db = connection.open();
		try {
			Cursor c = null;
			//Collect the ids of all beacons before deleting them
			final String[] cols = new String[] { "remote_id" };
			List<String> ids = new ArrayList<>();
			try {
				c = db.query(BEACON_TABLE_NAME, cols, null, null, null, null, null);

				if (c.moveToFirst()) {
					while (!c.isAfterLast()) {
						ids.add(c.getString(0));
						c.moveToNext();
					}
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}

			// Rows are deleted only after the id cursor is closed; notificationUtilDao then
			// removes the related data for exactly the collected ids.
			db.delete(BEACON_TABLE_NAME, null, null);
			notificationUtilDao.deleteAll(ids, db);
		} finally {
			db.close();
		}
	}

	@Override
	public void clear() {
		// deleteAll opens and closes its own reference; notificationUtilDao.clear runs afterwards
		// with no handle passed in.
		deleteAll();
		notificationUtilDao.clear();
	}

	@Override
	public Set<BeaconNotification> findAllActive(boolean includeOffered) {
		SQLiteDatabase db = connection.open();
		try {
			// The database is closed only after the whole set is built, because the private
			// overload reads related data row by row.
			return findAllActive(includeOffered, db);
		} finally {
			db.close();
		}
	}

	/**
	 * Without includeOffered only rows with offered = 0 are read. Each row's related lists are
	 * loaded first, and the row is kept only if notificationUtilDao reports its timespans as
	 * current and its segmentation properties as fulfilled; rows failing either check are skipped,
	 * not deleted.
	 */
	private Set<BeaconNotification> findAllActive(boolean includeOffered, SQLiteDatabase db) {
		Cursor c = db.query(
				BEACON_TABLE_NAME,
				new String[] {
						//0
						"remote_id",
						//1
						"major_id", "minor_id",
						//3
						"message", "data",
						//5
						"match_range", "trigger_on_exit", "dwelling_minutes",
						//8
						"handler_type"
				},
				includeOffered ? null : "offered = 0",
				null,
				null, null, null);

		try {
			if (c.moveToFirst()) {
				final HashSet<BeaconNotification> beacons = new HashSet<>();
				while (!c.isAfterLast()) {
					List<Timespan> timespans = notificationUtilDao.getTimespans(c.getString(0), db);
					List<Cooldown> cooldowns = notificationUtilDao.getCooldownGroups(c.getString(0), db);
					List<String> segmentationIds = notificationUtilDao.getSegmentationIds(c.getString(0), db);
					List<ClientSegmentationProperty> properties = notificationUtilDao.getSegmentationProperties(c.getString(0), db);

					if (notificationUtilDao.isTimespanNow(timespans) && notificationUtilDao.segmentationPropertiesFulfilled(properties, db)) {
						BeaconNotification beaconNotification = new BeaconNotification(
								c.getString(0),

								c.getInt(1), c.isNull(2) ? None.<Integer>getInstance() : new Some<>(c.getInt(2)),

								c.getString(3),
								timespans,
								c.getString(4),

								c.getInt(5), c.getInt(6) == 1, c.getInt(7),
								cooldowns,

								c.getInt(8) == HANDLER_TYPE_LANDINGPAGE, //isLandingPageNotification
								c.getInt(8) == HANDLER_TYPE_GEOTRIGGER, //isGeotrigger
								c.getInt(8) == HANDLER_TYPE_APPLINK, //isAppLinkNotification
								segmentationIds,
								properties
						);

						beacons.add(beaconNotification);
					}

					c.moveToNext();
				}

				return beacons;
			} else {
				// The shared empty set cannot be modified, unlike the HashSet returned when rows
				// exist.
				return Collections.emptySet();
			}

		} finally {
			c.close();
		}
	}
}
