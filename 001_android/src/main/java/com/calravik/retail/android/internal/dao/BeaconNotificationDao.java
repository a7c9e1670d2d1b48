/*
 * Declares storage for beacon notifications keyed by string id. It covers bulk save, a per-id
 * offered flag, existence checks, Option-based lookup, deletion, and a query for active entries.
 */
package com.calravik.retail.android.internal.dao;

import com.calravik.retail.android.internal.model.BeaconNotification;
import com.calravik.retail.android.internal.util.Option;

import java.util.List;
import java.util.Set;

public interface BeaconNotificationDao {
  void save(List<BeaconNotification> notifications);

  void setOffered(String id, boolean offered);

  boolean exists(String id);

  Option<BeaconNotification> find(String id);

  void delete(String id);

  void deleteAll();

  void clear();

  /**
   * The excludeOffered flag lets a caller leave out entries marked through setOffered.
   */
  Set<BeaconNotification> findAllActive(boolean excludeOffered);
}
