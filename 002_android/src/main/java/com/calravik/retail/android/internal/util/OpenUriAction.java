/*
 * Opens the URI carried in a notification's data. An empty string launches this app's launch
 * activity; anything else is parsed and sent as an ACTION_VIEW intent through ActivityLauncher.
 */
package com.calravik.retail.android.internal.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.internal.platform.activity.launch.ActivityLauncher;

public class OpenUriAction {
    public static void openNotificationUri(final Context context, final FilterableNotification notification) {
        // Nothing happens for a null notification or null data.
        if (notification == null || notification.getData() == null) {
            return;
        }

        // Any throwable raised while opening is logged rather than passed to the caller.
        try {
            openUri(context, notification.getData());
        } catch (Throwable t) {
            Logger.logError(context, "Plot/OpenUriAction", "Error opening URI: " + notification.getData(), t);
        }
    }

    private static void openUri(final Context context, final String uriStr) {
        if ("".equals(uriStr)) {
            context.startActivity(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
            return;
        }

        final Uri uri = Uri.parse(uriStr);
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        new ActivityLauncher(context).launch(intent);
    }
}
