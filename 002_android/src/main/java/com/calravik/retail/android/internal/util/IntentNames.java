/*
 * Builds package-prefixed action names and counts this package's receivers for the
 * open-notification action. For example, package com.example gives the action
 * com.example.plot.OpenNotification.
 */
package com.calravik.retail.android.internal.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public final class IntentNames {
    public static String prefixWithPackageName(final Context context, final String intent) {
        return context.getPackageName() + "." + intent;
    }

    public static int countOpenNotificationReceivers(final Context context) {
        final String intentName = prefixWithPackageName(context, "plot.OpenNotification");

        final Intent intent = new Intent(intentName);
        // Restricting the intent to our own package means receivers in other apps are not counted.
        intent.setPackage(context.getPackageName());

        return context.getPackageManager().queryBroadcastReceivers(intent, PackageManager.GET_INTENT_FILTERS).size();
    }
}
