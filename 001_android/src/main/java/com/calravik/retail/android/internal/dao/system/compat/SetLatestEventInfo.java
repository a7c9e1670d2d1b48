/*
 * Gives a Notification its title, text and content intent by looking up the legacy setter at call
 * time and invoking it on the notification.
 */
package com.calravik.retail.android.internal.dao.system.compat;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

class SetLatestEventInfo {
    /**
     * Calls Notification.setLatestEventInfo, which newer SDKs no longer declare, by reflection.
     */
    static void setEventInfo(Notification notification, Context context, CharSequence contentTitle,
                             CharSequence contentText, PendingIntent contentIntent) {
        try {
            Notification.class.getMethod("setLatestEventInfo", Context.class, CharSequence.class,
                    CharSequence.class, PendingIntent.class)
                    .invoke(notification, context, contentTitle, contentText, contentIntent);
        } catch (Exception e) {
            // Lookup failures, access errors and exceptions thrown by the method itself all
            // surface as an unchecked IllegalStateException with the cause attached.
            throw new IllegalStateException(e);
        }
    }
}
