/*
 * Writes log lines to one file per calendar day, named from the clock's current date, and on
 * request bundles the recent files into one gzip file. appendLog formats the line; when the
 * current day's file is missing, it deletes old day files and creates the new one. logMessage then
 * appends the line, moving the write to a background task when called on the main thread. The tag
 * argument of the level methods is not written. createLogFile collects up to eight day files,
 * oldest first, and streams them into one compressed file in the cache directory.
 */
package com.calravik.retail.android.internal.dao.file;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import com.calravik.retail.android.internal.dao.ClockDao;
import com.calravik.retail.android.internal.dao.LogDao;
import com.calravik.retail.android.internal.dao.LogDaoHelper;
import com.calravik.retail.android.internal.dao.PublicLogDao;
import com.calravik.retail.android.internal.util.AsyncTaskCompat;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Option;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

/**
 * Implementation of the {@link LogDao} interface that appends log messages to one file per day.
 */
public final class PublicFileLogDao implements LogDao, PublicLogDao {

    private static final String LOG_TAG = "Plot/PublicFileLogDao";
    private static final int NUMBER_OF_DAYS_TO_KEEP_LOGFILE = 7;

    private final ClockDao clockDao;
    private final Context context;
    private final String fileRootPathPlusPrefix;
    private final String fileExtension;
    /**
     * Set by the first creation or write failure seen by appendLog, after which later failures
     * there go unreported; failures inside the background task go to the platform error log
     * instead.
     */
    private boolean loggedIoError = false;

    public PublicFileLogDao(ClockDao clockDao, Context context, String fileRootPathPlusPrefix, String fileExtension) {
        if (clockDao == null ||
                context == null ||
                fileRootPathPlusPrefix == null ||
                fileExtension == null) {
            throw new IllegalArgumentException();
        }

        this.clockDao = clockDao;
        this.context = context;
        this.fileRootPathPlusPrefix = fileRootPathPlusPrefix;
        this.fileExtension = fileExtension;
    }

    private void appendLog(String description, String message, Option<Throwable> throwable) {
        Date now = clockDao.now();

        // Unlike FileLogDao, the line has no tag: the date-time text, the level, then two spaces
        // and the message.
        final String logMessage = DateFormat.getDateTimeInstance().format(now) +
                " " + description +
                " " + " " + message;

        File logFile = getFileForDate(now);
        // Pruning runs only when the current day's file is missing, which makes it a once-a-day
        // step rather than part of every call.
        if (!logFile.exists()) {
            pruneOldLogs(now);
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                if (!loggedIoError) {
                    loggedIoError = true;
                    Log.v(LOG_TAG, "Error creating log file", e);
                }
                return;
            }
        }

        try {
            logMessage(logFile, logMessage, throwable);
        } catch (IOException e) {
            if (!loggedIoError) {
                loggedIoError = true;
                Log.v(LOG_TAG, "Error writing to log file", e);
            }
        }
    }

    /**
     * Throws IOException only when writing on the calling thread; on the main thread it returns at
     * once and the task logs its own failure.
     */
    private void logMessage(final File logFile, final String formattedMessage, final Option<Throwable> throwable) throws IOException {
        // When called from the main thread, write the file on a background thread.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            final AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        logMessage(logFile, formattedMessage, throwable);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Failed to log message", e);
                    }
                    return null;
                }
            };

            AsyncTaskCompat.execute(asyncTask);
            return;
        }

        BufferedWriter fileWriter = new BufferedWriter(new FileWriter(logFile, true));
        try {
            fileWriter.append(formattedMessage);
            fileWriter.newLine();

            if (!throwable.isEmpty()) {
                Throwable inThrowable = throwable.get();

                // Common exceptions, as LogDaoHelper classifies them, get only their message on
                // one tab-indented line; all others get a full stack trace.
                if (LogDaoHelper.isCommonException(inThrowable)) {
                    fileWriter.write("\t" + inThrowable.getMessage());
                } else {
                    inThrowable.printStackTrace(new PrintWriter(fileWriter));
                }

                fileWriter.newLine();
            }
        } finally {
            fileWriter.close();
        }
    }

    private void pruneOldLogs(Date dateOfNewLog) {
        // Deletes the files for days 7 through 36 before the new log's date; with i = 7 the offset
        // is 604,800,000 ms. Files older than 36 days are not looked for.
        for (int i = NUMBER_OF_DAYS_TO_KEEP_LOGFILE; i < NUMBER_OF_DAYS_TO_KEEP_LOGFILE + 30; i++) {
            // The long literal keeps the millisecond product from overflowing int, which would
            // happen from about 25 days on.
            Date oldDate = new Date(dateOfNewLog.getTime() - (i * 1000L * 60 * 60 * 24));
            File oldLog = getFileForDate(oldDate);

            if (oldLog.exists()) {
                oldLog.delete();
            }
        }
    }

    private File getFileForDate(Date date) {
        // A new formatter is made per call, so no formatter is shared across threads. The name is
        // the prefix, an underscore, the yyyy-MM-dd date and the extension; for example, prefix
        // /cache/log with extension .txt gives /cache/log_yyyy-MM-dd.txt.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        return new File(fileRootPathPlusPrefix + "_" + simpleDateFormat.format(date) + fileExtension);
    }

    @Override
    public void debug(String tag, String message, Option<Throwable> throwable) {
        this.appendLog("DEBUG", message, throwable);
    }

    @Override
    public void info(String tag, String message, Option<Throwable> throwable) {
        this.appendLog("INFO", message, throwable);
    }

    @Override
    public void warn(String tag, String message, Option<Throwable> throwable) {
        this.appendLog("WARN", message, throwable);
    }

    @Override
    public void error(String tag, String message, Option<Throwable> throwable) {
        this.appendLog("ERROR", message, throwable);
    }

    @Override
    public File createLogFile() {
        String logFileFullPath = context.getCacheDir() + File.separator + "plotdebug.log.gz";
        File logFileZip = new File(logFileFullPath);
        // Any earlier bundle is removed first, so each call rebuilds it from the current day
        // files.
        logFileZip.delete();

        List<File> logFiles = new ArrayList<>();

        Date nowDate = clockDao.now();

        // Looks from seven days back up to today, eight dates in all, oldest first, so the bundle
        // reads in time order.
        for (int i = -NUMBER_OF_DAYS_TO_KEEP_LOGFILE; i <= 0; i++) {
            Date date = new Date(nowDate.getTime() + (i * 1000 * 60 * 60 * 24));
            File logFile = getFileForDate(date);

            if (logFile.exists()) {
                logFiles.add(logFile);
            }
        }

        // Returns null both when no day file exists and when compression fails.
        if (logFiles.isEmpty()) {
            return null;
        }

        try {
            createGzippedLogFile(logFiles, logFileFullPath);
            return new File(logFileFullPath);
        } catch (IOException e) {
            Logger.publicErrorWithThrowable(context, LOG_TAG, "Failed to mail log.", e);
            return null;
        }
    }

    private void copyToStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[1024];

        while (true) {
            // Copies in 1024-byte chunks until read reports the end of the stream with -1.
            int length = inputStream.read(buffer, 0, buffer.length);
            if (length == -1) {
                break;
            }

            outputStream.write(buffer, 0, length);
        }
    }

    private void createGzippedLogFile(List<File> logFiles, String logFileZipPath) throws IOException {
        FileOutputStream fileOutputStream = new FileOutputStream(logFileZipPath);
        GZIPOutputStream gzipStream = null;
        try {
            // All files go into one gzip member, so unpacking yields them joined together as a
            // single log.
            gzipStream = new GZIPOutputStream(fileOutputStream);

            for (File logFile : logFiles) {
                FileInputStream fileInputStream = new FileInputStream(logFile);
                try {
                    copyToStream(fileInputStream, gzipStream);
                } finally {
                    fileInputStream.close();
                }
            }

            // finish writes the gzip trailer; closing gzipStream then also closes the file stream
            // it wraps.
            gzipStream.finish();
        } finally {
            if (gzipStream != null) {
                gzipStream.close();
            } else {
                fileOutputStream.close();
            }
        }
    }
}
