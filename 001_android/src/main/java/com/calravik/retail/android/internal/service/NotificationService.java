/*
 * Declares the notification data contract: listing, deleting and clearing stored notifications and
 * geotriggers, refreshing them for a location, sending events, applying push events and reporting
 * a status string. The refresh and send calls report their outcome through UpdateCompletedCallback
 * as a boolean.
 */
package com.calravik.retail.android.internal.service;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.internal.model.LocationWithAccuracy;
import com.calravik.retail.android.internal.model.push.PushEvent;

import java.util.ArrayList;

public interface NotificationService {
    interface UpdateCompletedCallback {
        void updateCompleted(boolean status);
    }

    void deleteNotifications();

    void clearNotificationsAndEvents();

    ArrayList<FilterableNotification> listNotifications();

    ArrayList<Geotrigger> listGeotriggers();

    String getPlotStatus();

    void updateNotificationsIfNeeded(LocationWithAccuracy coordinate, UpdateCompletedCallback callback);

    void sendEventsIfNeeded(UpdateCompletedCallback callback);

    void sendEvents(UpdateCompletedCallback callback);

    boolean updateWithPushNotifications(PushEvent pushEvent);
}
