/*
 * Routes log messages to two injected LogDao sinks: an internal one for every message, and a
 * public one for developer-facing messages, which are also echoed to LogCat under a tag built from
 * the app label. Before setLogger is called, internal messages fall back to LogCat with a warning.
 * Each public variant first logs internally, then formats and sends the message publicly, and
 * developerDebug does this only while enabled is set. Logging failures are caught and reported to
 * LogCat rather than thrown.
 */
package com.calravik.retail.android.internal.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.calravik.retail.android.internal.dao.LogDao;

public final class Logger {
    /**
     * Internal sink. It stays null until setLogger is called, and while it is null each internal
     * method falls back to LogCat.
     */
    private static LogDao logger;

    /**
     * Public sink with no LogCat fallback. A public call made before setPublicLogger hits a
     * NullPointerException inside the try, which is reported as a logging error.
     */
    private static LogDao publicLogger;

    /**
     * Gates only developerDebug. Public warnings and errors reach the public sink regardless of
     * this flag.
     */
    private static boolean enabled;

    private Logger() {
    }

    private static final String LOG_TAG = "Plot/Logger";

    private static final String DEVELOPER_LOG_TAG = "Plot";

    public static void setLogger(LogDao logger) {
        if (logger == null) {
            throw new IllegalArgumentException("Logger must be supplied");
        }
        Logger.logger = logger;
    }

    public static void setPublicLogger(LogDao publicLogger) {
        if (publicLogger == null) {
            throw new IllegalArgumentException("Public logger must be supplied");
        }
        Logger.publicLogger = publicLogger;
    }


    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    /**
     * Builds the LogCat tag from the app label, falling back to the package name when the lookup
     * fails or returns null. For example, an app labelled Shop gives Shop/Plot.
     */
    private static String getLogTag(Context context) {
        String name = context.getPackageName();
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            CharSequence label = context.getPackageManager().getApplicationLabel(applicationInfo);

            if (label != null) {
                name = label.toString();
            }
        } catch (Exception e) { }

        return name + "/" + DEVELOPER_LOG_TAG;
    }

    public static void developerDebug(Context context, String tag, String msg, Object... args) {
        // The internal copy is written even while developer logging is disabled.
        debug(tag, msg, args);

        if (enabled) {
            try {
                // The message is formatted again here because debug does not return its formatted
                // text.
                String message = String.format(msg, args);
                Log.d(getLogTag(context), message);
                publicLogger.debug(tag, message, None.getInstance());
            } catch (Throwable t) {
                Log.e(LOG_TAG, "Error logging developer debug message: " + msg, t);
            }
        }
    }

    public static void debug(String tag, String msg, Object... args) {
        try {
            // A msg with more format specifiers than args makes String.format throw. The catch
            // reports that to LogCat instead of propagating it.
            String message = String.format(msg, args);
            if (logger == null) {
                Log.w(LOG_TAG, "Logger isn't initialized yet, falling back to LogCat");
                Log.d(tag, message);
            } else {
                logger.debug(tag, message, None.getInstance());
            }
        } catch (Throwable t) {
            Log.e(LOG_TAG, "Error logging debug message: " + msg, t);
        }
    }

    public static void info(String tag, String msg, Object... args) {
        try {
            String message = String.format(msg, args);
            if (logger == null) {
                Log.w(LOG_TAG, "Logger isn't initialized yet, falling back to LogCat");
                Log.i(tag, message);
            } else {
                logger.info(tag, message, None.getInstance());
            }
        } catch (Throwable t) {
            Log.e(LOG_TAG, "Error logging info message: " + msg, t);
        }
    }

    /**
     * Private, so callers reach warnings only through publicWarn, which also publishes them.
     */
    private static void warn(String tag, String msg, Object... args) {
        try {
            String message = String.format(msg, args);
            if (logger == null) {
                Log.w(LOG_TAG, "Logger isn't initialized yet, falling back to LogCat");
                Log.w(tag, message);
            } else {
                logger.warn(tag, message, None.getInstance());
            }
        } catch (Throwable t) {
            Log.e(LOG_TAG, "Error logging warning message: " + msg, t);
        }
    }

    public static void publicWarn(Context context, String tag, String msg, Object... args) {
        warn(tag, msg, args);

        try {
            String message = String.format(msg, args);
            Log.w(getLogTag(context), message);
            publicLogger.warn(tag, message, None.getInstance());
        } catch (Throwable t) {
            Log.e(LOG_TAG, "Error logging developer debug message: " + msg, t);
        }
    }

    /**
     * Takes a finished message with no format arguments.
     */
    private static void errorWithThrowable(String tag, String msg, Throwable th) {
        try {
            if (logger == null) {
                Log.w(LOG_TAG, "Logger isn't initialized yet, falling back to LogCat");
                Log.e(tag, msg, th);
            } else {
                // OptionHelper wraps the throwable, giving None when th is null.
                logger.error(tag, msg, OptionHelper.create(th));
            }
        } catch (Throwable t) {
            Log.e(LOG_TAG, "Error logging error message (isn't it ironic): " + msg, t);
        }
    }

    public static void publicErrorWithThrowable(Context context, String tag, String msg, Throwable th) {
        // Logs internally first, so the error is kept even if the public path then fails.
        errorWithThrowable(tag, msg, th);

        try {
            Log.e(getLogTag(context), msg, th);
            publicLogger.error(tag, msg, OptionHelper.create(th));
        } catch (Throwable t) {
            Log.e(LOG_TAG, "Error logging developer debug message: " + msg, t);
        }
    }
}
