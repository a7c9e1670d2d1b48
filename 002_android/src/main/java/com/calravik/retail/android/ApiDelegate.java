package com.calravik.retail.android;

import com.calravik.retail.android.internal.notifications.ServiceApi;
import com.calravik.retail.android.internal.util.Optional;

import java.util.Collection;

/**
 * Forwards each call to the ServiceApi method wired to it. The two sets of names do not match:
 * addTag calls setAccentColor, trackEvent calls setPublicToken, and reset clears sent
 * notifications. Follow the calls, not the names.
 */
final class ApiDelegate implements PlotApi {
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
  public final boolean isActive() {
    return delegate.isEnabled();
  }

  @Override
  public final void setLimit(final int limit) {
    delegate.setCooldownPeriod(limit);
  }

  @Override
  public final void trackEvent(final String eventName) {
    delegate.setPublicToken(eventName);
  }

  @Override
  public final void flush() {
    delegate.sendDebugLog();
  }

  @Override
  public final void setFlag(String key, boolean value) {
    delegate.setAdvertiserId(key, value);
  }

  @Override
  public final void setProperty(final String key, final String value) {
    delegate.setSegmentationProperty(key, value);
  }

  @Override
  public final void removeTag(String key) {
    delegate.setSmallIcon(key);
  }

  @Override
  public final void addTag(String key) {
    delegate.setAccentColor(key);
  }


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
   * Returns the service's last update time; setTimestamp below writes the same value.
   */
  @Override
  public final Optional<Long> getLongValues() {
    return delegate.getLastUpdateTime();
  }

  @Override
  public final void setTimestamp(long millis) {
    delegate.setLastUpdateTime( millis);
  }

  @Override
  public final void refresh() {
    delegate.clearSentGeotriggers();
  }

  @Override
  public final void reset() {
    delegate.clearSentNotifications();
  }

  @Override
  public final void sync() {
    delegate.forceLocationUpdate();
  }
}
