/*
 * Contract for the stored notification data: reading status, notifications and geotriggers,
 * sending events, deleting data, refreshing notifications for a location fix, and merging push
 * data from a Builder. The asynchronous operations report their outcome through StateCallback.
 */
package com.calravik.retail.android.internal.notifications;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.builder.Builder;

import java.util.ArrayList;

/** Manages the notification data */
public interface NotificationStore {
    String getPlotStatus();
    ArrayList<FilterableNotification> getNotifications();
    ArrayList<Geotrigger> getGeotriggers();

    void sendEventsIfNeeded(StateCallback callback);
    void sendEvents(StateCallback callback);

    void deleteNotifications();
    void clearNotificationsAndEvents();

    void updateNotificationsIfNeeded(LocationFix location, StateCallback callback);

    boolean updateWithPushNotifications(Builder builder);

    /**
     * Receives whether an asynchronous store operation succeeded.
     */
    interface StateCallback {
        void onResult(boolean success);
    }
}
