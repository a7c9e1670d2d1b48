/*
 * Wraps the AltBeacon library to range for one UUID during a fixed window and report the sightings
 * once, as a list, to a BeaconRangingCallback. startMonitoring checks the UUID and adds dashes,
 * leaves the shared BeaconManager with only this class's own parser, and binds a new
 * PlotBeaconConsumer. The consumer starts its timer when it is built and starts ranging when the
 * manager's service connects. It collects sightings in a list guarded by its own lock, and when
 * the timer fires it hands that list out, stops ranging and unbinds. Any path that cannot range
 * calls the callback with an empty list instead.
 */
package com.calravik.retail.android.internal.dao.beacon;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.calravik.retail.android.internal.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

/**
 * Class that encapsulates the android beacon library.
 * Hides all the details for interfacing with beacons from the rest of the library.
 *
 * Usage of this class has to be protected
 * by checking {@link BeaconUtil#isBeaconSupported(android.content.Context)} first.
 **/
public class BeaconInterfaceImpl implements BeaconInterface {
    private static final String LOG_TAG = "Plot/BeaconInterface";

    private static final String BEACON_FORMAT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";

    /**
     * Holds the application context, so this instance, which BeaconUtil caches in a static field,
     * does not keep a shorter-lived context alive.
     */
    private Context context;
    /**
     * Accepts exactly 32 hex digits without dashes, in either case, split into groups of 8, 4, 4,
     * 4 and 12; a UUID that already has dashes does not match.
     */
    private Pattern uuidPattern = Pattern.compile("([a-f0-9]{8})([a-f0-9]{4})([a-f0-9]{4})([a-f0-9]{4})([a-f0-9]{12})", Pattern.CASE_INSENSITIVE);

    public BeaconInterfaceImpl(Context context){
        this.context = context.getApplicationContext();
    }

    public String getVersion() {
        return "2.5.1";
    }

    /** BeaconParser that can parse beacon formats used by Plot. **/
    private class PlotBeaconParser extends BeaconParser {
        public PlotBeaconParser() {
            // Installs the fixed layout from BEACON_FORMAT; startMonitoring later recognises this
            // parser by its class.
            setBeaconLayout(BEACON_FORMAT);
        }
    }

    /**
     * Class that encapsulates the manual ranging procedure. Collects all beacons ranged in a set
     * time period and reports the results back in a list.
     */
    private class PlotBeaconConsumer implements BeaconConsumer {
        private final BeaconManager beaconManager;
        private final Region monitoredRegion;
        private final BeaconRangingCallback callback;
        private Timer timer;
        private TimerTask timerTask;

        /**
         * Becomes null once the timer hands the list out; the notifier and the timer task touch it
         * only while holding this consumer's lock.
         */
        private List<RangedBeacon> rangedBeacons = new ArrayList<>();

        PlotBeaconConsumer(final BeaconManager beaconManager, final Region monitoredRegion, int rangeInSeconds, final BeaconRangingCallback callback) {
            this.beaconManager = beaconManager;
            this.monitoredRegion = monitoredRegion;
            this.callback = callback;

            timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // The timer holds only this task, so its thread can end.
                    timer.cancel();
                    try {
                        Logger.info(LOG_TAG, "stopRangingBeaconsInRegion");

                        // The notifier is cleared and the list is dropped before it is handed out,
                        // so no later sighting is added to it.
                        beaconManager.setRangeNotifier(null);
                        List<RangedBeacon> ranged;
                        synchronized (PlotBeaconConsumer.this) {
                            ranged = rangedBeacons;
                            rangedBeacons = null;
                        }
                        callback.rangingComplete(Collections.unmodifiableList(ranged));

                        beaconManager.stopRangingBeaconsInRegion(monitoredRegion);
                        beaconManager.unbind(PlotBeaconConsumer.this);
                    } catch (Exception e) {
                        Logger.publicErrorWithThrowable(context, LOG_TAG, "Failed to stop ranging", e);
                    }
                }
            };

            // The window starts here, at construction, not when ranging starts, so time spent
            // binding the service counts against it; 10 seconds gives a 10000 ms delay.
            timer.schedule(timerTask, rangeInSeconds * 1000);
        }

        public void onBeaconServiceConnect() {
            Logger.info(LOG_TAG, "onBeaconServiceConnect");
            rangeBeacons();
        }

        private void rangeBeacons() {
            RangeNotifier rangeNotifier = new RangeNotifier() {
                @Override
                public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                    Logger.info(LOG_TAG, "didRangeBeaconsInRegion: " + beacons.size());
                    // Only results for the monitored UUID are kept; regions are compared by their
                    // first identifier.
                    if (monitoredRegion.getId1().equals(region.getId1())) {
                        synchronized (PlotBeaconConsumer.this) {
                            // A sighting after the window was handed out has no list to join.
                            if (rangedBeacons == null) {
                                return;
                            }
                            // Every call appends every beacon it reports, so one beacon seen in
                            // several ranging cycles appears several times, each time with that
                            // cycle's distance.
                            for (Beacon b : beacons) {
                                // The second and third identifiers are read as the major and minor
                                // numbers.
                                int majorId = b.getId2().toInt();
                                int minorId = b.getId3().toInt();

                                RangedBeacon rangedBeacon = new RangedBeacon(majorId, minorId, b.getDistance());
                                rangedBeacons.add(rangedBeacon);
                            }
                        }
                    }
                }
            };

            beaconManager.setRangeNotifier(rangeNotifier);
            try {
                Logger.info(LOG_TAG, "startRangingBeaconsInRegion");
                beaconManager.startRangingBeaconsInRegion(monitoredRegion);
            } catch (Exception e) {
                Logger.publicErrorWithThrowable(context, LOG_TAG, "Failed to start ranging", e);
                // TimerTask.cancel returns true only if the task has not yet run, so the callback
                // fires once, either here or from the timer, never from both.
                if (timerTask.cancel()) {
                    timer.cancel();
                    beaconManager.unbind(this);
                    callback.rangingComplete(Collections.<RangedBeacon>emptyList());
                }
            }
        }

        /**
         * The manager uses these methods to bind and unbind its service; each one goes through the
         * application context held by the outer class.
         */
        public Context getApplicationContext() {
            return BeaconInterfaceImpl.this.context;
        }

        public void unbindService(ServiceConnection connection) {
            try {
                // A failed unbind is logged rather than thrown to the caller.
                BeaconInterfaceImpl.this.context.unbindService(connection);
            } catch (Exception e) {
                Logger.publicErrorWithThrowable(context, LOG_TAG, "Failed to unbindService", e);
            }
        }

        public boolean bindService(Intent intent, ServiceConnection connection, int mode) {
            return BeaconInterfaceImpl.this.context.bindService(intent, connection, mode);
        }
    }


    @Override
    public void startMonitoring(String uuid, int timeForMonitoringInSeconds, BeaconRangingCallback callback) {
        Matcher matcher = uuidPattern.matcher(uuid);
        // Rejects anything but the undashed 32-digit form before any manager state is touched.
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Expected uuid");
        }

        // Region uuids are passed to the Android Beacon library with dashes
        String formattedUuid = matcher.group(1) + "-" + matcher.group(2) + "-" + matcher.group(3) + "-" + matcher.group(4) + "-" + matcher.group(5);

        Identifier uuidIdentifier = Identifier.parse(formattedUuid);
        // Only the UUID is fixed; major and minor are left null, so every beacon with that UUID
        // falls in the region.
        Region region = new Region("com.calravik.retail.android", uuidIdentifier, null, null);
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(context);

        boolean canRange = true; // Sanity check that there is a single parser for handling the beacons.
        List<BeaconParser> beaconParsers = beaconManager.getBeaconParsers();
        try {
            // Changing the manager's parser list in place leaves this class's parser as the only
            // one; if the list refuses the change, the failure is only logged and the checks below
            // decide.
            beaconParsers.clear();
            beaconParsers.add(new PlotBeaconParser());
        } catch (Exception e) {
            Logger.debug(LOG_TAG, "Failed to update active beacon formats", e);
        }

        if (beaconParsers.size() > 1) {
            Logger.publicWarn(context, LOG_TAG, "Cannot range for beacons, because more then one parser is registered.");
            canRange = false;
        } else if (!(beaconParsers.get(0) instanceof PlotBeaconParser)) {
            Logger.publicWarn(context, LOG_TAG, "Cannot range for beacons, because non-plot parser is registered");
            canRange = false;
        }

        // When a check fails, the callback runs at once on the calling thread with an empty list.
        if (canRange) {
            beaconManager.bind(new PlotBeaconConsumer(beaconManager, region, timeForMonitoringInSeconds, callback));
        } else {
            callback.rangingComplete(Collections.<RangedBeacon>emptyList());
        }
    }
}
