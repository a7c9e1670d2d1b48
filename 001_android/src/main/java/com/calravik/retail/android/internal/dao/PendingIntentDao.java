/*
 * Creates activity, service and broadcast PendingIntents from a request id, an Intent and flags,
 * and cancels an alarm set with one.
 */
package com.calravik.retail.android.internal.dao;

import android.app.PendingIntent;
import android.content.Intent;

public interface PendingIntentDao {
  PendingIntent getActivity(int intentId, Intent intent, int pendingIntentFlag);

  PendingIntent getService(int intentId, Intent intent, int pendingIntentFlag);

  PendingIntent getBroadcast(int intentId, Intent intent, int pendingIntentFlag);

  void cancelAlarm(PendingIntent intent);
}
