/*
 * Joins two separately delivered results, a location option and a ranged beacon list, and hands
 * both to the callback once, when the second of them arrives. Both setters take the same lock, so
 * checking the fields and firing the callback cannot race between threads.
 */
package com.calravik.retail.android.internal.service;

import android.location.Location;

import com.calravik.retail.android.internal.dao.beacon.RangedBeacon;
import com.calravik.retail.android.internal.util.Option;

import java.util.List;

class LocationWithBeacons {
    interface Callback {
        void handle(Option<Location> location, List<RangedBeacon> beaconsList);
    }

    private final Object lock = new Object();
    private final Callback callback;

    private Option<Location> location;
    private List<RangedBeacon> beacons;

    /**
     * Latches once the callback has fired, and any later setter call then throws.
     */
    private boolean callbackCalled = false;

    public LocationWithBeacons(Callback callback) {
        this.callback = callback;
    }

    public void setLocation(Option<Location> newLocation) {
        synchronized (lock) {
            this.location = newLocation;
            checkFields();
        }
    }

    public void setBeacons(List<RangedBeacon> newBeacons) {
        synchronized (lock) {
            this.beacons = newBeacons;
            checkFields();
        }
    }

    private void checkFields() {
        if (callbackCalled) {
            throw new IllegalStateException("Callback already called");
        }

        // Null marks a value not yet delivered. An empty Option or an empty list still counts as
        // delivered.
        if (location != null && beacons != null) {
            callbackCalled = true;
            // Runs under the lock, so the handler executes on the thread that supplied the second
            // value.
            callback.handle(this.location, this.beacons);
        }
    }
}
