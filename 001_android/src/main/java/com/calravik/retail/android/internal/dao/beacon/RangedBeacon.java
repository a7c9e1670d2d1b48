/*
 * Immutable record of one beacon sighting: its major and minor numbers and the distance the
 * ranging library estimated, filled in by the range notifier in BeaconInterfaceImpl.
 */
package com.calravik.retail.android.internal.dao.beacon;

/**
 * Class to encapsulate parameters from ranged beacons.
 */
public class RangedBeacon {
    private final int majorId;
    private final int minorId;
    private final double distance;

    public RangedBeacon(int majorId, int minorId, double distance) {
        this.majorId = majorId;
        this.minorId = minorId;
        this.distance = distance;
    }

    public int getMajorId() {
        return majorId;
    }

    public int getMinorId() {
        return minorId;
    }

    public double getDistance() {
        return distance;
    }
}
