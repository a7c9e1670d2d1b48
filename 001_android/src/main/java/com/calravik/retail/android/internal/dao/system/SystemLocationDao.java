/*
 * Delivers one device location to a callback, or an empty Option when none is available.
 * getLocation checks permission, then takes the last known GPS and network fixes, keeps those no
 * older than 15 seconds and accurate to 100 metres or better, and returns the more accurate one at
 * once. Otherwise a PlotLocationListener listens to the network and passive providers for up to 20
 * seconds through a Timer task that either fires with the best fix so far or is cancelled when a
 * good fix arrives early. A successful TimerTask.cancel gates every callback path, so each request
 * answers at most once.
 */
package com.calravik.retail.android.internal.dao.system;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.calravik.retail.android.internal.dao.ClockDao;
import com.calravik.retail.android.internal.dao.LocationDao;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.RequestPermission;
import com.calravik.retail.android.internal.util.Some;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public final class SystemLocationDao implements LocationDao {
    private static final String LOG_TAG = "Plot/SystemLocationDao";
    private final LocationManager manager;
    private final ClockDao clockDao;
    private final Context context;
    /**
     * When true, fixes are judged by accuracy alone and their age is ignored, both here and in the
     * listener.
     */
    private final boolean disableLocationCreationTimeCheck;
    /**
     * When true, the listener feeds itself one synthetic fix so requests can complete without real
     * providers.
     */
    private final boolean onEmulator;

    public SystemLocationDao(LocationManager manager, ClockDao clockDao, Context context,
                             boolean disableLocationCreationTimeCheck, boolean onEmulator) {
        this.manager = manager;
        this.clockDao = clockDao;
        this.context = context;
        this.disableLocationCreationTimeCheck = disableLocationCreationTimeCheck;
        this.onEmulator = onEmulator;

        if (disableLocationCreationTimeCheck) {
            Logger.debug(LOG_TAG, "disableLocationCreationTimeCheck");
        }

        if (onEmulator) {
            Logger.debug(LOG_TAG, "onEmulator");
        }
    }

    @Override
    public void getLocation(LocationCallback callback) {
        // Without permission the LocationManager calls below would throw SecurityException, so the
        // callback gets None immediately.
        if (!RequestPermission.hasPermissionForLocationServices(context)) {
            Logger.developerDebug(context, LOG_TAG,
                    "No permission granted for using location services.");

            callback.handle(None.<Location>getInstance());
            return;
        }

        // getProviders(true) lists only enabled providers, so a disabled GPS or network provider
        // is never queried.
        List<String> providers = manager.getProviders(true);

        Logger.debug(LOG_TAG, "Enabled providers: %d", providers.size());

        Location gpsLocation = null;
        Location networkLocation = null;

        if (providers.contains(LocationManager.GPS_PROVIDER)) {
            gpsLocation = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            networkLocation = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        Location bestLocation = getBestLocation(gpsLocation, networkLocation);

        // A null best means neither fix passed the filters; the else branch then creates a
        // listener whose constructor registers it and schedules its timeout, so no reference is
        // kept.
        if (bestLocation != null) {
            Logger.debug(LOG_TAG, "Calling callback with location %s", bestLocation.toString());
            callback.handle(new Some<>(bestLocation));
        } else {
            // We need to do a location update first
            new PlotLocationListener(manager, callback);
        }
    }

    @Override
    public boolean locationServiceEnabled() {
        try {
            // Needs permission plus network or GPS enabled; the passive provider is not counted
            // here.
            return RequestPermission.hasPermissionForLocationServices(context) &&
                    (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                            || manager.isProviderEnabled(LocationManager.GPS_PROVIDER));
        } catch (Exception e) {
            Logger.publicErrorWithThrowable(context, LOG_TAG, "Failed to determine whether state is enabled", e);
            return false;
        }
    }

    /**
     * At 12:00:30 UTC minDate is 12:00:15, so a fix stamped 12:00:10 is dropped unless the age
     * check is disabled, and one with accuracy 120 is dropped regardless. If GPS 20 m and network
     * 30 m both survive, GPS wins; on equal accuracy the network fix wins because the test is
     * strictly less-than.
     */
    private Location getBestLocation(Location gpsLocation, Location networkLocation) {
        Location best;

        Calendar minDate = clockDao.nowAsCalendar();
        minDate.add(Calendar.SECOND, -15);

        Logger.info(LOG_TAG, "Network location: %s", networkLocation);
        if (networkLocation != null) {
            if ((networkLocation.getTime() < minDate.getTimeInMillis() && !disableLocationCreationTimeCheck)
                    || networkLocation.getAccuracy() > 100.0) {
                Logger.debug(LOG_TAG, "Dropping network location");
                networkLocation = null;
            }
        } else {
            Logger.debug(LOG_TAG, "No network location available");
        }

        Logger.debug(LOG_TAG, "GPS location: %s", gpsLocation);
        if (gpsLocation != null) {
            if ((gpsLocation.getTime() < minDate.getTimeInMillis() && !disableLocationCreationTimeCheck)
                    || gpsLocation.getAccuracy() > 100.0) {
                Logger.debug(LOG_TAG, "Dropping GPS location");
                gpsLocation = null;
            }
        } else {
            Logger.debug(LOG_TAG, "No gps available");
        }

        if (gpsLocation != null && networkLocation != null) {
            if (gpsLocation.getAccuracy() < networkLocation.getAccuracy()) {
                best = gpsLocation;
            } else {
                best = networkLocation;
            }
        } else if (gpsLocation != null) {
            best = gpsLocation;
        } else {
            best = networkLocation;
        }
        return best;
    }

    /**
     * Lives for one request: created from getLocation, it ends when a CallCallbackTask runs, which
     * unregisters it and cancels its Timer.
     */
    private class PlotLocationListener implements LocationListener {
        private final LocationCallback callback;
        private final LocationManager manager;
        private final Timer timer;
        /**
         * Fixed deadline 20 seconds after creation; rescheduled tasks reuse it, so later fixes
         * never extend the wait.
         */
        private final Date executionTime;
        /**
         * The task currently pending on the timer; each fix must cancel it successfully before
         * acting, which is what prevents a second callback.
         */
        private TimerTask activeTask;
        /**
         * Most accurate fix received so far; it is what the rescheduled task delivers at the
         * deadline.
         */
        private Location bestLocation;

        public PlotLocationListener(LocationManager manager, LocationCallback callback) {
            this.callback = callback;
            this.manager = manager;

            Calendar execTime = clockDao.nowAsCalendar();
            execTime.add(Calendar.SECOND, 20);
            executionTime = execTime.getTime();
            timer = new Timer();
            // The default task answers None at the deadline if no usable fix ever arrives.
            activeTask = new CallCallbackTask(None.<Location>getInstance());
            timer.schedule(activeTask, executionTime);
            bestLocation = null;

            boolean didRequestLocation = false;
            if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // Zero minimum time and distance ask for every update the provider produces.
                manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
                didRequestLocation = true;
            }

            if (manager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                manager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, this);
                didRequestLocation = true;
            }

            if (onEmulator) {
                // Ignore the enabledness status for now.
                Location fakeLocation = new Location("test");
                // Accuracy 200 is worse than the 100 metre threshold, so this fix is held as
                // bestLocation and delivered at the 20 second deadline unless a better fix arrives
                // first.
                fakeLocation.setAccuracy(200L);
                fakeLocation.setTime(clockDao.nowAsCalendar().getTimeInMillis());
                fakeLocation.setLatitude(52.344032287597656);
                fakeLocation.setLongitude(4.916769981384277);
                onLocationChanged(fakeLocation);
                didRequestLocation = true;
            }

            // No provider could be asked, so the default task is cancelled and None is delivered
            // now; cancel fails only if that task already ran and answered.
            if (!didRequestLocation) {
                boolean canceled = activeTask.cancel();

                if (canceled) {
                    cancelTimer();
                    callback.handle(None.<Location>getInstance());
                }
            }
        }

        /**
         * Fixes at or under 100 metres end the request immediately; poorer ones replace
         * bestLocation only when more accurate, and reschedule for the same deadline. A null or
         * stale fix is ignored and leaves the pending task untouched.
         */
        private void doLocationChanged(Location location) {
            Logger.debug(LOG_TAG, "Received location: %s", location);

            if (location == null) {
                return;
            }

            Calendar minDate = clockDao.nowAsCalendar();
            minDate.add(Calendar.SECOND, -15);

            if (location.getTime() < minDate.getTimeInMillis() && !disableLocationCreationTimeCheck) {
                Logger.debug(LOG_TAG, "Ignored location, because it was too old");
                return;
            }

            if (location.getAccuracy() <= 100.0) {
                // A false result means the deadline task already ran or an earlier fix already
                // answered, so this fix is dropped.
                boolean canceled = activeTask.cancel();

                if (canceled) {
                    bestLocation = location;
                    stopListening();
                    CallCallbackTask early = new CallCallbackTask(new Some<>(
                            location));
                    // Runs the task directly rather than through the timer, so this callback comes
                    // on the thread delivering the update, while a deadline callback comes on the
                    // Timer thread.
                    early.run();
                }
            } else {
                if (bestLocation == null
                        || bestLocation.getAccuracy() > location.getAccuracy()) {
                    boolean canceled = activeTask.cancel();

                    if (canceled) {
                        Logger.debug(LOG_TAG, "Scheduling calling of callback");

                        if (bestLocation == null
                                || bestLocation.getAccuracy() > location
                                .getAccuracy()) {
                            bestLocation = location;
                        }

                        activeTask = new CallCallbackTask(
                                new Some<>(bestLocation));
                        timer.schedule(activeTask, executionTime);
                    }
                }
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            // Exceptions are logged here so a failure in handling one fix does not propagate into
            // the location framework's dispatch.
            try {
                doLocationChanged(location);
            } catch (Exception e) {
                Logger.publicErrorWithThrowable(context, LOG_TAG, "Unexpected error after location change", e);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        public void stopListening() {
            manager.removeUpdates(this);
        }

        public void cancelTimer() {
            timer.cancel();
        }

        /**
         * Delivers the final answer: it stops listening and cancels the timer before calling back,
         * so no further fixes or scheduled tasks follow.
         */
        private class CallCallbackTask extends TimerTask {
            private final Option<Location> locationOption;

            public CallCallbackTask(Option<Location> location) {
                // An explicit None stands for no location; null is rejected up front so run never
                // dereferences it.
                if (location == null) {
                    throw new NullPointerException();
                }

                locationOption = location;
            }

            @Override
            public void run() {
                try {
                    stopListening();
                    cancelTimer();
                    if (locationOption.isEmpty()) {
                        Logger.debug(LOG_TAG, "Calling callback with location (null)");
                    }
                    else {
                        Logger.debug(LOG_TAG, "Calling callback with location %s",
                                locationOption.get().toString());
                    }
                    // Exceptions from the callback are caught and logged so they do not escape
                    // into the Timer thread or the listener.
                    callback.handle(locationOption);
                } catch (Exception e) {
                    Logger.publicErrorWithThrowable(context, LOG_TAG, "Error in location callback", e);
                }
            }
        }
    }
}
