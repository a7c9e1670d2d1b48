/*
 * Collects locations one at a time and answers speed and stall queries from them.
 */
package com.calravik.retail.android.internal.dao;

import android.location.Location;

public interface LocationHistoryDao {
  void addLocation(Location location);

  boolean canCalculateSpeed();

  double getAverageSpeed();

  boolean isStalled();
}
