/*
 * Opens one shared SQLiteDatabase for the DAOs, creates or upgrades its schema on first open
 * through the registered SqLiteOpenListener callbacks, and hands out extra references while it
 * stays open. A lock serializes open, so only one caller at a time opens or upgrades the database.
 * Each open has to be balanced by a close on the returned database, which releases one reference.
 */
package com.calravik.retail.android.internal.dao.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.calravik.retail.android.internal.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Simplified version of android.database.sqlite.SQLiteOpenHelper.
 * Opening the database is synchronized and an already open
 * database is shared by acquiring a new reference.
 */
public final class SqLiteConnectionHelper {
	private static final String LOG_TAG = "Plot/SqLiteConnection";

	private final boolean threadCheck;

	private final Context context;
	private final int newVersion;
	private final String databaseName;
	private final List<SqLiteOpenListener> openListeners;
	private final Lock lock = new ReentrantLock();

	private SQLiteDatabase db;

	public SqLiteConnectionHelper(Context context, String databaseName, int newVersion, boolean threadCheck) {
		this.newVersion = newVersion;
		this.databaseName = databaseName;
		this.context = context;
		openListeners = new ArrayList<SqLiteOpenListener>();
		this.threadCheck = threadCheck;
	}

	public SQLiteDatabase open() {
		if (threadCheck && Looper.getMainLooper().getThread() == Thread.currentThread()) {
			throw new IllegalStateException("Cannot use DB from main thread");
		}

		lock.lock();
		try {
			if (db != null && db.isOpen()) {
				// Each caller's close releases only its own reference, so the database stays
				// usable for the others.
				db.acquireReference();
				return db;
			}

			db = context.openOrCreateDatabase(databaseName, SQLiteDatabase.CREATE_IF_NECESSARY, null);
			final int dbVersion = db.getVersion();
			Logger.debug(LOG_TAG, "DB version: %d, new version: %d", dbVersion, newVersion);
			// A database at or above newVersion is used as it is; there is no downgrade step.
			if (dbVersion < newVersion) {
				Logger.info(LOG_TAG, "Upgrade from DB version: %d to new version: %d", dbVersion, newVersion);
				try {
					upgrade(db, dbVersion);
				} catch (RuntimeException e) {
					// Closed and dropped, so the next open retries the upgrade
					db.close();
					db = null;
					throw e;
				}
			}

			return db;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Listeners run in registration order, and one registered after the database was created or
	 * upgraded never receives those callbacks.
	 */
	public void registerOpenListener(SqLiteOpenListener openListener) {
		openListeners.add(openListener);
	}

	private void onCreate(SQLiteDatabase sqLiteDatabase) {
		Logger.debug(LOG_TAG, "onCreate");
		for (SqLiteOpenListener openListener : openListeners) {
			openListener.onCreate(sqLiteDatabase);
		}
	}

	private void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
		Logger.debug(LOG_TAG, "onUpgrade");
		for (SqLiteOpenListener openListener : openListeners) {
			openListener.onUpgrade(sqLiteDatabase, oldVersion, newVersion);
		}
	}

	/**
	 * A fresh database reports version 0 and gets onCreate from every listener; older ones get
	 * onUpgrade. The version is written only after all listeners succeed, so a failing listener
	 * leaves the old version in place for the next attempt.
	 */
	private void upgrade(final SQLiteDatabase db, final int oldVersion) {
		if (oldVersion < 1) {
			onCreate(db);
		} else {
			onUpgrade(db, oldVersion, newVersion);
		}
		db.setVersion(newVersion);
	}
}
