/*
 * Adapts a ServiceApi to the PlotApi interface, so the service client that PlotComponent builds
 * and initializes can be handed out wherever a PlotApi is expected. The adapter keeps no state
 * besides the wrapped reference and adds no checks, locking or threading, so every result,
 * exception and side effect comes from the ServiceApi.
 */
package com.calravik.retail.android;

import com.calravik.retail.android.internal.notifications.ServiceApi;
import com.calravik.retail.android.internal.util.Optional;

import java.util.Collection;

/**
 * Forwards each call to the ServiceApi method of the same name.
 */
final class ApiDelegate implements PlotApi {
  /**
   * Set once in the constructor and never replaced, so every call on this adapter reaches the same
   * ServiceApi instance.
   */
  private final ServiceApi delegate;

  public ApiDelegate(final ServiceApi delegate) {
    this.delegate = delegate;
  }

  @Override
  public final void start() {
    delegate.start();
  }

  @Override
  public final void stop() {
    delegate.stop();
  }

  @Override
  public final boolean isEnabled() {
    return delegate.isEnabled();
  }

  @Override
  public final void setCooldownPeriod(final int cooldownPeriod) {
    delegate.setCooldownPeriod(cooldownPeriod);
  }

  @Override
  public final void setPublicToken(final String publicToken) {
    delegate.setPublicToken(publicToken);
  }

  @Override
  public final void sendDebugLog() {
    delegate.sendDebugLog();
  }

  @Override
  public final void setAdvertiserId(String advertiserId, boolean optOut) {
    delegate.setAdvertiserId(advertiserId, optOut);
  }

  @Override
  public final void setSegmentationProperty(final String key, final String value) {
    delegate.setSegmentationProperty(key, value);
  }

  @Override
  public final void setSmallIcon(String smallIcon) {
    delegate.setSmallIcon(smallIcon);
  }

  @Override
  public final void setAccentColor(String accentColor) {
    delegate.setAccentColor(accentColor);
  }


  /**
   * The collection is returned exactly as the service gives it; this class makes no copy, so
   * whether callers may modify it depends on the ServiceApi.
   */
  @Override
  public final Collection<Geotrigger> getGeotriggers() {
    return delegate.getGeotriggers();
  }

  @Override
  public final Collection<NotificationTrigger> getNotificationTriggers() {
    return delegate.getNotificationTriggers();
  }

  @Override
  public final Collection<SentGeotrigger> getSentGeotriggers() {
    return delegate.getSentGeotriggers();
  }

  @Override
  public final Collection<SentNotification> getSentNotifications() {
    return delegate.getSentNotifications();
  }

  /**
   * Returns the time location services were last requested; the setter below writes it.
   */
  @Override
  public final Optional<Long> getLastTimeLocationServicesRequested() {
    return delegate.getLastTimeLocationServicesRequested();
  }

  @Override
  public final void setLastTimeLocationServicesRequested(long millis) {
    delegate.setLastTimeLocationServicesRequested( millis);
  }

  @Override
  public final void clearSentGeotriggers() {
    delegate.clearSentGeotriggers();
  }

  @Override
  public final void clearSentNotifications() {
    delegate.clearSentNotifications();
  }

  /**
   * Like the other void methods, this runs at once on the caller's thread; any queueing before
   * initialization is done by DeferredPlotApi, not here.
   */
  @Override
  public final void forceLocationUpdate() {
    delegate.forceLocationUpdate();
  }
}
