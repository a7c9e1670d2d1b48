/*
 * Declares how one filterable notification is sent, with flags to bypass quiet time and the
 * delivery listener, and how all notifications are cleared.
 */
package com.calravik.retail.android.internal.dao;

import com.calravik.retail.android.FilterableNotification;

public interface NotificationSenderDao {
  void sendNotification(FilterableNotification notification,
                        boolean bypassQuietTime,
                        boolean bypassDeliveryListener);

  /**
   * Clear all notifications
   *
   */
  void clearAll();
}
