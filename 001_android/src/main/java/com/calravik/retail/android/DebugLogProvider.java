package com.calravik.retail.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.calravik.retail.android.internal.util.DebugSettingsHelper;
import com.calravik.retail.android.internal.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * <p>
 * Exposes the package's gzip-compressed debug log file to other apps.
 * </p>
 * <p>
 * Only works if debug-logging is enabled.
 * </p>
 * <p>
 * Only supports retrieving data.
 * </p>
 */
public class DebugLogProvider extends ContentProvider {
    private UriMatcher uriMatcher;
    private static final String LOG_TAG = "Plot/DebugLogProvider";

    private static final int GZIP_LOG_PATH = 1;


    @Override
    public boolean onCreate() {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        String authorityName = DebugSettingsHelper.getDebugLogProviderAuthorityName(getContext());
        // The wildcard matches any single path segment, so the exact file name is only enforced
        // later, in openLogFile.
        uriMatcher.addURI(authorityName, "gzip/*", GZIP_LOG_PATH);
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        switch (uriMatcher.match(uri)) {
            case GZIP_LOG_PATH:
                // Checked on every call, so enabling or disabling debug logging takes effect
                // without recreating the provider.
                if (!DebugSettingsHelper.isDebugEnabled(getContext())) {
                    String errorMessage = "Cannot retrieve log. Debug logging not enabled";
                    Logger.debug(LOG_TAG, errorMessage);
                    throw new FileNotFoundException(errorMessage);
                }
                // Any mode containing w, such as "w", "rw" or "wt", is refused; "r" passes.
                if (mode.contains("w")) {
                    String errorMessage = "Cannot open file for writing.";
                    Logger.debug(LOG_TAG, errorMessage);
                    throw new FileNotFoundException(errorMessage);
                }
                return openLogFile(uri);
            default:
                String errorMessage = "Unsupported uri: " + uri.toString();
                Logger.debug(LOG_TAG, errorMessage);
                throw new FileNotFoundException(errorMessage);
        }
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case GZIP_LOG_PATH:
                return "application/x-gzip-compressed";
            default:
                return null;
        }
    }

    private ParcelFileDescriptor openLogFile(Uri uri) throws FileNotFoundException {
        String filename = uri.getLastPathSegment();
        // Exact comparison, so any other last segment is rejected, even one naming a different
        // file in the cache directory.
        if (!"plotdebug.log.gz".equals(filename)) {
            throw new FileNotFoundException("Log not available: " + filename);
        }
        String filepath = getContext().getCacheDir() + File.separator + "plotdebug.log.gz";
        // Opening throws FileNotFoundException if the log file does not exist yet.
        return ParcelFileDescriptor.open(new File(filepath), ParcelFileDescriptor.MODE_READ_ONLY);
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
