/*
 * Fills a Notification in place; the parameter named builder is the Notification itself. Title,
 * text and content intent go to SetLatestEventInfo.setEventInfo, then fullScreenIntent is written
 * straight into the object's public field, and the same instance is returned rather than a new
 * one.
 */
package com.calravik.retail.android.internal.dao.system.compat;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

class NotificationCompatGingerbread {
    public static Notification add(Notification builder, Context context,
                                   CharSequence contentTitle, CharSequence contentText, PendingIntent contentIntent,
                                   PendingIntent fullScreenIntent) {
        SetLatestEventInfo.setEventInfo(builder, context, contentTitle, contentText, contentIntent);
        builder.fullScreenIntent = fullScreenIntent;

        return builder;
    }
}
