/*
 * Checks the SDK's beacon path end to end against a backend replacement loaded with beacon data.
 * Whether BLE is supported decides if the SDK advertises the beacon capability, stores the
 * backend's beacons and registers ranging with AltBeacon. Ranged beacons lead to posted
 * notifications.
 */
package com.calravik.retail.android;

import static com.calravik.retail.android.AndroidHost.app;
import static com.calravik.retail.android.AndroidHost.postedTexts;
import static com.calravik.retail.android.AndroidHost.query;
import static com.calravik.retail.android.AndroidHost.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.calravik.retail.backend.BackendReplacement;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * Beacon notifications, ranged with the AltBeacon library. There is no radio here: the test hands
 * the library's beacons to the RangeNotifier the SDK registered.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconsTest {
    /**
     * A fresh backend is started for each test and stopped in stop().
     */
    private BackendReplacement backend;

    @Before
    public void start() throws Exception {
        // Resets Plot's static state before the backend or any init, so no proxy from an earlier
        // test carries over.
        AndroidHost.newProcess();
        backend = AndroidHost.startBackend("src/test/resources/backend-beacons.json");
        // Grants the location permission and sets a GPS fix before anything runs.
        AndroidHost.moveTo(52.3702, 4.8952);
    }

    @After
    public void stop() {
        backend.stop();
    }

    private static Beacon beacon(int major, int minor) {
        // Major and minor go into id2 and id3 as decimal strings; id1, tx power and RSSI are the
        // same for every beacon.
        return new Beacon.Builder().setId1("f7826da6-4fa2-4e98-8024-bc5b71e0893e")
                .setId2(Integer.toString(major)).setId3(Integer.toString(minor)).setTxPower(-59).setRssi(-60).build();
    }

    @Test
    public void beaconsInRangeOfTheirNotificationsArePosted() throws Exception {
        // BLE must be on before init, so that the first request to the backend lists the beacon
        // capability.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Plot.init(app());
        AndroidHost.settle();
        JSONArray capabilities = backend.getRequests().get(0).body.getJSONArray("capabilities");
        assertTrue(capabilities.toString().contains("\"beacon\""));
        assertEquals(3, query("SELECT id FROM beacons").size());

        // Captured before the alarm, so the loop below can tell when this cycle has written a new
        // timestamp.
        String lastCycle = setting("PLOT_LOCATION_TIMESTAMP");
        AndroidHost.fireAlarm("plot.internal.location_request");
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(app());
        // Assumes the SDK registered at least one ranged region; next() throws otherwise.
        Region region = beaconManager.getRangedRegions().iterator().next();
        for (RangeNotifier notifier : beaconManager.getRangingNotifiers()) {
            // Hands the same single beacon to every registered notifier.
            notifier.didRangeBeaconsInRegion(Arrays.asList(beacon(100, 2)), region);
        }
        // The cycle ends, after its ten seconds of ranging, by scheduling the next one.
        long deadline = System.currentTimeMillis() + 30_000;
        // Ends on a new timestamp or after 30 seconds. On a timeout the assertion below still
        // reports what was posted.
        while (lastCycle.equals(setting("PLOT_LOCATION_TIMESTAMP")) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            AndroidHost.settle();
        }

        // TreeSet sorts the texts and removes duplicates, so posting order and repeats do not
        // matter.
        assertEquals("[At the counter, In aisle 100]", new TreeSet<>(postedTexts()).toString());
    }

    @Test
    public void withoutBluetoothLeNothingIsRangedAndStoredBeaconNotificationsAreDropped() throws Exception {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Plot.init(app());
        AndroidHost.settle();
        assertEquals(3, query("SELECT id FROM beacons").size());

        // BLE is turned off only after the beacons were stored, so the test sees what happens to
        // data that already exists.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // Three hours pass, so the next cycle loads again.
        AndroidHost.execute("UPDATE settings SET value = ? WHERE key = 'PLOT_NOTIFICATIONS_TIMESTAMP'",
                Long.toString(System.currentTimeMillis() - 3 * 60 * 60 * 1000));
        // The timestamp was moved back by 3 * 60 * 60 * 1000 = 10,800,000 ms, so this cycle runs
        // with BLE now off.
        AndroidHost.fireAlarm("plot.internal.location_request");

        List<BackendReplacement.Request> requests = backend.getRequests();
        // Only the latest request is checked, since the earlier ones were sent while BLE was on.
        assertFalse(requests.get(requests.size() - 1).body.getJSONArray("capabilities").toString().contains("\"beacon\""));
        assertTrue(BeaconManager.getInstanceForApplication(app()).getRangedRegions().isEmpty());
        // Beacons stored earlier are removed, not just left unranged.
        assertTrue(query("SELECT id FROM beacons").isEmpty());
    }
}
