/*
 * Base service for an app-supplied notification filter. onHandleIntent takes each filter request,
 * lets the subclass's filterNotifications choose which notifications to keep, and hands the result
 * to a NotificationFilterUtil batch. The static part supports testing a filter:
 * createTestFilterIntent tags a request with a random test id, and the batch stores its result
 * under that id through storeTestedNotifications. getTestedNotificationsForIntent then waits on a
 * shared lock until that result appears.
 */
package com.calravik.retail.android;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public abstract class NotificationFilterReceiver extends IntentService implements NotificationFilter {
    /**
     * Refers to the service itself; it serves as the context for building the batch and for
     * logging.
     */
    private Context context = this;

    private static final Random random = new Random();

    /**
     * Shared by all instances and guarded by testedNotificationsLock; each entry maps a test id to
     * the notifications the filter kept.
     */
    private static final Map<String, List<FilterableNotification>> testedNotifications = new HashMap<String, List<FilterableNotification>>(0);

    private static final Object testedNotificationsLock = new Object();

    public NotificationFilterReceiver() {
        super("NotificationFilterReceiver");
    }

    public static Intent createTestFilterIntent(List<FilterableNotification> notifications) {
        Intent result = new Intent();
        result.setAction("com.calravik.retail.android.plot.FilterNotifications");

        // The notifications are copied into an ArrayList because putParcelableArrayListExtra
        // accepts only that type.
        ArrayList<FilterableNotification> parcelableArrayList = new ArrayList<FilterableNotification>(notifications.size());
        for (FilterableNotification n : notifications) {
            parcelableArrayList.add(n);
        }

        // The id is a random non-negative int as a decimal string, for example "123456"; the same
        // string later becomes the key in testedNotifications.
        result.putExtra("testId", Integer.toString(random.nextInt(Integer.MAX_VALUE)));
        result.putParcelableArrayListExtra("notifications", parcelableArrayList);

        return result;
    }

    /**
     * Retrieves the notifications that have been tested as a result of calling
     * {@link #createTestFilterIntent(java.util.List)} and broadcasting the
     * resulting intent. Should be called in a background thread as it may
     * block.
     *
     * @param testIntent the intent that will be used for testing the filter
     *
     * @return notifications the notifications that remain after the test, null
     * when no result arrived in time or the wait was interrupted
     */
    public static List<FilterableNotification> getTestedNotificationsForIntent(Intent testIntent) {
        synchronized (testedNotificationsLock) {
            List<FilterableNotification> notifications;
            // Try a maximum of 3 times before giving up.
            int tries = 0;
            // Each pass reads the map while holding the lock. wait releases the lock, which lets
            // storeTestedNotifications put a result and call notifyAll. With at most three
            // one-second waits, the caller blocks for about three seconds: tries goes 0, 1 and 2
            // with a wait after each, and at 3 the loop does one last lookup and leaves.
            while (true) {
                notifications = testedNotifications.get(testIntent.getStringExtra("testId"));
                if (notifications != null) {
                    break;
                }

                if (tries >= 3) {
                    // Last try, make one final attempt to fetch the results without waiting
                    notifications = testedNotifications.get(testIntent.getStringExtra("testId"));
                    break;
                }

                // Wait a maximum of 1 second for the results to arrive; we are only
                // notified when new results are stored.
                try {
                    testedNotificationsLock.wait(1000);
                } catch (InterruptedException e) {
                    // interrupted ourselves, we can only return an error
                    return null;
                }

                tries++;
            }
            return notifications;
        }
    }

    static void storeTestedNotifications(String testId, List<FilterableNotification> notifications) {
        synchronized (testedNotificationsLock) {
            testedNotifications.put(testId, notifications);

            // Whoever is waiting can now continue
            testedNotificationsLock.notifyAll();
        }
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        try {
            if (!NotificationFilterUtil.isNotificationFilterIntent(intent)) {
                // Ignore intents that are not filter requests
            } else {
                NotificationFilterUtil.Batch batch = NotificationFilterUtil.getBatch(intent, context);
                List<FilterableNotification> notificationsToSend = filterNotifications(batch.getNotifications());
                batch.sendNotifications(notificationsToSend);
            }
        } catch (Exception e) {
            Logger.logError(context, "Plot/NotificationFilterReceiver",
                    "Unhandled exception in onHandleIntent", e);
        }
    }
}
