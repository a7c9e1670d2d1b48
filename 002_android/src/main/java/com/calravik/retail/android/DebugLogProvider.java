/*
 * Content provider that serves a gzipped debug log from the app cache directory for reading, under
 * one URI pattern whose authority comes from DebugSettings. onCreate builds the matcher, and
 * openFile and getType both consult it. openFile refuses writes and any name but the single known
 * log. The query, insert, delete and update methods do nothing.
 */
package com.calravik.retail.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.calravik.retail.android.internal.util.DebugSettings;

import java.io.File;
import java.io.FileNotFoundException;

public class DebugLogProvider extends ContentProvider {
	private UriMatcher uriMatcher;

	@Override
	public boolean onCreate() {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		String providerName = DebugSettings.getDebugLogProviderName(getContext());
		// Match code 1 is the only one handled; openFile and getType both switch on it, so any
		// other URI falls to their default branches.
		uriMatcher.addURI(providerName, "gzip/*", 1);
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
		switch (uriMatcher.match(uri)) {
			case 1:
				if (!DebugSettings.isDebugBuild(getContext()))
					throw new FileNotFoundException("Cannot retrieve log. Debug logging not enabled");

				// Any mode containing w, such as "w", "rw" or "wt", is refused before the file is
				// touched.
				if (mode.contains("w")) {
					throw new FileNotFoundException("Cannot open file for writing.");
				}

				return openLogFile(uri);

			default:
				throw new FileNotFoundException("Unsupported uri: ".concat(uri.toString()));
		}
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
			case 1:
				return "application/x-gzip-compressed";

			default:
				return null;
		}
	}

	/**
	 * Opens the gzipped debug log named by the given URI and returns a read-only file descriptor.
	 */
	private ParcelFileDescriptor openLogFile(Uri uri) throws FileNotFoundException {
		String logName = uri.getLastPathSegment();
		// Only this exact name is accepted, and the path below is built from the constant rather
		// than from the URI segment.
		if (!"plotdebug.log.gz".equals(logName)) {
			throw new FileNotFoundException("Log not available: " + logName);
		}

		String path = getContext().getCacheDir() + File.separator + "plotdebug.log.gz";
		File logFile = new File(path);

		return ParcelFileDescriptor.open(logFile, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
