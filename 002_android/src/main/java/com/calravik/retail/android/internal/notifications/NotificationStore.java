package com.calravik.retail.android.internal.notifications;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.builder.Builder;

import java.util.ArrayList;

/** Manages the notification data */
public interface NotificationStore {
    String getToken();
    ArrayList<FilterableNotification> getNotifications();
    ArrayList<Geotrigger> getGeotriggers();

    void addListener(StateCallback listener);
    void removeListener(StateCallback listener);

    void start();
    void stop();

    /**
     * The outcome is reported asynchronously through the callback's success flag.
     */
    void load(LocationFix location, StateCallback callback);

    /**
     * The boolean reports whether the builder was accepted.
     */
    boolean enqueue(Builder builder);

    interface StateCallback {
        void onResult(boolean success);
    }
}
