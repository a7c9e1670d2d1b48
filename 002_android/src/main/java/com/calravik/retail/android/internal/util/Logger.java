/*
 * Process-wide logging through static state. Each message goes to logcat under a tag built from
 * the app label, and to the LogSink set by setLogSink, which must be called before any log call.
 * Debug messages are dropped unless setDebugEnabled(true) has been called, while warnings and
 * errors are always attempted. No failure reaches the caller: a format or sink error is reported
 * to logcat under Plot/Logger instead.
 */
package com.calravik.retail.android.internal.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.calravik.retail.android.internal.storage.LogSink;

public final class Logger {
    private static LogSink logSink;
    private static LogSink developerLogSink;
    private static boolean debugEnabled;

    public static void setDeveloperLogSink(LogSink logSink) {
        Logger.developerLogSink = logSink;
    }

    public static void setLogSink(LogSink logSink) {
        Logger.logSink = logSink;
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }
    
    /**
     * The tag is the app label plus /Plot, for example Shop/Plot. If the label cannot be read, the
     * package name takes its place.
     */
    private static String getLogTag(Context context)
    {
    	final String packageName = context.getPackageName();
    	String applicationName = packageName;
    	
    	try {
    		ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
    		CharSequence nonLocalizedApplicationName = context.getPackageManager().getApplicationLabel(applicationInfo);
    		if(nonLocalizedApplicationName != null) {
    			applicationName = nonLocalizedApplicationName.toString(); 
    		}
    	} catch(Exception ignored) {
    		
    	}
    	
    	return applicationName + "/Plot";
    }

    public static void logDebug(Context context, String source, String messageFormat, Object... messageArgs) {
        if (!debugEnabled) {
            return;
        }

        try {
            final String message = String.format(messageFormat, messageArgs);
            
            Log.d(getLogTag(context), message);
            // Debug and warning entries carry no extra detail, so Absent is passed for it.
            logSink.debug(source, message, Absent.<String>instance());
        } catch (Throwable t) {
            Log.e("Plot/Logger", "Error logging developer debug message: " + messageFormat, t);
        }
    }

    public static void logWarning(Context context, String source, String messageFormat, Object... messageArgs) {
        try {
            final String message = String.format(messageFormat, messageArgs);

            Log.w(getLogTag(context), message);
            logSink.warning(source, message, Absent.<String>instance());
        } catch (Throwable t) {
            Log.e("Plot/Logger", "Error logging developer debug message: " + messageFormat, t);
        }
    }

    /**
     * The message is used as given, not as a format string. ExceptionFormatter turns the throwable
     * into text for the sink.
     */
    public static void logError(Context context, String source, String message, Throwable throwable) {
        try {
            Log.e(getLogTag(context), message, throwable);
            logSink.error(source, message, ExceptionFormatter.format(throwable));
        } catch (Throwable t) {
            Log.e("Plot/Logger", "Error logging developer debug message: " + message, t);
        }
    }
}
