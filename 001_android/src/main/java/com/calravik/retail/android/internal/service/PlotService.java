/*
 * Declares the control surface of the service: enabling and disabling it, initializing it from a
 * PlotConfiguration, and setting the cooldown, token, advertising id, segmentation properties and
 * notification appearance. It also reads the loaded and sent notifications and geotriggers, clears
 * the sent ones and forces a location update.
 */
package com.calravik.retail.android.internal.service;

import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.NotificationTrigger;
import com.calravik.retail.android.PlotConfiguration;
import com.calravik.retail.android.SentGeotrigger;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;

public interface PlotService {
    void enableService();

    void disableService();

    boolean serviceEnabled();

    void init(PlotConfiguration configuration);

    void setCooldownPeriod(int cooldownPeriod);

    void setPublicToken(String token);

    void mailDebugLog();

    void setAdvertisingId(String idfa, boolean trackingEnabled);

    void setSegmentationProperty(String property, String value);

    void setSmallIcon(String icon);

    void setNotificationAccentColor(String accentColor);

    Collection<NotificationTrigger> getLoadedNotifications();

    Collection<Geotrigger> getLoadedGeotriggers();

    void setLastDateLocationServicesRequested(long date);

    /**
     * Returns an Option, so callers must handle the case where no request date is stored, unlike
     * the setter, which takes a plain long.
     */
    Option<Long> getLastDateLocationServicesRequested();

    void forceLocationUpdate();

    Collection<SentNotification> getSentNotifications();

    Collection<SentGeotrigger> getSentGeotriggers();

    void clearSentGeotriggers();

    void clearSentNotifications();
}
