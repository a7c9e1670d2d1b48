/*
 * Writes severity-tagged log lines to one file per calendar day and packs the recent days' files,
 * behind a header of device information, into a gzip archive in the app cache directory. A write
 * goes through writeLog, which picks the day's file with fileFor. On the day's first write it
 * prunes old files with deleteOldLogs and creates the new file, then hands off to appendLine. When
 * called on the main thread, appendLine reposts itself to a background task, so the write itself
 * runs off the main thread. The shared loggingFailed flag limits failure reports from writeLog to
 * the first one. getLogFile builds the header with collectPhoneInfo and gathers up to eight daily
 * files, and writeArchive concatenates them.
 */
package com.calravik.retail.android.internal.storage.filelog;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import com.calravik.retail.android.Plot;
import com.calravik.retail.android.internal.storage.Clock;
import com.calravik.retail.android.internal.storage.DeviceInfo;
import com.calravik.retail.android.internal.storage.LocationDao;
import com.calravik.retail.android.internal.storage.LogFileSource;
import com.calravik.retail.android.internal.storage.LogSink;
import com.calravik.retail.android.internal.storage.NetworkErrors;
import com.calravik.retail.android.internal.util.AsyncTaskExecutor;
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
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

/** A file source and sink. */
public final class FileLogDao implements LogSink, LogFileSource {
    /** Time source for log entries and file names. */
    private final Clock clock;

    /**
     * deviceInfo and locationProvider are used only by collectPhoneInfo and are not null-checked
     * here, so a null value fails only once getLogFile runs.
     */
    private final DeviceInfo deviceInfo;
    private final LocationDao locationProvider;
    private final Context context;
    /** File path prefix for error log. */
    private final String filePrefix;
    /** File path suffix for error log. */
    private final String fileSuffix;

    /** Indicates whether there has been a logging failure. */
    private boolean loggingFailed = false;

    /**
     * @param clock = time provider
     * @param context = Context for files operations
     * @param filePrefix = path prefix of the log file names, before the date.
     *                     Can include directory name.
     * @param fileSuffix = path suffix of the log file names, after the date.
     */
    public FileLogDao(
            Clock clock, DeviceInfo deviceInfo, LocationDao locationProvider,
            Context context, String filePrefix, String fileSuffix) {
        // fileSuffix is not checked; if it is null, string concatenation in fileFor appends the
        // text "null".
        if (clock == null || context == null || filePrefix == null) {
            throw new IllegalArgumentException();
        }
        this.clock = clock;
        this.deviceInfo = deviceInfo;
        this.locationProvider = locationProvider;
        this.context = context;
        this.filePrefix = filePrefix;
        this.fileSuffix = fileSuffix;
    }

    /** Writes a log entry to today's log file. */
    private void writeLog(final String severity, String msg, Option<Throwable> exception) {
        // The same timestamp formats the line and selects the file, so an entry always lands in
        // the file for the date it carries.
        final Date timestamp = clock.getCurrentDate();
        DateFormat df = DateFormat.getDateTimeInstance();
        // The result has the form "<date-time> WARN  msg", with two spaces after the severity; the
        // tag given to debug, warn and error is never written.
        final String formattedMessage = df.format(timestamp) + " " + severity + "  " + msg;

        final File file = fileFor(timestamp);
        // A missing file marks the day's first write, so old files are pruned here and not on
        // every call.
        if (!file.exists()) {
            // We create a new file for each day, so we can discard old logs.
            deleteOldLogs(timestamp);
            try {
                //noinspection ResultOfMethodCallIgnored
                file.createNewFile();
            } catch (IOException e) {
                // Something went wrong. Give up; only the first failure is reported.
                if (!loggingFailed) {
                    // The flag is never reset, so after the first failure later failures are
                    // silent, though each call still attempts the write.
                    loggingFailed = true;
                    Log.v("Plot/PublicFileLogDao", "Error creating log file", e);
                }
                return;
            }
        }

        try {

            // On the main thread this returns as soon as the task is queued, so write errors from
            // the task never reach the catch below.
            appendLine(file, formattedMessage, exception);

        } catch (IOException e) {
            // Once again, something went wrong. Give up.
            if (!loggingFailed) {
                loggingFailed = true;
                Log.v("Plot/PublicFileLogDao", "Error writing to log file", e);
            }
        }
    }

    /**
     * Appends the line, and the exception if present. On the main thread the write is moved to a background task.
     *
     * @throws IOException = if the file cannot be found or written
     */
    private void appendLine(final File file, final String line, final Option<Throwable> exception) throws IOException {
        // The task calls appendLine again from a background thread, where this check fails and the
        // else branch writes. Errors there go to Log.e on every failure, without the loggingFailed
        // limit.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            AsyncTaskExecutor.executeAsyncTask(new AsyncTask<Void, Void, Void>() {
                private Void runAppend() {
                    try {
                        appendLine(file, line, exception);
                    } catch (Exception e) {
                        Log.e("Plot/PublicFileLogDao", "Failed to log message", e);
                    }

                    return null;
                }

                @Override
                protected Void doInBackground(Void... params) {
                    return runAppend();
                }
            }, new Void[0]);
        } else {
            // The true argument opens the file in append mode, and FileWriter encodes with the
            // platform default charset.
            BufferedWriter bw = new BufferedWriter(new FileWriter(file, true));
            try {
                bw.append(line);
                bw.newLine();

                if (!exception.isEmpty()) {
                    Throwable t = exception.get();
                    // Network errors get only their message on one tab-indented line; any other
                    // throwable gets its full stack trace, written through a PrintWriter into bw
                    // and flushed when bw closes.
                    if (NetworkErrors.isNetworkError(t)) {
                        bw.write("\t" + t.getMessage());
                    } else {
                        t.printStackTrace(new PrintWriter(bw));
                    }
                    bw.newLine();
                }
            } finally {
                bw.close();
            }
        }
    }

    /** Deletes logs older than one week. */
    private void deleteOldLogs(Date date) {
        // With i from 7 to 36, this removes the files dated 7 through 36 days before date. Files
        // from 1 to 6 days earlier are kept, and files older than 36 days are not checked.
        for (int i = 7; i < 37; i++) {
            // The 24L literal keeps the product in long arithmetic.
            File f = fileFor(new Date(date.getTime() - i * (24L * 3600 * 1000)));
            if (f.exists()) {
                f.delete();
            }
        }
    }

    /** Returns the logfile for the day given in the date. */
    private File fileFor(Date date) {
        // Locale.ENGLISH keeps the digits in the name ASCII whatever the device locale; a new
        // formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe.
        SimpleDateFormat sdformat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        // With prefix "logs/plot" and suffix ".log", a date gives "logs/plot_<yyyy-MM-dd>.log".
        return new File(filePrefix + "_" + sdformat.format(date) + fileSuffix);
    }

    @Override
    public void debug(String tag, String msg, Option<Throwable> e) {
        writeLog("DEBUG", msg, e);
    }

    @Override
    public void warn(String tag, String msg, Option<Throwable> e) {
        writeLog("WARN", msg, e);
    }

    @Override
    public void error(String tag, String msg, Option<Throwable> e) {
        writeLog("ERROR", msg, e);
    }

    /** Returns the log file.  @see LogFileSource#getLogFile() */
    @Override
    public File getLogFile() {
        // Delete any existing file that we might have generated from some previous run
        String outFilename = context.getCacheDir() + File.separator + "plotdebug.log.gz";
        // The previous archive is removed first, so if no daily file exists the method returns
        // null and no archive is left in the cache.
        new File(outFilename).delete();

        List<File> files = new ArrayList<File>();
        final Date today = clock.getCurrentDate();
        final List<String> outputLines = new ArrayList<String>();

        outputLines.addAll(collectPhoneInfo());

        // Offsets run from -7 to 0, which is eight days, oldest first, so the archive reads in
        // date order. Here i times 86400000 is int arithmetic; at -7 it is -604800000, which fits
        // in an int.
        for (int i = -7; i <= 0; i++) {
            File f = fileFor(new Date(today.getTime() + i * (24 * 3600 * 1000)));
            if (f.exists()) {
                files.add(f);
            }
        }

        // The header is built even when it is then discarded here.
        if (files.isEmpty()) {
            return null;
        }

        try {
            writeArchive(outputLines, files, outFilename);
            return new File(outFilename);
        } catch (IOException e) {
            // On failure the error is logged and the method falls through to return null.
            Logger.logError(context, "Plot/PublicFileLogDao", "Failed to mail log.", e);
        }

        return null;
    }

    /**
     * Every header line shares one timestamp and the INFO severity, so the header matches the
     * layout of the entries that follow it.
     */
    private List<String> collectPhoneInfo() {
        final Date date = clock.getCurrentDate();
        DateFormat df = DateFormat.getDateTimeInstance();
        String prefix = df.format(date) + " INFO  ";

        List<String> lines = new ArrayList<String>();
        lines.add(prefix + "Plot debug log - Phone information:");
        lines.add(prefix + " plot_status: " + (Plot.isEnabled() ? "enabled" : "disabled"));
        lines.add(prefix + " plot_version: " + Plot.getVersion());
        lines.add(prefix + " location_services: " + (locationProvider.isLocationServicesEnabled() ? "enabled" : "disabled"));
        lines.add(prefix + " app_name: " + deviceInfo.getAppName());
        lines.add(prefix + " app_version: " + deviceInfo.getAppVersion());
        lines.add(prefix + " platform: " + deviceInfo.getPlatform());
        lines.add(prefix + " platform_version: " + deviceInfo.getPlatformVersion());
        lines.add(prefix + " framework: " + deviceInfo.getFramework());
        lines.add(prefix + " framework_version: " + deviceInfo.getFrameworkVersion());
        lines.add(prefix + " hardware_manufacturer: " + deviceInfo.getHardwareManufacturer());
        lines.add(prefix + " hardware_model: " + deviceInfo.getHardwareModel());
        lines.add(prefix + " has_notification_filter: " + deviceInfo.hasNotificationFilter());
        lines.add(prefix + " has_custom_notification_handler: " + deviceInfo.hasCustomNotificationHandler());
        lines.add(prefix + " has_custom_geotrigger_handler: " + deviceInfo.hasCustomGeotriggerHandler());

        return lines;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, and closes neither stream.
     */
    private static void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buf = new byte[1024];
        int len;
        while (true) {
            len = is.read(buf, 0, buf.length);
            if (len == -1) {
                break;
            }
            os.write(buf, 0, len);
        }
    }

    /**
     * Writes each header line as UTF-8 followed by a newline, then appends the raw bytes of each
     * file in list order.
     */
    private static void writeArchive(List<String> outputLines, List<File> files, String outFilename) throws IOException {
        FileOutputStream fos = new FileOutputStream(outFilename);
        GZIPOutputStream gos = null;
        try {
            gos = new GZIPOutputStream(fos);
            Charset utf8 = Charset.forName("UTF-8");

            for (String s: outputLines) {
                gos.write(s.getBytes(utf8));
                gos.write("\n".getBytes(utf8));
            }

            for (File file: files) {
                FileInputStream fin = new FileInputStream(file);
                try {
                    copyStream(fin, gos);
                } finally {
                    fin.close();
                }
            }

            // finish writes the gzip trailer before the streams are closed.
            gos.finish();
        } finally {
            // Closing gos also closes fos; gos stays null only if the GZIPOutputStream constructor
            // threw while writing its header, and then fos is closed directly.
            if (gos != null) {
                gos.close();
            } else {
                fos.close();
            }
        }
    }
}
