/*
 * Handles a broadcast by reading the FilterableNotification stored under the "notification" extra
 * and handing it, with the receiving context, to OpenUriAction to perform.
 */
package com.calravik.retail.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.OpenUriAction;

/**
 * A receiver that performs a notification action for an intent.
 */
public final class OpenUriReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "Plot/OpenUriReceiver";

    @Override
    public final void onReceive(Context context, Intent intent) {
        Logger.debug(LOG_TAG, "Open URI");

        // getParcelableExtra returns null when the intent has no such extra, and that value is
        // passed on as is.
        FilterableNotification notification = intent.getParcelableExtra("notification");

        OpenUriAction.performActionForNotification(context, notification);
    }
}
