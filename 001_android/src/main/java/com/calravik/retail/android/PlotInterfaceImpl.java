/*
 * Adapts PlotService to the PlotInterface contract by forwarding each call one-to-one to the
 * service given at construction. It adds no checks, state or threading of its own. Some calls map
 * onto service methods with other names, such as the icon setter and the location-permission time
 * accessors.
 */
package com.calravik.retail.android;

import com.calravik.retail.android.internal.service.PlotService;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;

/**
 * Implementation of {@link PlotInterface} that delegates to the {@link PlotService}.
 */
final class PlotInterfaceImpl implements PlotInterface {
    /**
     * Assigned once in the constructor. Every method dereferences it, so a null service makes any
     * call throw NullPointerException.
     */
    private final PlotService service;

    public PlotInterfaceImpl(PlotService service) {
        this.service = service;
    }

    @Override
    public void enable() {
        service.enableService();
    }

    @Override
    public void disable() {
        service.disableService();
    }

    @Override
    public boolean isEnabled() {
        return service.serviceEnabled();
    }

    @Override
    public void setCooldownPeriod(int seconds) {
        service.setCooldownPeriod(seconds);
    }

    public void setPublicToken(String externalPublicKey) {
        service.setPublicToken(externalPublicKey);
    }

    @Override
    public void mailDebugLog() {
        service.mailDebugLog();
    }

    @Override
    public void setAdvertisingId(String advertisingId, boolean optOut) {
        service.setAdvertisingId(advertisingId, optOut);
    }

    @Override
    public void setSegmentationProperty(String key, String value) {
        service.setSegmentationProperty(key, value);
    }

    @Override
    public void setNotificationSmallIcon(String smallIconName) {
        // The interface's small-icon setter maps to the service's setSmallIcon. The argument is a
        // resource name string, and PlotConfiguration leaves it null by default.
        service.setSmallIcon(smallIconName);
    }

    @Override
    public void setNotificationAccentColor(String accentColorName) {
        service.setNotificationAccentColor(accentColorName);
    }

    @Override
    public Collection<Geotrigger> getLoadedGeotriggers() {
        return service.getLoadedGeotriggers();
    }

    @Override
    public Collection<NotificationTrigger> getLoadedNotifications() {
        return service.getLoadedNotifications();
    }

    @Override
    public Collection<SentGeotrigger> getSentGeotriggers() {
        return service.getSentGeotriggers();
    }

    @Override
    public Collection<SentNotification> getSentNotifications() {
        return service.getSentNotifications();
    }

    @Override
    public Option<Long> getLastTimeLocationServicesRequested() {
        // The time-named interface method maps onto a date-named service method. The value is in
        // milliseconds since the Unix epoch, since Plot adds whole days of milliseconds to it to
        // get the next prompt deadline.
        return service.getLastDateLocationServicesRequested();
    }

    @Override
    public void setLastTimeLocationServicesRequested(long millisSinceUnixEpoch) {
        service.setLastDateLocationServicesRequested(millisSinceUnixEpoch);
    }

    @Override
    public void clearSentGeotriggers() {
        service.clearSentGeotriggers();
    }

    @Override
    public void clearSentNotifications() {
        service.clearSentNotifications();
    }

    @Override
    public void forceLocationUpdate() {
        service.forceLocationUpdate();
    }
}
