/*
 * Turns a FilterableNotification into a system notification and posts it under a random id.
 * sendNotification picks one of two paths. If the caller supplied a notification, it is kept and
 * only its click intent is rewrapped. A landing-page request or a missing notification gets a new
 * one built from the message, the app label and an icon. Both paths go through getPendingIntent,
 * so a click starts PlotBackgroundService with the clicked-notification action and the
 * FilterableNotification as an extra. clearAll cancels all of this app's posted notifications.
 */
package com.calravik.retail.android.internal.dao.system;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.PlotBackgroundService;
import com.calravik.retail.android.internal.dao.NotificationSenderDao;
import com.calravik.retail.android.internal.dao.PendingIntentDao;
import com.calravik.retail.android.internal.dao.system.compat.NotificationCompat;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.PlotIntents;

import java.util.Random;

public class SystemNotificationSenderDao implements NotificationSenderDao {
    private final NotificationManager notificationManager;
    private final Context context;

    // Random ids and request codes keep each notification and its pending intent distinct.
    private final Random random = new Random();
    private final PendingIntentDao pendingIntentDao;

    public SystemNotificationSenderDao(Context context, NotificationManager notificationManager, PendingIntentDao pendingIntentDao) {
        this.context = context;
        this.notificationManager = notificationManager;
        this.pendingIntentDao = pendingIntentDao;
    }

    /**
     * A landing-page request always builds a fresh notification, even when a ready one is
     * attached; the attached one is reused only in the other cases.
     */
    private Notification getNotificationForFilterableNotification(FilterableNotification filterableNotification, boolean landingPageNotification, boolean applinkNotification) {
        if (filterableNotification.getNotification() != null && !landingPageNotification) {
            return encapsulateNotification(filterableNotification);
        } else {
            return buildNotification(filterableNotification, landingPageNotification, applinkNotification);
        }
    }

    @Override
    public void sendNotification(FilterableNotification filterableNotification, boolean landingPageNotification, boolean applinkNotification) {
        Notification notification = getNotificationForFilterableNotification(filterableNotification, landingPageNotification, applinkNotification);

        Logger.debug(LOG_TAG, "Sending notification");
        // The id is not kept anywhere, so a single posted notification cannot be updated or
        // cancelled later; only clearAll removes it.
        notificationManager.notify(random.nextInt(), notification);
    }

    /**
     * The caller's notification object is changed in place and returned, with the landing-page and
     * applink flags passed as false. If it has no content intent, it is posted unchanged and a tap
     * does not reach the background service.
     */
    private Notification encapsulateNotification(FilterableNotification filterableNotification) {
        Notification notification = filterableNotification.getNotification();
        PendingIntent contentIntent = notification.contentIntent;
        if (contentIntent != null) {
            // route the click through the background service, keeping the original intent as an extra
            notification.contentIntent = getPendingIntent(filterableNotification, contentIntent, false, false);
        }
        return notification;
    }

    /**
     * Chooses the icon in this order: the one set on the notification, then the app's own icon,
     * then a fixed fallback. Zero means "not set" at each step.
     */
    private int getSmallIcon(FilterableNotification filterableNotification) {
        if (filterableNotification.getNotificationSmallIcon() != 0) {
            return filterableNotification.getNotificationSmallIcon();
        }
        int notificationIcon = context.getApplicationInfo().icon;
        if (notificationIcon != 0) {
            return notificationIcon;
        }
        // fallback system drawable
        return 17301620;
    }

    @SuppressWarnings("deprecation")
    private Notification buildNotification(FilterableNotification filterableNotification, boolean landingPageNotification, boolean applinkNotification) {
        PendingIntent pendingIntent = getPendingIntent(filterableNotification, null, landingPageNotification, applinkNotification);

        int icon = getSmallIcon(filterableNotification);
        int accentColor = filterableNotification.getNotificationAccentColor();

        // The title is always the app's label, never anything taken from the notification.
        CharSequence contentTitle = context.getApplicationInfo().loadLabel(context.getPackageManager());

        int defaults = 0;
        defaults |= Notification.DEFAULT_SOUND;
        defaults |= Notification.DEFAULT_LIGHTS;
        // Vibration joins the defaults only when the app holds the VIBRATE permission; sound and
        // lights are always requested.
        if (context.checkCallingOrSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }

        String contentText = filterableNotification.getMessage();

        // The message is used as the body text, the ticker and the expanded big text, so long
        // messages can be read in full when expanded. Auto-cancel removes the notification once it
        // is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setDefaults(defaults)
                .setSmallIcon(icon)
                .setTicker(contentText)
                .setColor(accentColor)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(contentText).setSummaryText(null));

        return builder.build();
    }

    /**
     * The service intent carries the notification and both flags. When rewrapping, it also carries
     * the caller's own pending intent under "pendingIntent", so that intent is not lost.
     */
    private PendingIntent getPendingIntent(FilterableNotification filterableNotification, PendingIntent pendingIntent, boolean landingPageNotification, boolean applinkNotification) {
        String intentAction = PlotIntents.addNamespace(context, "plot.internal.clicked_notification");
        Intent intent = new Intent(intentAction);
        intent.setClass(context, PlotBackgroundService.class);
        intent.putExtra("notification", filterableNotification);
        intent.putExtra("landingPage", landingPageNotification);
        intent.putExtra("applink", applinkNotification);

        if (pendingIntent != null) {
            intent.putExtra("pendingIntent", pendingIntent);
        }

        // Built notifications get FLAG_ONE_SHOT, so their intent works for one tap; rewrapped
        // ones, which carry the caller's intent, get no flags.
        int flags = 0;
        if (!(pendingIntent != null)) {
            flags |= PendingIntent.FLAG_ONE_SHOT;
        }
        // PendingIntent matching ignores extras, so a fresh non-negative random request code keeps
        // two clicks with different extras from sharing one pending intent.
        return pendingIntentDao.getService(random.nextInt(Integer.MAX_VALUE), intent, flags);
    }

    private static final String LOG_TAG = "Plot/NotificationSender";

    @Override
    public void clearAll() {
        // cancelAll removes every notification this app posted, including ones not sent through
        // this class.
        notificationManager.cancelAll();
    }
}
