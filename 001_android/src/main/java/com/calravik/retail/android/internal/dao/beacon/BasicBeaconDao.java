/*
 * Reports beacons seen near a UUID by passing the request to the shared BeaconInterface from
 * BeaconUtil for a ten-second window. Where BeaconUtil says ranging is unsupported, it instead
 * calls the callback at once with an empty list.
 */
package com.calravik.retail.android.internal.dao.beacon;

import android.content.Context;

import com.calravik.retail.android.internal.dao.BeaconDao;

import java.util.Collections;
import java.util.List;

public class BasicBeaconDao implements BeaconDao {
    private final Context context;

    public BasicBeaconDao(Context context) {
        this.context = context;
    }

    @Override
    public void getBeaconsNear(String uuid, final BeaconCallback callback) {
        // The support check must come first, because BeaconUtil.getInterface throws
        // IllegalStateException when support is missing and no interface is cached yet.
        if (!beaconRangingAvailable()) {
            callback.handle(Collections.<RangedBeacon>emptyList());
            return;
        }

        BeaconInterface interface_ = BeaconUtil.getInterface(context);
        interface_.startMonitoring(uuid, 10, new BeaconRangingCallback() {
            @Override
            public void rangingComplete(List<RangedBeacon> rangedBeaconList) {
                callback.handle(rangedBeaconList);
            }
        });
    }

    @Override
    public boolean beaconRangingAvailable() {
        return BeaconUtil.isBeaconSupported(context);
    }
}
