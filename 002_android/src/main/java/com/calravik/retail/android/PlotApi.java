/*
 * Declares the operations offered for the service: lifecycle (start, stop, isEnabled),
 * configuration setters, trigger and sent-item queries, clearing of sent history and a forced
 * location update. ApiDelegate implements it by forwarding to a ServiceApi, and DeferredPlotApi by
 * queueing void calls until a target is set.
 */
package com.calravik.retail.android;

import com.calravik.retail.android.internal.util.Optional;

import java.util.Collection;

interface PlotApi {
  void start();
  void stop();
  boolean isEnabled();

  void setCooldownPeriod(int cooldownPeriod);
  void setPublicToken(String publicToken);

  void sendDebugLog();

  void setAdvertiserId(String advertiserId, boolean optOut);
  void setSegmentationProperty(String key, String value);
  void setSmallIcon(String smallIcon);
  void setAccentColor(String accentColor);

  Collection<NotificationTrigger> getNotificationTriggers();

  Collection<Geotrigger> getGeotriggers();

  Collection<SentNotification> getSentNotifications();

  Collection<SentGeotrigger> getSentGeotriggers();

  Optional<Long> getLastTimeLocationServicesRequested();

  void clearSentNotifications();

  void clearSentGeotriggers();

  void setLastTimeLocationServicesRequested(long millis);

  void forceLocationUpdate();
}
