/*
 * Wraps an Android Cursor so row values are read by column name instead of by position, and turns
 * a whole result into a list through a RowReader callback.
 */
package com.calravik.retail.android.internal.dao.sqlite;

import android.database.Cursor;

import com.calravik.retail.android.internal.util.ValidateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class CursorReader {
	private final Map<String, Integer> columns;

	private final Cursor cursor;

	public CursorReader(String[] columns, Cursor cursor) {
		ValidateUtil.requireNotNull(columns);
		ValidateUtil.requireNotNull(cursor);

		// Each name maps to its position in the given array, so the array must list columns in the
		// same order as the query projection; a repeated name keeps its last position.
		this.columns = new HashMap<>(columns.length);

		for (int i = 0; i < columns.length; i++) {
			this.columns.put(columns[i], i);
		}

		this.cursor = cursor;
	}

	private int getColumnIndex(String key) {
		Integer columnIndex = columns.get(key);
		if (columnIndex == null) {
			throw new IllegalArgumentException("Unable to find column: " + key);
		}

		return columnIndex;
	}

	public int getInt(String key) {
		return cursor.getInt(getColumnIndex(key));
	}

	public String getString(String key) {
		return cursor.getString(getColumnIndex(key));
	}

	public long getLong(String key) {
		return cursor.getLong(getColumnIndex(key));
	}

	/**
	 * Checks for SQL NULL first so the caller gets defaultValue instead of whatever getLong yields
	 * for a null column.
	 */
	public long getLong(String key, int defaultValue) {
		int columnIndex = getColumnIndex(key);
		if (cursor.isNull(columnIndex)) {
			return defaultValue;
		} else {
			return getLong(key);
		}
	}

	public double getDouble(String key) {
		return cursor.getDouble(getColumnIndex(key));
	}

	public double getDouble(String key, double defaultValue) {
		int columnIndex = getColumnIndex(key);
		if (cursor.isNull(columnIndex)) {
			return defaultValue;
		} else {
			return getDouble(key);
		}
	}

	/**
	 * Iterates over the cursor rows with the RowReader
	 * @return A list containing all read objects or the empty list
	 */
	public <T> ArrayList<T> readToList(RowReader<? extends T> rowParser) {
		// The cursor is closed in every case, including when readRow throws, so readToList can run
		// only once per reader; readRow sees this reader positioned on the current row.
		try {
			boolean hasStart = cursor.moveToFirst();
			if (hasStart) {
				ArrayList<T> items = new ArrayList<>();
				do {
					T item = rowParser.readRow(this);
					items.add(item);
				} while (cursor.moveToNext());

				return items;
			} else { //empty
				return new ArrayList<T>(0);
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * Callback that builds one item from the row the reader is currently on.
	 */
	interface RowReader<T> {
		T readRow(CursorReader row);
	}

}
