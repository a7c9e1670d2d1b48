/*
 * Opens the data string of a clicked notification. An empty string launches the host app, and any
 * other string is parsed as a URI and opened as a VIEW intent through StackBuilder. A null
 * notification or null data is ignored, and failures while opening are logged publicly instead of
 * thrown.
 */
package com.calravik.retail.android.internal.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.internal.dao.system.activities.StackBuilder;

public class OpenUriAction {
    private static final String LOG_TAG = "Plot/OpenUriAction";

    public static void performActionForNotification(Context context, FilterableNotification notification) {
        if (notification == null || notification.getData() == null) {
            return;
        }

        try {
            // The helper starts the activity itself and returns nothing.
            getIntentFromString(context, notification.getData());
        } catch (Throwable t) {
            // Catches any Throwable, including failures to resolve or start the activity, and
            // returns after logging.
            Logger.publicErrorWithThrowable(context, LOG_TAG, "Error opening URI: " + notification.getData(), t);
            return;
        }
    }

    // An empty uri opens the app itself, anything else is opened as a VIEW intent.
    private static void getIntentFromString(Context context, String uri) {
        if("".equals(uri)){
            PackageManager packageManager = context.getPackageManager();
            // getLaunchIntentForPackage can return null when the package has no launch activity.
            // The failure that follows is caught in the caller.
            context.startActivity(packageManager.getLaunchIntentForPackage(context.getPackageName()));
        } else {
            // Uri.parse does not validate its input, so a malformed string fails only when the
            // activity is started.
            Uri uriObj = Uri.parse(uri);

            Intent openBrowserIntent = new Intent(Intent.ACTION_VIEW, uriObj);
            StackBuilder stackBuilder = new StackBuilder(context);
            stackBuilder.startActivities(openBrowserIntent);
        }
    }
}
