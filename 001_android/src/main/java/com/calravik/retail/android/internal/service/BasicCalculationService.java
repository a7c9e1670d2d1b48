/*
 * Works out how many seconds to wait before the next location update. calculateNextUpdate picks a
 * base interval from the nearest geofence distance, the recent speed, the charging state and the
 * fix accuracy. It then raises that interval to the end of any running app-wide or group cooldown,
 * and finally clamps it between the configured minimum and maximum. Cooldown timing compares
 * stored last-match timestamps with the time from the clock DAO.
 */
package com.calravik.retail.android.internal.service;

import android.location.Location;

import com.calravik.retail.android.internal.dao.BatteryDao;
import com.calravik.retail.android.internal.dao.ClockDao;
import com.calravik.retail.android.internal.dao.CooldownDao;
import com.calravik.retail.android.internal.dao.GeofenceNotificationDao;
import com.calravik.retail.android.internal.dao.InternalSettingsDao;
import com.calravik.retail.android.internal.dao.LocationHistoryDao;
import com.calravik.retail.android.internal.model.Cooldown;
import com.calravik.retail.android.internal.model.GeofenceNotification;
import com.calravik.retail.android.internal.util.DistanceCalculation;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Option;

import java.util.Calendar;
import java.util.Set;

public final class BasicCalculationService implements CalculationService {
    private final static String LOG_TAG = "Plot/BasicCalculationService";

    private final ClockDao clockDao;
    private final InternalSettingsDao internalSettingsDao;
    private final LocationHistoryDao locationHistoryDao;
    private final GeofenceNotificationDao notificationDao;
    private final BatteryDao batteryDao;
    private final CooldownDao cooldownDao;

    private final int minUpdateInterval;
    private final int maxUpdateInterval;
    private final double maxSpeed;
    private final double minAccuracy;
    private final double speedFactor;

    public BasicCalculationService(LocationHistoryDao locationHistoryDao, GeofenceNotificationDao notificationDao,
                                   BatteryDao batteryDao, InternalSettingsDao internalSettingsDao, CooldownDao cooldownDao, ClockDao clockDao,
                                   int minUpdateInterval, int maxUpdateInterval, double maxKmPerHour, double minAccuracy, double speedFactor) {

        this.locationHistoryDao = locationHistoryDao;
        this.notificationDao = notificationDao;
        this.batteryDao = batteryDao;
        this.internalSettingsDao = internalSettingsDao;
        this.cooldownDao = cooldownDao;
        this.clockDao = clockDao;

        this.minUpdateInterval = minUpdateInterval;
        this.maxUpdateInterval = maxUpdateInterval;
        this.minAccuracy = minAccuracy;
        this.speedFactor = speedFactor;

        // Converted once here so that the speed check in calculateNextUpdate compares in metres
        // per second.
        this.maxSpeed = DistanceCalculation.kmPerHourToMeterPerSeconds(maxKmPerHour);
    }

    public double getMinimumUpdateTime() {
        return this.minUpdateInterval;
    }

    public double calculateNextUpdate(Option<Location> locationOption) {
        // The default when there is no location or no nearest distance. It is also kept when
        // movement is stalled or when the speed or accuracy check below fails.
        double nextUpdate = this.maxUpdateInterval;
        String calculationLog = "";

        if (!locationOption.isEmpty()) {
            calculationLog += "Got location; ";

            Location location = locationOption.get();
            Option<Double> min = this.notificationDao.findNearestDistance(location, false);

            if (!min.isEmpty()) {
                calculationLog += "Got nearest location distance (" + min.get().toString() + "); ";

                if (this.locationHistoryDao.isStalled()) {
                    calculationLog += "Stalled!";
                } else if (this.locationHistoryDao.canCalculateSpeed()) {
                    // The 0.5 floor keeps a zero or tiny speed out of the division in
                    // calculateNextUpdateBasedOnSpeed. For example, a measured 0.1 is used as 0.5.
                    double speed = Math.max(this.locationHistoryDao.getAverageSpeed(), 0.5);

                    calculationLog += "Speed " + speed + "; ";

                    if (this.batteryDao.isPlugged()) {
                        // don't limit location updates if battery is plugged
                        nextUpdate = this.minUpdateInterval;
                    } else if (speed < this.maxSpeed && location.getAccuracy() <= this.minAccuracy) {
                        // Reached only when the speed is below maxSpeed and the accuracy is at or
                        // under minAccuracy. Example: distance 1000, speed 2 and speedFactor 2
                        // give 250.
                        nextUpdate = calculateNextUpdateBasedOnSpeed(min.get(), speed);
                    }
                } else {
                    calculationLog += "Not enough locations!";

                    // There is too little history to estimate a speed, so the shortest interval is
                    // used.
                    nextUpdate = this.minUpdateInterval;
                }
            }
        }

        // apply minimum time-till-end-of-cooldown
        nextUpdate = Math.max(this.timeTillEndAppCooldown(), nextUpdate);
        // A cooldown that has already ended yields zero or a negative value here, so taking the
        // maximum leaves nextUpdate unchanged.
        nextUpdate = Math.max(this.timeTillEndCooldownGroups(), nextUpdate);

        // cap interval to never fall below min or above max update interval
        nextUpdate = Math.max(this.minUpdateInterval, nextUpdate);
        // Clamping runs after the cooldown step, so a cooldown longer than the maximum is cut
        // back. With a maximum of 600 and 900 seconds of cooldown left, the result is 600.
        nextUpdate = Math.min(this.maxUpdateInterval, nextUpdate);

        Logger.debug(LOG_TAG, "%s", calculationLog);

        return nextUpdate;
    }

    private double calculateNextUpdateBasedOnSpeed(double distance, double speed) {
        // Travel time to the nearest geofence at the given speed, divided by speedFactor. A larger
        // factor gives a shorter interval.
        return distance / speed / this.speedFactor;
    }

    private double timeTillEndAppCooldown() {
        // An absent period counts as 0, which the check below treats as no app cooldown.
        int cooldownPeriod = this.internalSettingsDao.getEffectiveCooldownPeriod().getOrElse(0);

        if (cooldownPeriod <= 0) {
            return 0;
        }

        Option<Long> lastMatchTimestamp =
                this.internalSettingsDao.getLastMatchTimestamp();

        if (lastMatchTimestamp.isEmpty()) {
            return 0;
        }

        Calendar now = this.clockDao.nowAsCalendar();
        Calendar lastMatch = this.clockDao.nowAsCalendar();

        lastMatch.setTimeInMillis(lastMatchTimestamp.get());

        // A stored match later than now returns 0, rather than a wait longer than the period.
        if (now.before(lastMatch)) {
            return 0;
        }

        lastMatch.add(Calendar.SECOND, cooldownPeriod);

        // Remaining seconds, truncated by long division. With a period of 300 and the last match
        // 120.5 seconds ago, 179500 ms remain, giving 179. The value turns negative once the
        // cooldown has passed.
        return (lastMatch.getTimeInMillis() - now.getTimeInMillis()) / 1000;
    }

    private double timeTillEndCooldownGroups() {
        // min timeToCooldownTime from all groups in all geofence notifications
        double result = 60 * 60 * 24 * 365 * 5 /* some big number */;
        Set<GeofenceNotification> notifications = this.notificationDao.findAllActive(true);

        if (notifications.isEmpty()) {
            return 0;
        }

        for (GeofenceNotification notification : notifications) {
            // Starts at 0, so a notification with no matched group, or with only expired ones,
            // contributes 0, and the outer minimum then makes the whole result 0.
            double min = 0;

            for (Cooldown cooldown : notification.getCooldownGroups()) {
                Option<Long> lastMatch =
                        this.cooldownDao.lastMatchTimestamp(cooldown.getGroupName());

                if (!lastMatch.isEmpty()) {
                    Calendar now = this.clockDao.nowAsCalendar();

                    // Negative elapsed seconds plus the group's cooldown. A match 60 seconds ago
                    // with a 300-second cooldown gives -60 + 300 = 240 seconds left.
                    double cooldownTime = (lastMatch.get() - now.getTimeInMillis()) / 1000.0 + cooldown.getCooldownSeconds();

                    // The longest cooldown will trigger last
                    min = Math.max(min, cooldownTime);
                }
            }

            // The minimum across notifications is the soonest moment at which any notification
            // leaves cooldown.
            result = Math.min(result, min);
        }

        return result;
    }
}
