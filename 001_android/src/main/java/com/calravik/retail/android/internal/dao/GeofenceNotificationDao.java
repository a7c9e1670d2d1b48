/*
 * Declares storage for geofence notifications, with the same id-based save, offered flag, lookup
 * and delete methods as the beacon store, plus location-based queries.
 */
package com.calravik.retail.android.internal.dao;

import android.location.Location;

import com.calravik.retail.android.internal.model.GeofenceNotification;
import com.calravik.retail.android.internal.util.Option;

import java.util.List;
import java.util.Set;

public interface GeofenceNotificationDao {
  void save(List<GeofenceNotification> notifications);

  void setOffered(String id, boolean offered);

  boolean exists(String id);

  Option<GeofenceNotification> find(String id);

  void delete(String id);

  void deleteAll();

  void clear();

  /**
   * The nearest distance comes back wrapped in an Option, so callers must handle the empty case.
   * The forGeofencing flag is the same one findAllActive takes.
   */
  Option<Double> findNearestDistance(Location location, boolean forGeofencing);

  Set<GeofenceNotification> findAllActive(boolean forGeofencing);
}
