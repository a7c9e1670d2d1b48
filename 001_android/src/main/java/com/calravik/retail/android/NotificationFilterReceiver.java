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

/**
 * A NotificationFilterReceiver can filter regular notifications (triggers) before they are shown to the
 * user.
 */
public abstract class NotificationFilterReceiver extends IntentService implements NotificationFilter {
    private static final String LOG_TAG = "Plot/NotificationFilterReceiver";

    /**
     * Shared by all instances; supplies the testId that keys testResults.
     */
    private static final Random random = new Random();
    /**
     * Filter results for test intents, keyed by testId. Read and written under testResultsLock,
     * which is also the monitor that readers wait on.
     */
    private static final Map<String, List<FilterableNotification>> testResults = new HashMap<>(0);
    private static final Object testResultsLock = new Object();

    private Context context;

    /**
     * IntentService runs onHandleIntent on its worker thread. The receiver itself serves as the
     * context until setContext replaces it.
     */
    public NotificationFilterReceiver() {
        super(NotificationFilterReceiver.class.getSimpleName());
        context = this;
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        // Any exception, including one thrown by filterNotifications, is logged here. The batch is
        // then never sent, so none of its notifications are shown or stored.
        try {
            // Intents with any other action are logged and dropped without sending anything.
            if (!NotificationFilterUtil.isNotificationFilterIntent(intent)) {
                Logger.info(LOG_TAG, "NotificationFilterReceiver started with unknown action: %s",
                                intent.getAction());
                return;
            }

            NotificationFilterUtil.Batch batch = NotificationFilterUtil.getBatch(intent, context);

            List<FilterableNotification> allNotifications = batch.getNotifications();
            List<FilterableNotification> passedNotifications = filterNotifications(allNotifications);

            // A batch allows one send only. In test mode this stores the result instead of showing
            // it.
            batch.sendNotifications(passedNotifications);
        } catch (Exception e) {
            Logger.publicErrorWithThrowable(context, LOG_TAG,
                                            "Unhandled exception in onHandleIntent", e);
        }
    }

    void setContext(Context context) {
        this.context = context;
    }

    /**
     * This method should be implemented by client code. It is used to filter notifications (triggers)
     *
     * <p>You may return {@code notifications} untouched, or a filtered list with any notification dropped
     * or modified, or directly return a different list of notifications created in your own code.
     *
     * @param notifications The notifications that will be shown to the user. May return the same list
     *                      with some notifications dropped.
     * @return the list of notifications that will be displayed.
     */
    @Override
    public abstract List<FilterableNotification> filterNotifications(List<FilterableNotification> notifications);

    /**
     * Create an intent that wraps the given notifications for filtering and tests this on
     * a {@link NotificationFilterReceiver}. The processed notifications can be retrieved with
     * {@link #getTestedNotificationsForIntent(Intent)}.
     *
     * @param notificationsToFilter The notifications that will be wrapped and filtered in an intent
     * @return A wrapping intent that can be processed by an {@link NotificationFilterReceiver} subclass.
     */
    public static Intent createTestFilterIntent(List<FilterableNotification> notificationsToFilter) {
        Intent filterableNotificationIntent = new Intent();
        filterableNotificationIntent.setAction("com.calravik.retail.android.plot.FilterNotifications");

        // Copied into an ArrayList because putParcelableArrayListExtra accepts only that type.
        ArrayList<FilterableNotification> filterableNotifications = new ArrayList<>(notificationsToFilter.size());
        for (FilterableNotification notification : notificationsToFilter) {
            filterableNotifications.add(notification);
        }

        // nextInt(Integer.MAX_VALUE) gives 0 to 2147483646, so the id is always a non-negative
        // decimal string.
        String testId = Integer.toString(random.nextInt(Integer.MAX_VALUE));

        filterableNotificationIntent.putExtra("testId", testId);
        filterableNotificationIntent.putParcelableArrayListExtra("notifications", filterableNotifications);

        return filterableNotificationIntent;
    }

    /**
     * Get the result list of filtered/non-filtered notifications. Only the test mode intent created
     * with {@link #createTestFilterIntent(List)} can be used to obtain notifications from this call.
     *
     * This call waits up to three times one second for the result to become available.
     *
     * @param intent The intent created with {@link #createTestFilterIntent(List)}
     * @return The notifications that passed the filter, null when no result is available yet or
     * the wait was interrupted
     */
    public static List<FilterableNotification> getTestedNotificationsForIntent(Intent intent) {
        synchronized (testResultsLock) {
            // At most three waits of one second, about three seconds in total. wait releases the
            // lock, so storeTestResult can store and notify in the meantime.
            for (int i = 0; i < 3; i++) {
                List<FilterableNotification> result = testResults.get(intent.getStringExtra("testId"));

                if (result != null) {
                    return result;
                }

                try {
                    testResultsLock.wait(1000);
                } catch (InterruptedException e) {
                    return null;
                }
            }

            // One last lookup after the third wait. An intent without a testId ends here with null.
            return testResults.get(intent.getStringExtra("testId"));
        }
    }

    static void storeTestResult(String testId, List<FilterableNotification> notifications) {
        synchronized (testResultsLock) {
            testResults.put(testId, notifications);
            // Wakes every waiting reader, and each one rechecks the map for its own testId.
            testResultsLock.notifyAll();
        }
    }
}
