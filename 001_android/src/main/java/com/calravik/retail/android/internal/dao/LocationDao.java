/*
 * Declares location access: a request answered through a callback with an Option that may be
 * empty, and a check that location services are enabled.
 */
package com.calravik.retail.android.internal.dao;

import android.location.Location;

import com.calravik.retail.android.internal.util.Option;

public interface LocationDao {
  void getLocation(LocationCallback locationCallback);

  boolean locationServiceEnabled();

  interface LocationCallback {
    void handle(Option<Location> location);
  }
}
