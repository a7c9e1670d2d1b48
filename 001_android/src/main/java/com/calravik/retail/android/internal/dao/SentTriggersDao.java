/*
 * Keeps records of sent notifications and geotriggers together with timestamps. Records can be
 * marked opened or handled by id, read back as ArrayLists, looked up one at a time, and cleared
 * for each kind separately.
 */
package com.calravik.retail.android.internal.dao;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.SentGeotrigger;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.util.Option;

import java.util.ArrayList;

public interface SentTriggersDao {
  void clearSentNotifications();

  void clearSentGeotriggers();

  /**
   * Both mark methods take an id and a long timestamp for when the notification was opened or the
   * geotrigger handled.
   */
  void markNotificationOpened(String notificationId, long timestamp);

  void markGeotriggerHandled(String notificationId, long timestamp);

  void saveSentGeotrigger(Geotrigger geotrigger, long timestamp);

  void saveSentNotification(FilterableNotification notification, long timestamp);

  ArrayList<SentNotification> getSentNotifications();

  /**
   * The stored record of one sent notification, or None for an unknown match id.
   */
  Option<SentNotification> getSentNotification(String matchId);

  ArrayList<SentGeotrigger> getSentGeotriggers();
}
