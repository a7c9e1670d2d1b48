/*
 * Declares beacon access: a check that ranging is available, and a lookup for one UUID whose
 * beacons are delivered through a callback rather than returned.
 */
package com.calravik.retail.android.internal.dao;

import com.calravik.retail.android.internal.dao.beacon.RangedBeacon;

import java.util.List;

public interface BeaconDao {
	boolean beaconRangingAvailable();
	void getBeaconsNear(String uuid, BeaconCallback callback);

	interface BeaconCallback {
		void handle(List<RangedBeacon> beacons);
	}
}
