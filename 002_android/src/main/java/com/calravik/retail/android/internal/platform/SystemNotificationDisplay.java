/*
 * Posts notifications for a FilterableNotification. When it carries a prebuilt Notification and no
 * deeplink is requested, that Notification is reused with its content intent wrapped. Otherwise a
 * new one is built with the app label as title, the message as text and a big-text style. Either
 * way, a click is routed to PlotBackgroundService through an intent carrying the notification and
 * its flags. Each post uses a random id, so earlier notifications are not replaced except on a
 * collision.
 */
package com.calravik.retail.android.internal.platform;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.PlotBackgroundService;
import com.calravik.retail.android.internal.util.IntentNames;
import com.calravik.retail.android.internal.storage.platform.compat.notification.BigTextStyle;
import com.calravik.retail.android.internal.storage.platform.compat.notification.NotificationBuilder;
import com.calravik.retail.android.internal.storage.NotificationListener;
import com.calravik.retail.android.internal.storage.PendingIntentFactory;

import java.util.Random;

public class SystemNotificationDisplay implements NotificationListener {
    private final Context context;
    private final NotificationManager notificationManager;
    private final PendingIntentFactory pendingIntentFactory;
    /**
     * This one generator supplies both notification ids and PendingIntent request codes.
     */
    private final Random random = new Random();

    public SystemNotificationDisplay(final Context context,
                                     final NotificationManager notificationManager,
                                     final PendingIntentFactory pendingIntentFactory) {
        this.context = context;
        this.notificationManager = notificationManager;
        this.pendingIntentFactory = pendingIntentFactory;
    }

    private Notification buildNotification(FilterableNotification notification, boolean openDeeplink, boolean executeApplink) {
        final android.app.Notification rawNotification;
        // A deeplink request forces the builder path even when a prebuilt notification exists.
        if (notification.getNotification() != null && !openDeeplink) {
            rawNotification = withClickIntent(notification);
        } else {
            rawNotification = createBuilderNotification(notification, openDeeplink, executeApplink);
        }
        return rawNotification;
    }

    @Override
    public final void onNotification(final FilterableNotification notification,
                                     final boolean openDeeplink, boolean executeApplink) {
        Notification rawNotification = buildNotification(notification, openDeeplink, executeApplink);
        // nextInt here may be negative; an id that matches a notification still showing replaces
        // it.
        notificationManager.notify(random.nextInt(), rawNotification);
    }

    /**
     * Wraps the notification's original click intent in a Plot click intent.
     */
    private Notification withClickIntent(FilterableNotification notification) {
        // The caller's Notification object is modified in place rather than copied.
        final android.app.Notification toReturn = notification.getNotification();
        final PendingIntent originalIntent = toReturn.contentIntent;
        // Without a content intent the notification is posted unchanged, and a click on it is not
        // routed through the service.
        if (originalIntent != null) {
            toReturn.contentIntent = createClickIntent(notification, originalIntent, false, false);
        }
        return toReturn;
    }

    @SuppressWarnings("deprecation")
    private int resolveSmallIcon(final FilterableNotification notification) {
        // Zero means no icon was set, so the app icon is tried next, and then a framework drawable
        // id.
        if (notification.getNotificationSmallIcon() != 0) {
            return notification.getNotificationSmallIcon();
        } else {
            int defaultIcon = context.getApplicationInfo().icon;
            if (defaultIcon != 0) {
                return defaultIcon;
            } else {
                // Framework drawable; this one should always exist.
                return 17301620;
            }
        }
    }

    /**
     * Generate a content notification from a FilterableNotification.
     */
    private Notification createBuilderNotification(
            FilterableNotification notification, boolean openDeeplink, boolean executeApplink) {
        // No wrapped intent is passed here, so this click intent is created with FLAG_ONE_SHOT.
        final PendingIntent clickIntent = createClickIntent(notification, null, openDeeplink, executeApplink);
        final int smallIcon = resolveSmallIcon(notification);
        final int color = notification.getNotificationAccentColor();
        final CharSequence appName = context.getApplicationInfo().loadLabel(
            context.getPackageManager());

        // Check for VIBRATE permission to determine whether to allow vibrate as default option.
        @SuppressWarnings("deprecation") int defaults =
                context.checkCallingOrSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED ?
                        Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS :
                        Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;

        // The message fills the content text, the ticker and the big text, so a long message is
        // shown in full when the notification is expanded.
        final String message = notification.getMessage();
        return new NotificationBuilder(context)
                   .start()
                   .setContentIntent(clickIntent)
                   .setContentTitle(appName)
                   .setContentText(message)
                   .setDefaults(defaults)
                   .setSmallIcon(smallIcon)
                   .setTicker(message)
                   .setColor(color)
                   .setAutoCancel()
                   .setStyle(new BigTextStyle().setBigText(message).build())
                   .build();
    }

    private PendingIntent createClickIntent(FilterableNotification notification,
                                            PendingIntent wrappedIntent,
                                            boolean openDeeplink, boolean executeApplink) {
        // The action is prefixed with the package name, and the explicit class sends the intent to
        // PlotBackgroundService.
        final Intent wrappedService = new Intent(
                IntentNames.prefixWithPackageName(context, "plot.internal.clicked_notification"));
        wrappedService.setClass(context, PlotBackgroundService.class);
        // The extra key names are plain strings; renaming one here alone changes what the
        // receiving side finds.
        wrappedService.putExtra("notification", notification);
        wrappedService.putExtra("landingPage", openDeeplink);
        wrappedService.putExtra("applink", executeApplink);
        if (wrappedIntent != null) {
            wrappedService.putExtra("pendingIntent", wrappedIntent);
        }
        // nextInt(Integer.MAX_VALUE) gives a non-negative request code, and distinct codes keep
        // separate clicks from resolving to the same PendingIntent. Only wrapped intents drop the
        // one-shot flag.
        return pendingIntentFactory.create(random.nextInt(Integer.MAX_VALUE),
                                            wrappedService,
                                            wrappedIntent == null ? PendingIntent.FLAG_ONE_SHOT : 0);
    }

    @Override
    public final void clearNotifications() {
        // cancelAll removes every notification this app has posted, not only the ones posted here.
        notificationManager.cancelAll();
    }
}
