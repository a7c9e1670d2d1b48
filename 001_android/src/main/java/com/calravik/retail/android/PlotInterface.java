/*
 * Declares the operations that the public Plot facade forwards to its backing implementation:
 * turning tracking on and off, configuration setters, notification appearance, trigger and
 * sent-history queries, and a forced location update.
 */
package com.calravik.retail.android;

import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;

/**
 * Java interface that is implemented by {@link PlotInterfaceImpl}.
 */
interface PlotInterface {
    /********
     BEGIN PUBLIC METHODS
     ********/

    void enable();

    void disable();

    boolean isEnabled();

    void setCooldownPeriod(int seconds);

    void setPublicToken(String publicToken);

    void mailDebugLog();

    void setAdvertisingId(String advertisingId, boolean optOut);

    void setSegmentationProperty(String key, String value);

    void setNotificationSmallIcon(String smallIconName);

    void setNotificationAccentColor(String accentColorName);

    Collection<NotificationTrigger> getLoadedNotifications();

    Collection<Geotrigger> getLoadedGeotriggers();

    Collection<SentNotification> getSentNotifications();

    Collection<SentGeotrigger> getSentGeotriggers();

    void clearSentNotifications();

    void clearSentGeotriggers();

    void forceLocationUpdate();

    /********
     END PUBLIC METHODS
     ********/

    Option<Long> getLastTimeLocationServicesRequested();

    /**
     * Paired with the getter above. Plot's permission logic reads the last request time as an
     * Option, which is empty when permission was never requested, and stores the current time here
     * each time it decides to prompt again.
     */
    void setLastTimeLocationServicesRequested(long currentTimeMillis);
}
