package com.calravik.retail.android;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.OptionHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Util functions for inspecting and processing notification filter intents.
 *
 * The following methods can be used in the implementation of a {@link NotificationFilter}
 *
 * {@link NotificationFilterUtil#getBatch(Intent, Context)} Obtain a batch for filtering incoming notifications
 * {@link NotificationFilterUtil.Batch#sendNotifications(List)} Send filtered notifications
 *
 * See {@link NotificationFilterUtil.Batch} for more information on sending
 *
 */
public final class NotificationFilterUtil {
    private NotificationFilterUtil() {
    }

    private static final String LOG_TAG = "Plot/NotificationFilterUtil";

    /**
     * Get a batch for an intent that is received in the {@link NotificationFilter}
     * @param intent
     * @return A batch that contains notifications, and can be used to feed back the filtered results
     */
    public static Batch getBatch(Intent intent, Context context) {
        // Fails fast on a null context, because the batch uses it to log and to start
        // PlotBackgroundService.
        if (context == null) {
            throw new NullPointerException("context");
        }

        // Without the SDK's class loader, the Parcelable extras may fail to unmarshal as
        // FilterableNotification.
        intent.setExtrasClassLoader(FilterableNotification.class.getClassLoader());

        ArrayList<FilterableNotification> filterableNotifications = new ArrayList<>();

        // A missing "notifications" extra yields null, and the loop throws NullPointerException,
        // which onHandleIntent catches and logs.
        for (Parcelable notification :
                intent.<FilterableNotification>getParcelableArrayListExtra("notifications")) {
            filterableNotifications.add((FilterableNotification) notification);
        }

        Logger.developerDebug(context, LOG_TAG,
                String.format("Received %d notifications for filtering",
                              filterableNotifications.size()));

        for (FilterableNotification notification : filterableNotifications) {
            Logger.developerDebug(context, LOG_TAG, "%s", notification.toString());
        }

        // Test intents from createTestFilterIntent carry a testId. Batch uses its presence to
        // store results instead of showing them.
        Option<String> testId = OptionHelper.create(intent.getStringExtra("testId"));

        return new Batch(context, filterableNotifications, testId);
    }

    /**
     * Determine whether this intent can be used for filtering notifications.
     *
     * @param intent
     * @return {@code true} if this intent can be used with {@link #getBatch(Intent, Context)}
     */
    public static boolean isNotificationFilterIntent(Intent intent) {
        // Compares the action only. The extras are read later, in getBatch.
        return "com.calravik.retail.android.plot.FilterNotifications".equals(intent.getAction());
    }

    /**
     * Get a batch of notifications for the filtering of notifications.
     *
     * A batch contains a list of filterable notifications and optionally a testId
     * When the testId is present any call of {@link #sendNotifications(List)} will not be dispatched for
     * displaying, but will be put in the result of {@link NotificationFilterReceiver#getTestedNotificationsForIntent(Intent)},
     * such that the correctness of notification filters that are testing with
     * {@link NotificationFilterReceiver#createTestFilterIntent(List)} can be verified runtime
     * or unit tests.
     *
     */
    public static final class Batch {
        /**
         * A Batch is single-use: sendNotifications may succeed only once.
         */
        private final Context context;
        private final ArrayList<FilterableNotification> allNotifications;
        private final Option<String> testId;

        /**
         * Set before any sending work, so a send that throws partway still blocks a second call.
         */
        private boolean isSent = false;

        private Batch(Context context, ArrayList<FilterableNotification> allNotifications, Option<String> testId) {
            this.context = context;
            this.allNotifications = allNotifications;
            this.testId = testId;
        }

        /**
         * Get the notifications (triggers) copied from the received intent.
         *
         * @return A copy of the received notifications
         */
        public List<FilterableNotification> getNotifications() {
            // A fresh copy on each call, so filter code that edits the list leaves
            // allNotifications unchanged. That list is later sent as all_notifications.
            return new ArrayList<>(allNotifications);
        }

        /**
         * Send the notifications to Plot for displaying.
         *
         * The notifications set will typically be a filtered version of {@link #getNotifications()}
         * but it can contain notifications that are not in that list.
         *
         * @param notifications
         */
        public void sendNotifications(List<FilterableNotification> notifications) {
            if (isSent) {
                throw new IllegalStateException("Notifications already sent");
            }

            isSent = true;

            // A null result becomes an empty list, meaning no notification passed.
            ArrayList<FilterableNotification> passedNotifications = listToArrayList(notifications);

            Logger.developerDebug(context, LOG_TAG,
                    String.format("%s notifications passed", passedNotifications.size()));

            for (FilterableNotification notification : passedNotifications) {
                Logger.developerDebug(context, LOG_TAG, "%s", notification.toString());
            }

            // With a testId, results are stored under it and nothing reaches
            // PlotBackgroundService. Otherwise both the passed list and the full received list go
            // to the service.
            if (testId.isEmpty()) {
                // Show notifications to the user
                Intent filteredNotifications = new Intent(context, PlotBackgroundService.class);
                filteredNotifications.setAction("com.calravik.retail.android.plot.ShowNotifications");
                filteredNotifications.putParcelableArrayListExtra("filtered_notifications", passedNotifications);
                filteredNotifications.putParcelableArrayListExtra("all_notifications", allNotifications);
                context.startService(filteredNotifications);
            } else {
                // Store for testing
                NotificationFilterReceiver.storeTestResult(testId.get(), new ArrayList<>(passedNotifications));
            }
        }
    }

    /**
     * Converts notifications ArrayList or any other collection to ArrayList type if necessary, utilizing original ArrayList if available.
     *
     * @param list Collection of notifications
     * @param <T> Notification type
     * @return Same collection if already ArrayList, or list with all its contents if not
     */
    @SuppressWarnings("unchecked")
    private static <T> ArrayList<T> listToArrayList(List<T> list) {
        // putParcelableArrayListExtra takes only an ArrayList, hence this conversion.
        if (list == null) {
            return new ArrayList<>(0);
        }

        // The caller's own ArrayList is returned, not copied.
        if (list instanceof ArrayList) {
            return (ArrayList<T>)list;
        }

        return new ArrayList<>(list);
    }
}
