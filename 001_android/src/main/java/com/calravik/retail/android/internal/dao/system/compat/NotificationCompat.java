/*
 * Wraps android.app.Notification.Builder so callers can build a notification with one chain of
 * setters on every API level. The Builder constructor picks the channel-aware platform constructor
 * from Android 8 on. Each setter forwards to the platform builder only when the running level has
 * that method, and otherwise does nothing. build() calls the platform's build() or the older
 * getNotification(). BigTextStyle holds a platform style only where one exists, and it reaches the
 * notification through Builder.setStyle.
 */
package com.calravik.retail.android.internal.dao.system.compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * Builds notifications over android.app.Notification.Builder, skipping what the running
 * platform lacks. On Android 8 and later the notification goes to the channel "plot".
 */
public class NotificationCompat {
    /**
     * The channel the Builder registers and the builders it creates both use this value, so they
     * always match.
     */
    static final String CHANNEL_ID = "plot";

    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context) {
            // Registers the channel on every construction. Creating a channel again with an
            // existing id does not replace its settings, and its name follows the current app
            // label.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT));
                this.builder = new Notification.Builder(context, CHANNEL_ID);
            } else {
                // Before Android 8 there are no channels, so the older constructor is used.
                this.builder = new Notification.Builder(context);
            }
        }

        public Builder setAutoCancel(boolean autoCancel) {
            this.builder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            this.builder.setContentIntent(intent);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            this.builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            this.builder.setContentText(text);
            return this;
        }

        public Builder setDefaults(int defaults) {
            this.builder.setDefaults(defaults);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            this.builder.setSmallIcon(icon);
            return this;
        }

        public Builder setTicker(CharSequence tickerText) {
            this.builder.setTicker(tickerText);
            return this;
        }

        public Builder setColor(int argb) {
            // setColor and setVisibility exist only from Lollipop on. Below that the value is
            // dropped and the chain continues.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.builder.setColor(argb);
            }
            return this;
        }

        public Builder setVisibility(int visibility) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.builder.setVisibility(visibility);
            }
            return this;
        }

        public Builder setStyle(BigTextStyle style) {
            // This is the same Jelly Bean guard as the one on BigTextStyle's field, so style.style
            // is never null when it is read here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                this.builder.setStyle(style.style);
            }
            return this;
        }

        @SuppressWarnings("deprecation")
        public Notification build() {
            // build() was added in Jelly Bean. Before that, getNotification() returns the finished
            // notification.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? this.builder.build() : this.builder.getNotification();
        }
    }

    public static class BigTextStyle {
        /**
         * Null below Jelly Bean, where the platform has no big-text style; the setters below then
         * ignore their text.
         */
        private final Notification.BigTextStyle style = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? new Notification.BigTextStyle() : null;

        public BigTextStyle bigText(CharSequence text) {
            if (this.style != null) {
                this.style.bigText(text);
            }
            return this;
        }

        public BigTextStyle setSummaryText(CharSequence text) {
            if (this.style != null) {
                this.style.setSummaryText(text);
            }
            return this;
        }
    }
}
