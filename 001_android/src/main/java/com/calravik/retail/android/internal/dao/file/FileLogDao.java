/*
 * Appends each log call as a line to one fixed file, creating the file when it is missing, and
 * adds a full stack trace after the line when a throwable is given. The four level methods only
 * choose the level label; appendLog formats and writes. A call made on the main thread is passed
 * to a background task that calls appendLog again, so the file is not written on the main thread.
 * I/O failures are swallowed, and only the first one is reported to the platform log.
 */
package com.calravik.retail.android.internal.dao.file;

import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import com.calravik.retail.android.internal.dao.LogDao;
import com.calravik.retail.android.internal.util.AsyncTaskCompat;
import com.calravik.retail.android.internal.util.Option;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;

/**
 * Implementation of LogDao that appends log messages to file.
 */
public final class FileLogDao implements LogDao {
    private static final String LOG_TAG = "Plot/FileLogDao";

    /**
     * Set by the first creation or write failure, after which further failures are not reported;
     * it is never reset.
     */
    private boolean loggedIoError = false;
    private String filePath;

    public FileLogDao(String filePath) {
        if (filePath == null) {
            throw new IllegalArgumentException("Filename needs to be supplied");
        }
        this.filePath = filePath;
    }

    private void appendLog(final String description, final String tag, final String message, final Option<Throwable> throwable) {
        // When called from the main thread, write the file on a background thread.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            // On the background thread this same check fails, so the task's call falls through to
            // the write below.
            final AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    appendLog(description, tag, message, throwable);
                    return null;
                }
            };

            AsyncTaskCompat.execute(asyncTask);
            return;
        }

        Date now = new Date();

        // The line is the local date-time text, the level, the tag, then two spaces before the
        // message, for example "<time> WARN Net  timeout".
        String logMessage = DateFormat.getDateTimeInstance().format(now) +
                " " + description + " " + tag +
                " " + " " + message;

        File logFile = new File(filePath);
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                if (!loggedIoError) {
                    loggedIoError = true;
                    Log.v(LOG_TAG, "Error creating log file", e);
                }
                // Without a file nothing is written for this call; the next call tries again.
                return;
            }
        }
        try {
            // The file is opened in append mode and closed in the finally block, so each call adds
            // to the file without holding it open.
            BufferedWriter fileWriter = new BufferedWriter(new FileWriter(logFile, true));
            try {
                fileWriter.append(logMessage);
                fileWriter.newLine();
                if (!throwable.isEmpty()) {
                    throwable.get().printStackTrace(new PrintWriter(fileWriter));
                    fileWriter.newLine();
                }
            } finally {
                fileWriter.close();
            }
        } catch (IOException e) {
            if (!loggedIoError) {
                loggedIoError = true;
                Log.v(LOG_TAG, "Error writing to log file", e);
            }
        }
    }

    @Override
    public void debug(String tag, String message, Option<Throwable> throwable) {
        this.appendLog("DEBUG", tag, message, throwable);
    }

    @Override
    public void info(String tag, String message, Option<Throwable> throwable) {
        this.appendLog("INFO", tag, message, throwable);
    }

    @Override
    public void warn(String tag, String message, Option<Throwable> throwable) {
        this.appendLog("WARN", tag, message, throwable);
    }

    @Override
    public void error(String tag, String message, Option<Throwable> throwable) {
        this.appendLog("ERROR", tag, message, throwable);
    }
}
