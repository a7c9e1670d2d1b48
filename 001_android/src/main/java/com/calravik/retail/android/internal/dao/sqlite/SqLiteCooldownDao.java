/*
 * Stores one last-match timestamp per cooldown group in a SQLite table whose primary key is the
 * group name, going through the shared SqLiteConnectionHelper on every call. The constructor
 * registers the table's creation and upgrade steps, and each method opens a database reference and
 * closes it in a finally block. getCooldownPeriods returns all groups as CooldownRow values,
 * lastMatchTimestamp looks up one group, setLastMatchTimestamp writes or overwrites it, and
 * clearLastMatchTimestamps empties the table.
 */
package com.calravik.retail.android.internal.dao.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.dao.CooldownDao;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SqLiteCooldownDao implements CooldownDao {
	private static final String LOG_TAG = "Plot/SqLiteCooldownDao";

	/**
	 * Read-only pair of a group and its last match time; the private constructor means only this
	 * DAO creates them.
	 */
	public static class CooldownRow {
		private final long lastMatchTimestamp;
		private final String group;

		private CooldownRow(long lastMatchTimestamp, String group) {
			this.lastMatchTimestamp = lastMatchTimestamp;
			this.group = group;
		}

		public long getLastMatchTimestamp() {
			return lastMatchTimestamp;
		}

		public String getGroup() {
			return group;
		}
	}

	private static final String COOLDOWN_TABLE_NAME = "cooldown";

	private static final String COOLDOWN_TABLE_CREATE = "CREATE TABLE "
			+ COOLDOWN_TABLE_NAME
			+ " ( cooldown_group TEXT PRIMARY KEY, last_match_timestamp INTEGER);";

	private final SqLiteConnectionHelper connection;

	public SqLiteCooldownDao(SqLiteConnectionHelper connection) {
		this.connection = connection;
		this.connection.registerOpenListener(new SqLiteOpenListener() {

			@Override
			public void onCreate(SQLiteDatabase db) {
				Logger.debug(LOG_TAG, "Creating table %s", COOLDOWN_TABLE_NAME);
				// Dropping before creating lets the upgrade path below rebuild the table from
				// scratch.
				db.execSQL("DROP TABLE IF EXISTS " + COOLDOWN_TABLE_NAME + ";");
				db.execSQL(COOLDOWN_TABLE_CREATE);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				// Databases older than version 8 lose their stored timestamps; newer ones keep the
				// table unchanged.
				if (oldVersion < 8) {
					onCreate(db);
				}
			}
		});
	}

	public List<CooldownRow> getCooldownPeriods() {
		final SQLiteDatabase db = connection.open();
		try {
			final Cursor c = db.query(COOLDOWN_TABLE_NAME,
					new String[] { "last_match_timestamp", "cooldown_group" },
					null, null, null, null, null);

			try {
				if (c.moveToFirst()) {
					List<CooldownRow> cooldowns = new ArrayList<>();
					do {
						// Indexes follow the projection above: 0 is the timestamp, 1 the group.
						CooldownRow row = new CooldownRow(c.getLong(0), c.getString(1));
						cooldowns.add(row);
					} while (c.moveToNext());

					return cooldowns;
				} else {
					// An empty table yields an immutable empty list rather than a new ArrayList.
					return Collections.emptyList();
				}
			} finally {
				c.close();
			}
		} finally {
			db.close();
		}
	}

	@Override
	public Option<Long> lastMatchTimestamp(String cooldownGroup) {
		final SQLiteDatabase db = connection.open();
		try {
			Cursor c = null;
			try {
				c = db.query(COOLDOWN_TABLE_NAME,
						new String[] { "last_match_timestamp" }, "cooldown_group = ?",
						new String[] { cooldownGroup }, null, null, null);

				// The primary key allows at most one row per group, so the first row is the only
				// one; None means the group has no stored timestamp, as after
				// clearLastMatchTimestamps.
				if (c.moveToFirst()) {
					return new Some<Long>(c.getLong(0));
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
	public void setLastMatchTimestamp(String cooldownGroup, long timestamp) {
		final SQLiteDatabase db = connection.open();
		try {
			ContentValues values = new ContentValues();

			values.put("cooldown_group", cooldownGroup);
			values.put("last_match_timestamp", timestamp);

			// replace removes any row with the same cooldown_group before inserting, so this both
			// creates and overwrites a group's timestamp.
			db.replace(COOLDOWN_TABLE_NAME, null, values);
		} finally {
			db.close();
		}
	}

	@Override
	public void clearLastMatchTimestamps() {
		SQLiteDatabase db = connection.open();
		try {
			db.delete(COOLDOWN_TABLE_NAME, null, null);
		} finally {
			db.close();
		}
	}
}
