/*
 * Turns a filter request intent into a Batch and delivers the filter's answer. getBatch reads the
 * parcelled notifications and the optional test id from the intent. The Batch gives the filter a
 * copy of the list. In sendNotifications it either stores the result for a waiting test or binds
 * to the background service and passes it both the kept and the original notifications. A Batch
 * can be sent only once.
 */
package com.calravik.retail.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcelable;

import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Optionals;

import java.util.ArrayList;
import java.util.List;

public final class NotificationFilterUtil {
    private NotificationFilterUtil() {}

    public static Batch getBatch(Intent intent, Context context) {
        if (context == null)
            throw new NullPointerException("context");

        //make parcel class loader load our custom classes
        intent.setExtrasClassLoader(FilterableNotification.class.getClassLoader());

        ArrayList<FilterableNotification> notifications = new ArrayList<FilterableNotification>();
        List<Parcelable> parcelableNotifs = intent.getParcelableArrayListExtra("notifications");
        for (Parcelable p : parcelableNotifs) {
            FilterableNotification notif = (FilterableNotification) p;
            notifications.add(notif);
        }

        Logger.logDebug(context, "Plot/NotificationFilterUtil", String.format("Received %d notifications for filtering", notifications.size()));
        for (FilterableNotification n : notifications) {
            Logger.logDebug(context, "Plot/NotificationFilterUtil", "%s", n.toString());
        }

        // A missing testId extra gives an empty Optional, which later routes the result to the
        // background service instead of to a waiting test.
        Optional<String> testId = Optionals.ofNullable(intent.getStringExtra("testId"));

        return new Batch(context, notifications, testId);
    }

    public static boolean isNotificationFilterIntent(Intent intent) {
        return "com.calravik.retail.android.plot.FilterNotifications".equals(intent.getAction());
    }

    /**
     * Returns the same instance when the list already is an ArrayList, copies any other list, and
     * gives a new empty list for null.
     */
    private static <T> ArrayList<T> toArrayList(List<T> list) {
        if (list == null) {
            return new ArrayList<T>(0);
        } else if (list instanceof ArrayList) {
            return (ArrayList<T>) list;
        } else {
            return new ArrayList<T>(list);
        }
    }

    public static final class Batch {
        private final Context context;
        private final ArrayList<FilterableNotification> notifications;
        private final Optional<String> testId;
        /**
         * Set by the first sendNotifications call; any later call throws IllegalStateException
         * before anything is logged or sent.
         */
        private boolean sent = false;

        private Batch(Context context, ArrayList<FilterableNotification> notifications, Optional<String> testId) {
            this.context = context;
            this.notifications = notifications;
            this.testId = testId;
        }

        public final List<FilterableNotification> getNotifications() {
            // Returns a copy, so the filter can change its list without altering the original
            // notifications that are later passed to the service.
            return new ArrayList<FilterableNotification>(notifications);
        }

        public final void sendNotifications(List<FilterableNotification> filterResult) {
            if (sent) {
                throw new IllegalStateException("Notifications already sent");
            }

            sent = true;

            ArrayList<FilterableNotification> notificationsToSend = toArrayList(filterResult);

            Logger.logDebug(context, "Plot/NotificationFilterUtil", String.format("%s notifications passed", notificationsToSend.size()));
            for (FilterableNotification n : notificationsToSend) {
                Logger.logDebug(context, "Plot/NotificationFilterUtil", "%s", n.toString());
            }

            if (testId.isEmpty()) {
                sendNotificationsToService(filterResult);
            } else {
                // Store the resulting notifications for the caller waiting on this test.
                NotificationFilterReceiver.storeTestedNotifications(testId.get(),
                        new ArrayList<FilterableNotification>(notificationsToSend));
            }
        }

        /**
         * Binding is asynchronous. The notifications are handed over in onServiceConnected, and
         * the finally block then unbinds the connection, so the binding lasts for one call even
         * when showNotifications throws.
         */
        private void sendNotificationsToService(final List<FilterableNotification> toSend) {
            // Bind and unbind the service through the application context.
            final Context appContext = context.getApplicationContext();
            final ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Nothing
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    try {
                        try {
                            IShowNotificationsService.Stub.asInterface(service)
                                    .showNotifications(toSend, notifications);
                        } finally {
                            appContext.unbindService(this);
                        }
                    } catch (Exception e) {
                        // onServiceConnected runs on the main thread, so errors from the call or
                        // from unbinding are logged here and not rethrown.
                        Logger.logError(appContext, "Plot/NotificationFilterUtil", "Failed to sent filtered notifications", e);
                    }
                }
            };

            Intent intent = new Intent(appContext, PlotBackgroundService.class);
            intent.setAction("com.calravik.retail.android.plot.ShowNotifications");

            // BIND_AUTO_CREATE creates the service if it is not already running, so delivery does
            // not depend on it having been started.
            appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    }
}
