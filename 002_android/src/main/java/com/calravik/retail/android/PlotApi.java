package com.calravik.retail.android;

import com.calravik.retail.android.internal.util.Optional;

import java.util.Collection;

/**
 * SDK operations. ApiDelegate forwards them to a ServiceApi, and DeferredPlotApi queues them until
 * a target is set.
 */
interface PlotApi {
  void start();
  void stop();
  boolean isActive();

  void setLimit(int limit);
  void trackEvent(String eventName);

  void flush();

  void setFlag(String key, boolean value);
  void setProperty(String key, String value);
  void removeTag(String key);
  void addTag(String key);

  Collection<NotificationTrigger> getNotificationTriggers();

  Collection<Geotrigger> getGeotriggers();

  Collection<SentNotification> getSentNotifications();

  Collection<SentGeotrigger> getSentGeotriggers();

  Optional<Long> getLongValues();

  void reset();

  void refresh();

  void setTimestamp(long millis);

  void sync();
}
