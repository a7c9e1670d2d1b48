/*
 * Delivers one location per request to a callback. It first tries the last known fixes from the
 * enabled GPS and network providers and drops any that are stale (more than 15 s from the clock)
 * or coarser than 100 m. If neither fix survives, a LocationUpdater listens on the network and
 * passive providers under a 15-second Timer. The first accurate fix ends the wait early; otherwise
 * the timeout delivers the most accurate fix seen, or Absent. The boolean returned by
 * TimerTask.cancel acts as a gate, so only the path that wins the cancel invokes the callback.
 */
package com.calravik.retail.android.internal.platform;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.calravik.retail.android.BuildConfig;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.LocationPermissions;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Some;
import com.calravik.retail.android.internal.storage.Clock;
import com.calravik.retail.android.internal.storage.LocationDao;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public final class SystemLocationDao implements LocationDao {
    // When true, a fixed test location is fed to the listener.
    private final boolean useTestLocation;
    /**
     * When this is true, isStale always returns false and old fixes are accepted.
     */
    private final boolean skipAgeCheck;
    /**
     * Accuracy radius in meters as reported by getAccuracy; exactly 100 still counts as accurate
     * because the test is strictly greater.
     */
    private final int maxAccuracy = 100;
    /**
     * Fix age limit of 15000 ms, measured both into the past and into the future.
     */
    private final int maxAgeMillis = 15 * 1000;
    private final int timeoutSeconds = 15;

    private final LocationManager locationManager;
    private final Clock clock;
    private final Context context;

    public SystemLocationDao(final LocationManager locationManager, final Clock clock, Context context) {
        this.locationManager = locationManager;
        this.clock = clock;
        this.context = context;
        this.skipAgeCheck = BuildConfig.DISABLE_LOCATION_CREATION_TIME_CHECK;
        this.useTestLocation = BuildConfig.EMULATOR;
    }

    @Override
    public final void requestLocation(final LocationCallback callback) {
        // Without permission the callback gets Absent right away, on this thread, and no listener
        // is registered.
        if (!LocationPermissions.hasFineLocationPermission(context)) {
            Logger.logDebug(context,"Plot/SystemLocationDao",
                            "No permission granted for using location services.");
            callback.onLocation(Absent.<Location>instance());
            return;
        }

        // Only enabled providers are listed, so a disabled provider's last fix is never consulted.
        final List<String> providers = locationManager.getProviders(true);

        Location gpsLocation = null;
        Location networkLocation = null;

        if (providers.contains(LocationManager.GPS_PROVIDER)) {
            gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        Location bestLatestLocation = pickBestLocation(gpsLocation, networkLocation);
        if (bestLatestLocation != null) {
            callback.onLocation(new Some<>(bestLatestLocation));
        } else {
            // The updater registers itself with the LocationManager and the Timer in its
            // constructor, so no reference needs to be kept here.
            new LocationUpdater(locationManager, callback);
        }
    }

    @Override
    public final boolean isEnabled() {
        try {
            // Enabled means fine-location permission plus an active network or GPS provider; the
            // passive provider does not count. Any exception gives false.
            boolean isOSLocationEnabled = LocationPermissions.hasFineLocationPermission(context) &&
                (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                 locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));

            return isOSLocationEnabled;
        } catch (Exception ex) {
            Logger.logError(
                context,
                "Plot/SystemLocationDao",
                "Failed to determine whether state is enabled", ex);
            return false;
        }
    }

    private boolean isStale(final Location location) {
        final Calendar calendar = clock.getCurrentCalendar();
        // For example, a fix timed at 1000000 ms is stale when the clock reads 1020000 (difference
        // 20000 > 15000) and fresh when it reads 1010000.
        return Math.abs(location.getTime() - calendar.getTimeInMillis()) > maxAgeMillis
                && !skipAgeCheck;
    }

    private boolean isInaccurate(final Location location) {
        return location.getAccuracy() > maxAccuracy;
    }

    private class LocationUpdater implements LocationListener {
        private final Date timeoutDate;
        private final Timer timer;
        private final LocationManager locationManager;
        private final LocationCallback callback;
        /**
         * The best fix seen so far that was fresh but inaccurate; the pending timeout task carries
         * it.
         */
        private Location lastLocation;
        private TimerTask timeoutTask;

        public LocationUpdater(final LocationManager locationManager,
                               final LocationCallback callback) {
            this.callback = callback;
            this.locationManager = locationManager;

            final Calendar calendar = clock.getCurrentCalendar();
            // The deadline is fixed once here, and every rescheduled task reuses it, so replacing
            // a task never extends the total wait.
            calendar.add(Calendar.SECOND, timeoutSeconds);
            this.timeoutDate = calendar.getTime();

            // Start the timeout timer with no location found yet.
            timer = new Timer();
            timeoutTask = new TimeoutTask(Absent.<Location>instance());
            // The timeout is armed before any provider is registered, so even an immediate first
            // update finds a pending task to cancel.
            timer.schedule(timeoutTask, timeoutDate);
            lastLocation = null;

            boolean requestedLocation = false;
            // Zero minimum time and distance ask for every update. GPS is not requested here; only
            // the network and passive providers are.
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, 0, 0, this);
                requestedLocation = true;
            }

            if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                locationManager.requestLocationUpdates(
                        LocationManager.PASSIVE_PROVIDER, 0, 0, this);
                requestedLocation = true;
            }

            // The test fix has accuracy 200 and a current timestamp, so it is fresh but
            // inaccurate. It becomes lastLocation and is delivered when the timeout fires unless a
            // better fix arrives first.
            if (useTestLocation) {
                final Location testLocation = new Location("test");
                testLocation.setAccuracy(200);
                testLocation.setTime(clock.getCurrentCalendar().getTimeInMillis());
                testLocation.setLatitude(52.3440322875976562D);
                testLocation.setLongitude(4.91676998138427734D);
                onLocationChanged(testLocation);
                requestedLocation = true;
            }

            // If nothing was requested, the pending timeout is cancelled and Absent is delivered
            // immediately instead of after 15 s.
            if (!requestedLocation && timeoutTask.cancel()) {
                cancelTimer();
                this.callback.onLocation(Absent.<Location>instance());
            }
        }

        private void onLocationFound(final Location location) {
            if (location == null) {
                return; // Unexpected.
            }

            if (isStale(location)) {
                return; // Discard stale locations.
            }

            // If location is accurate enough, return it.
            if (!isInaccurate(location)) {
                // cancel returns true only while the pending task has neither run nor been
                // cancelled, so once a result is out, later fixes do nothing.
                if (timeoutTask.cancel()) {
                    lastLocation = location;
                    stopUpdates();
                    // The task runs directly on the listener's thread: it stops updates, ends the
                    // timer, then invokes the callback.
                    new TimeoutTask(new Some<>(location)).run();
                }
                return;
            }

            // Keep the more accurate of the inaccurate locations for when the timeout fires.
            if (lastLocation == null || lastLocation.getAccuracy() > location.getAccuracy()) {
                // Replace the pending timeout with one that delivers the better location.
                if (timeoutTask.cancel()) {
                    if (lastLocation == null || lastLocation.getAccuracy() > location.getAccuracy()) {
                        lastLocation = location;
                    }

                    // Note that lastLocation can have the same value at the new location here.
                    timeoutTask = new TimeoutTask(new Some<>(lastLocation));
                    // A deadline that has already passed makes the Timer run the task at once. For
                    // example, fixes at 300 m, 150 m and then 250 m leave the 150 m fix pending,
                    // because the 250 m fix fails the outer test.
                    timer.schedule(timeoutTask, timeoutDate);
                }
            }

        }

        @Override
        public void onLocationChanged(final Location location) {
            try {
                // Errors are logged here rather than thrown back into the LocationManager's
                // listener call.
                onLocationFound(location);
            } catch (Exception ex) {
                Logger.logError(context,"Plot/SystemLocationDao",
                                "Unexpected error after location change", ex);
            };
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onProviderDisabled(String provider) {}

        public final void stopUpdates() {
            locationManager.removeUpdates(this);
        }

        public final void cancelTimer() {
            timer.cancel();
        }

        private class TimeoutTask extends TimerTask {
            /**
             * Despite its name, this holds the result to deliver, not the callback object.
             */
            private final Optional<Location> callback;

            public TimeoutTask(Optional<Location> callback) {
                if (callback == null) {
                    // Absence must be passed as Absent, never as null.
                    throw new NullPointerException();
                }
                this.callback = callback;
            }

            @Override
            public void run() {
                try {
                    // Updates and the timer are stopped before the callback runs, so no further
                    // fix can arrive while it executes.
                    stopUpdates();
                    cancelTimer();
                    LocationUpdater.this.callback.onLocation(callback);
                } catch (Exception ex) {
                    Logger.logError(context,"Plot/SystemLocationDao",
                                    "Error in location callback", ex);
                }
            }
        }
    }

    private Location pickBestLocation(Location a, Location b) {
        if (b != null && (isStale(b) || isInaccurate(b))) {
            b = null;
        }
        if (a != null && (isStale(a) || isInaccurate(a))) {
            a = null;
        }
        // The result is a when it is strictly more accurate than b, otherwise b, or a if b was
        // dropped. For example, a at 20 m and b at 50 m gives a, equal accuracy gives b, and both
        // dropped gives null.
        return (a != null &&
                b != null &&
                a.getAccuracy() < b.getAccuracy()) ? a : b != null ? b : a;
    }
}
