package com.calravik.retail.android.internal.dao.beacon;

import java.util.List;

/** Interface for receiver of beacon data, in form of a list of ranged beacons. */
public interface BeaconRangingCallback {
    /**
     * Called once per run. The list is unmodifiable and may be empty.
     */
    void rangingComplete(List<RangedBeacon> rangedBeaconList);
}
