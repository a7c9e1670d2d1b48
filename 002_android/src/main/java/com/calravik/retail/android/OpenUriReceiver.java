/*
 * Handles a broadcast that carries a parcelled notification in the "notification" extra and passes
 * it, with the receiver's context, to OpenUriAction to open its URI.
 */
package com.calravik.retail.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.util.OpenUriAction;

public final class OpenUriReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        FilterableNotification n = intent.getParcelableExtra("notification");
        OpenUriAction.openNotificationUri(context, n);
    }
}
