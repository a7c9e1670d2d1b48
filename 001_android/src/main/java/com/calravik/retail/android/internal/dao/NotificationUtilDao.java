/*
 * Declares helpers for notification data. It saves geofence and beacon notifications and reads
 * their timespans, cooldown groups and segmentation data by notification id. It also checks
 * whether timespans and segmentation properties hold, and tracks sets of entered, dwelling and
 * must-leave-first notification ids.
 */
package com.calravik.retail.android.internal.dao;

import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.model.BeaconNotification;
import com.calravik.retail.android.internal.model.ClientSegmentationProperty;
import com.calravik.retail.android.internal.model.Cooldown;
import com.calravik.retail.android.internal.model.GeofenceNotification;
import com.calravik.retail.android.internal.model.Notification;
import com.calravik.retail.android.internal.model.Timespan;

import java.util.List;
import java.util.Set;

public interface NotificationUtilDao {
  /**
   * Methods that take an SQLiteDatabase use a handle the caller supplies, so several calls can
   * share one open database. The segmentation-id trigger, clear and id-set methods take no
   * database.
   */
  void saveGeofenceNotificationUtil(GeofenceNotification notification, SQLiteDatabase db);

  void saveBeaconNotificationUtil(BeaconNotification notification, SQLiteDatabase db);

  void saveSegmentationIdTrigger(List<String> segmentationIds);

  List<Timespan> getTimespans(String notification, SQLiteDatabase db);

  List<Cooldown> getCooldownGroups(String notification, SQLiteDatabase db);

  List<String> getSegmentationIds(String notification, SQLiteDatabase db);

  List<ClientSegmentationProperty> getSegmentationProperties(String notification,
                                                             SQLiteDatabase db);

  /**
   * isTimespanNow needs only the timespan list. segmentationPropertiesFulfilled also needs a
   * database to check the properties against.
   */
  boolean isTimespanNow(List<Timespan> timespans);

  boolean segmentationPropertiesFulfilled(List<ClientSegmentationProperty> props, SQLiteDatabase db);

  void delete(String notification, SQLiteDatabase db);

  void deleteAll(List<String> dwellingNotifications, SQLiteDatabase db);

  void clear();

  void saveEnteredNotifications(Set<String> enteredNotifications);

  Set<String> getEnteredNotifications();

  Set<String> getAllDwellingNotifications();

  Set<String> getCompletedDwellingNotifications();

  void replaceDwellingNotifications(Set<? extends Notification> notifications);

  Set<String> getNotificationIdsUserHasToLeaveFirst();

  Set<Notification> getAndUpdateNotificationUserHasToLeaveFirst(Set<? extends Notification> notificationIds);

  void addNotificationUserHasToLeaveFirst(String notificationId);
}
