/*
 * Tests BasicMatchingService.isBeaconMatch directly, on a service built with nulls and 200 as its
 * constructor arguments. It matches against two ranged beacons. beacon builds a BeaconNotification
 * with the given major id and optional minor id, keeping every other field fixed.
 */
package com.calravik.retail.android.internal.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calravik.retail.android.internal.dao.beacon.RangedBeacon;
import com.calravik.retail.android.internal.model.BeaconNotification;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A beacon notification matches a ranged beacon on its major id, and on its minor id when it has one.
 */
public class BeaconMatchTest {
    private final BasicMatchingService matching = new BasicMatchingService(null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, 200, null);

    private static BeaconNotification beacon(int major, Option<Integer> minor) {
        return new BeaconNotification("b", major, minor, "Here", Collections.emptyList(), "", 5, false, 0,
                Collections.emptyList(), false, false, false, Collections.emptyList(), Collections.emptyList());
    }

    @Test
    public void majorIdMustMatchAndMinorIdWhenSet() {
        // The ranged beacons have the (major, minor) pairs (100, 7) and (300, 2).
        List<RangedBeacon> ranged = Arrays.asList(new RangedBeacon(100, 7, 1.5), new RangedBeacon(300, 2, 4.0));

        assertTrue(matching.isBeaconMatch(beacon(100, None.<Integer>getInstance()), ranged));
        assertTrue(matching.isBeaconMatch(beacon(100, new Some<>(7)), ranged));
        // Minor 2 exists only on the beacon with major 300, so a match needs major and minor on
        // the same ranged beacon.
        assertFalse(matching.isBeaconMatch(beacon(100, new Some<>(2)), ranged));
        // Major 200 belongs to no ranged beacon, and with no minor id that alone must fail.
        assertFalse(matching.isBeaconMatch(beacon(200, None.<Integer>getInstance()), ranged));
        // An empty ranged list matches nothing, even without a minor id.
        assertFalse(matching.isBeaconMatch(beacon(100, None.<Integer>getInstance()), Collections.<RangedBeacon>emptyList()));
    }
}
