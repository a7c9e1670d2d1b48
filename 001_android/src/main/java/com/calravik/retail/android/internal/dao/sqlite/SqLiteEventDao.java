/*
 * Persists events in an SQLite table of id, type, formatted date and JSON-encoded extra map, and
 * reads them back as Event objects. Each public method opens its own database through the shared
 * connection helper and closes it in a finally block. log writes a row only while the
 * stored-events setting is true or unset, then trims "location_acquired" and "error" rows to their
 * configured limits. findAll reverses the encoding, and delete and deleteAll remove rows. The
 * schema comes from an open listener registered in the constructor.
 */
package com.calravik.retail.android.internal.dao.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.dao.EventDao;
import com.calravik.retail.android.internal.dao.InternalSettingsDao;
import com.calravik.retail.android.internal.model.Event;
import com.calravik.retail.android.internal.util.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class SqLiteEventDao implements EventDao {

    private static final String LOG_TAG = "Plot/SqLiteEventDao";

    private static final String TABLE_NAME = "events";

    // Sync with table name when editing!
    private static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + " ( " +

            "id TEXT, " +

            " type TEXT, " +
            "date TEXT, " +
            "extra TEXT )";

    /**
     * The unique index on id makes a second insert with an existing id fail; SQLiteDatabase.insert
     * then returns -1 instead of throwing, so the first row stays.
     */
    private static final String INDEX_CREATE =
            "CREATE UNIQUE INDEX IF NOT EXISTS " + TABLE_NAME + "_remote_id_idx ON " + TABLE_NAME +
                    "(id)";

    /**
     * Supports the "type = ?" filters used when trimming events of one type.
     */
    private static final String TYPE_INDEX_CREATE =
            "CREATE INDEX IF NOT EXISTS " + TABLE_NAME + "_type_idx ON " + TABLE_NAME +
                    "(type)";

    /**
     * Fixed-width, most-significant-field-first pattern, so comparing the stored TEXT orders rows
     * by time; the ORDER BY date in limitEventsOfType depends on this.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    private final SqLiteConnectionHelper connection;
    /**
     * Maximum number of "error" rows kept after each error event is logged; locationAcquiredLimit
     * does the same for "location_acquired".
     */
    private final int errorLimit;
    private final int locationAcquiredLimit;
    private final InternalSettingsDao internalSettingsDao;

    public SqLiteEventDao(final SqLiteConnectionHelper connection, final int errorLimit,
                          final int locationAcquiredLimit,
                          final InternalSettingsDao internalSettingsDao) {
        this.connection = connection;
        this.errorLimit = errorLimit;
        this.locationAcquiredLimit = locationAcquiredLimit;
        this.internalSettingsDao = internalSettingsDao;

        // onCreate drops any existing events table before recreating it with both indexes.
        // onUpgrade is empty, so the table is left untouched on a version change.
        connection.registerOpenListener(new SqLiteOpenListener() {
            @Override
            public void onCreate(final SQLiteDatabase db) {
                Logger.debug(LOG_TAG, "Creating table %s ", TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                db.execSQL(TABLE_CREATE);
                db.execSQL(INDEX_CREATE);
                db.execSQL(TYPE_INDEX_CREATE);
            }

            @Override
            public void onUpgrade(final SQLiteDatabase sqLiteDatabase, final int oldVersion,
                                  final int newVersion) {
            }
        });
    }

    @Override
    public void delete(final Collection<Event> events) {
        SQLiteDatabase db = connection.open();
        try {
            String[] eventsIds = new String[events.size()];
            int i = 0;

            for (Event event : events) {
                eventsIds[i] = event.getId();
                i++;
            }

            // One "?" per id binds every id as an argument rather than splicing it into the SQL;
            // three events give "id IN (?, ?, ?)".
            db.delete(TABLE_NAME, "id IN (" + makePlaceholders(eventsIds.length) + ")", eventsIds);

        } finally {
            db.close();
        }
    }

    @Override
    public void deleteAll() {
        SQLiteDatabase db = connection.open();
        try {
            // A where clause of "1" is true for every row.
            db.delete(TABLE_NAME, "1", null);
        } finally {
            db.close();
        }
    }

    @Override
    public Set<Event> findAll() {


        // A new formatter on each call, because SimpleDateFormat keeps mutable state and is not
        // thread-safe. The pattern and locale must match those in log so stored dates parse back.
        final SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
        final SQLiteDatabase db = connection.open();
        try {
            final Cursor cursor = db.query(TABLE_NAME, new String[]{
                    "id", "type", "date", "extra",
            }, null, null, null, null, null);
            try {
                // An empty table yields an immutable empty set; otherwise a mutable HashSet is
                // returned.
                if (!cursor.moveToFirst()) {
                    // Nothing in the database.
                    return Collections.emptySet();
                }

                Set<Event> events = new HashSet<>();

                while (!cursor.isAfterLast()) {
                    final Map<String, String> extra;
                    // A NULL extra column comes from log storing an empty map, so it maps back to
                    // an empty map. Column indexes follow the projection order id, type, date,
                    // extra.
                    if (!cursor.isNull(3)) {
                        extra = jsonToExtra(cursor.getString(3));
                    } else {
                        extra = new HashMap<>();
                    }

                    final Event event = new Event(cursor.getString(0), cursor.getString(1),
                            dateFormat.parse(cursor.getString(2)), extra);
                    events.add(event);
                    cursor.moveToNext();
                }

                return events;
            } catch (JSONException e) {
                // JSON and date errors are rethrown unchecked, so one malformed row fails the
                // whole read.
                throw new RuntimeException("Marshalling error", e);
            } catch (ParseException e) {
                throw new RuntimeException("Unable to parse date", e);
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
    }

    @Override
    public void log(final String id, final String type, final Date date,
                    final Map<String, String> extra) {

        // An unset setting counts as true, so events are stored by default; only an explicit false
        // skips the insert.
        if (!internalSettingsDao.getStoreEvents().getOrElse(true)) {
            Logger.debug(LOG_TAG, "Ignoring logging of event: %s Data: %s", type, extra);
            return;
        }

        Logger.debug(LOG_TAG, "Logging event with type: %s", type);

        final SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
        final SQLiteDatabase db = connection.open();
        try {
            final ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("type", type);
            values.put("date", dateFormat.format(date));
            // An empty map is stored as NULL rather than as "{}".
            if (extra.isEmpty()) {
                values.putNull("extra");
            } else {
                try {
                    values.put("extra", extraToJSON(extra));
                } catch (JSONException e) {
                    throw new RuntimeException("Marshalling error", e);
                }
            }
            db.insert(TABLE_NAME, null, values);

            // Trimming runs after the insert on the same open database, so the new row counts
            // toward the limit and, being newest, is normally kept.
            if ("location_acquired".equals(type)) {
                limitEventsOfType("location_acquired", locationAcquiredLimit, db);
            }

            if ("error".equals(type)) {
                limitEventsOfType("error", errorLimit, db);
            }

        } finally {
            db.close();
        }
    }

    @Override
    public void log(String id, String type, Date date) {
        log(id, type, date, Collections.<String, String>emptyMap());
    }

    /**
     * Deletes each row of the given type whose id is not among the newest limit rows of that type;
     * with limit 3 and five "error" rows, the two with the oldest dates go. The limit is bound as
     * a string argument for the LIMIT clause.
     */
    private void limitEventsOfType(final String type, final int limit, final SQLiteDatabase db) {
        final String[] args = new String[]{
                type, Integer.toString(limit), type
        };
        db.delete(TABLE_NAME,
                "id NOT IN(SELECT id FROM " + TABLE_NAME + " WHERE type = ? ORDER BY date DESC LIMIT ?)" +
                        " AND type = ?",
                args);
    }

    /**
     * Each entry becomes a JSON string property; JSONObject.put with a null value removes the key,
     * so null values are not stored.
     */
    private String extraToJSON(final Map<String, String> extra) throws JSONException {
        final JSONObject object = new JSONObject();
        for (final Map.Entry<String, String> entry : extra.entrySet()) {
            object.put(entry.getKey(), entry.getValue());
        }
        return object.toString();
    }

    /**
     * getString converts any JSON value to its string form, so every value read back is a String.
     */
    private Map<String, String> jsonToExtra(final String json) throws JSONException {
        final Map<String, String> extra = new HashMap<>();
        final JSONObject object = new JSONObject(json);
        for (final Iterator<String> keysIterator = object.keys(); keysIterator.hasNext(); ) {
            final String key = keysIterator.next();
            final String value = object.getString(key);
            extra.put(key, value);
        }
        return extra;
    }

    /**
     * Builds len comma-separated question marks; a len of 0 yields an empty string.
     */
    private String makePlaceholders(int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            if (i > 0) sb.append(", ");
            sb.append('?');
        }
        return sb.toString();
    }

}
