/*
 * Ranges beacons of one UUID for a set number of seconds, then reports them to a callback.
 */
package com.calravik.retail.android.internal.dao.beacon;

public interface BeaconInterface {
    void startMonitoring(String uuid, int timeForMonitoringInSeconds, BeaconRangingCallback callback);
}
