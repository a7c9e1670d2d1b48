/*
 * Gets the device location and the nearby beacons, then records and acts on the result and
 * schedules the next update through an alarm. updateLocationAndReschedule sends both requests into
 * one LocationWithBeacons object, whose callback receives the location option and the beacon list.
 * If a location arrived, it is added to history, logged as a location_acquired event and passed to
 * notifications and matching. If none arrived, a failure status and an event with an empty
 * location are recorded. Both paths wait for database initialization, then store the update
 * timestamp, compute the next interval and replace the pending alarm. The isUpdatingLocation flag,
 * which is cleared only when an alarm is scheduled, keeps non-forced updates from overlapping.
 */
package com.calravik.retail.android.internal.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.calravik.retail.android.PlotBackgroundService;
import com.calravik.retail.android.internal.dao.BeaconDao;
import com.calravik.retail.android.internal.dao.ClockDao;
import com.calravik.retail.android.internal.dao.EventDao;
import com.calravik.retail.android.internal.dao.InternalSettingsDao;
import com.calravik.retail.android.internal.dao.LocationDao;
import com.calravik.retail.android.internal.dao.LocationHistoryDao;
import com.calravik.retail.android.internal.dao.PendingIntentDao;
import com.calravik.retail.android.internal.dao.TimerDao;
import com.calravik.retail.android.internal.dao.UUIDDao;
import com.calravik.retail.android.internal.dao.beacon.RangedBeacon;
import com.calravik.retail.android.internal.model.LocationWithAccuracy;
import com.calravik.retail.android.internal.util.Callback;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.PlotIntents;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Location service implementation that updates the location and reschedules the next update.
 */
public final class BasicLocationService implements LocationService {

  private static final String LOG_TAG = "Plot/BasicLocationService";

  private final LocationDao locationDao;
  private final BeaconDao beaconDao;
  private final EventDao eventDao;
  private final UUIDDao uuidDao;
  private final ClockDao clockDao;
  private final TimerDao timerDao;
  private final PendingIntentDao pendingIntentDao;
  private final LocationHistoryDao locationHistoryDao;
  private final InternalSettingsDao internalSettingsDao;
  private final CalculationService calculationService;
  private final NotificationService notificationService;
  private final MatchingService matchingService;
  private final DatabaseInitializationService databaseInitializationService;
  private final ServiceStatus serviceStatus;
  private final Context context;
  /**
   * Set when an update starts and cleared only in scheduleLocationUpdate, so an unforced request
   * is ignored until the running update has rescheduled itself. It is volatile because the
   * callbacks that clear it may run on other threads.
   */
  private volatile boolean isUpdatingLocation = false;

  public BasicLocationService(LocationDao locationDao, BeaconDao beaconDao, EventDao eventDao,
      UUIDDao uuidDao, ClockDao clockDao, TimerDao timerDao,
      PendingIntentDao pendingIntentDao, LocationHistoryDao locationHistoryDao,
      InternalSettingsDao internalSettingsDao, CalculationService calculationService,
      NotificationService notificationService, MatchingService matchingService,
      DatabaseInitializationService databaseInitializationService, ServiceStatus serviceStatus,
      Context context) {
    this.locationDao = locationDao;
    this.beaconDao = beaconDao;
    this.eventDao = eventDao;
    this.uuidDao = uuidDao;
    this.clockDao = clockDao;
    this.timerDao = timerDao;
    this.pendingIntentDao = pendingIntentDao;
    this.locationHistoryDao = locationHistoryDao;
    this.internalSettingsDao = internalSettingsDao;
    this.calculationService = calculationService;
    this.notificationService = notificationService;
    this.matchingService = matchingService;
    this.databaseInitializationService = databaseInitializationService;
    this.serviceStatus = serviceStatus;
    this.context = context;
  }

  @Override
  public void updateLocationAndReschedule(final Callback executeWhenDone) {
    // Uses forceUpdate false, so this call does nothing while another update is still in progress.
    updateLocationAndReschedule(executeWhenDone, false);
  }

  @Override
  public void updateLocationAndReschedule(final Callback executeWhenDone, boolean forceUpdate) {

    // A forced update skips this guard and can run alongside one already in flight.
    if (isUpdatingLocation && !forceUpdate) {
      Logger.info(LOG_TAG, "Won't update location since it is already being updated");
      return;
    }

    isUpdatingLocation = true;

    LocationWithBeacons locationWithBeacons =
        new LocationWithBeacons(new LocationWithBeacons.Callback() {
          @Override
          public void handle(final Option<Location> locationOption, final List<RangedBeacon> beacons) {

            // Both the success path and the failure path end here, so rescheduling happens exactly
            // once per completed attempt. executeWhenDone runs only after the next alarm is set.
            final Callback finalCallback = new Callback() {
              @Override
              public void execute() {
                databaseInitializationService.doWhenInitialized(new DatabaseInitializationCompleteCallback() {
                  @Override
                  public void onUpdateComplete() {
                    // The option is passed on even when it is empty, so the interval for a failed
                    // attempt is left to the calculation service.
                    calculateAndScheduleNextLocationUpdate(locationOption);
                    executeWhenDone.execute();
                  }
                });
              }
            };

            if (!locationOption.isEmpty()) {
              Location location = locationOption.get();
              handleLocationUpdated(finalCallback, location, beacons);
            } else {
              // The failure status is set before the event is logged. The success path sets
              // STATUS_OK only if the notification update reports success.
              serviceStatus.setStatus(ServiceStatus.STATUS_LOCATION_UPDATE_FAILED);
              handleLocationUpdateFailed(finalCallback);
            }
          }
        });

    // retrieve the current location
    retrieveLocation(locationWithBeacons);

    // retrieve the surrounding beacons
    retrieveBeacons(locationWithBeacons);
  }

  private void calculateAndScheduleNextLocationUpdate(Option<Location> locationOption) {
    Calendar calendar = clockDao.nowAsCalendar();
    // Records the time of this attempt, whether it succeeded or not, before the next interval is
    // computed.
    internalSettingsDao.setUpdateLocationTimestamp(calendar.getTimeInMillis());
    double nextUpdate = calculationService.calculateNextUpdate(locationOption);
    scheduleLocationUpdate(nextUpdate);
  }

  private void retrieveBeacons(final LocationWithBeacons locationWithBeacons) {
    final Option<String> beaconUuid = internalSettingsDao.getBeaconUuid();
    // With no beacon UUID configured, an empty list is handed over at once instead of querying the
    // beacon DAO, so the combined callback still receives a non-null list.
    if (beaconUuid.isEmpty()) {
      Logger.debug(LOG_TAG, "Retrieved surrounding beacons (none)");
      locationWithBeacons.setBeacons(Collections.<RangedBeacon> emptyList());
    } else {
      beaconDao.getBeaconsNear(beaconUuid.get(), new BeaconDao.BeaconCallback() {
        @Override
        public void handle(List<RangedBeacon> beacons) {
          Logger.debug(LOG_TAG, "Retrieved surrounding beacons");
          locationWithBeacons.setBeacons(beacons);
        }
      });
    }
  }

  private void retrieveLocation(final LocationWithBeacons locationWithBeacons) {
    locationDao.getLocation(new LocationDao.LocationCallback() {
      @Override
      public void handle(Option<Location> locationOption) {
        Logger.debug(LOG_TAG, "Retrieved location");
        locationWithBeacons.setLocation(locationOption);
      }
    });
  }

  private void handleLocationUpdateFailed(final Callback callback) {
    String reason =
        String.format("Failed to obtain your current location. To make sure that it is possible to "
            + "receive a location enable WIFI, enable location services and ensure an internet "
            + "connection is available.");
    Logger.developerDebug(context, LOG_TAG, reason);

    Map<String, String> extra = new HashMap<String, String>(1);
    // The same location_acquired event name is used as on success, and an empty location value
    // marks the attempt as failed.
    extra.put("location", "");

    eventDao.log(uuidDao.randomUUIDAsString(), "location_acquired", clockDao.now(), extra);

    // The callback runs whether or not sending succeeded, so a failed send never blocks
    // rescheduling.
    notificationService.sendEventsIfNeeded(new NotificationService.UpdateCompletedCallback() {
      @Override
      public void updateCompleted(boolean successful) {
        callback.execute();
      }
    });
  }

  private void handleLocationUpdated(final Callback callback, Location location,
      final List<RangedBeacon> beacons) {
    Logger.developerDebug(context, LOG_TAG, "Got location: %f,%f", location.getLatitude(),
        location.getLongitude());

    locationHistoryDao.addLocation(location);

    Map<String, String> extra = new HashMap<String, String>(2);
    // The value is stored as "latitude,longitude". For example, 52.1 and 4.3 give "52.1,4.3".
    extra.put("location", location.getLatitude() + "," + location.getLongitude());
    extra.put("accuracy", "" + location.getAccuracy());

    eventDao.log(uuidDao.randomUUIDAsString(), "location_acquired", clockDao.now(), extra);

    final LocationWithAccuracy plotLocation =
        new LocationWithAccuracy(location.getLatitude(), location.getLongitude(),
            location.getAccuracy());

    notificationService.updateNotificationsIfNeeded(plotLocation, new NotificationService.UpdateCompletedCallback() {
      @Override
      public void updateCompleted(boolean successful) {

        // On an unsuccessful update the status is left unchanged, and matching and rescheduling
        // still go ahead.
        if (successful) {
          serviceStatus.setStatus(ServiceStatus.STATUS_OK);
        }

        // Matching uses the same location and the same beacon list that were gathered for this
        // attempt.
        matchingService.checkForMatches(plotLocation, beacons);
        callback.execute();
      }
    });
  }

  private void scheduleLocationUpdate(double seconds) {

    // Rounds to the nearest whole second. For example, 299.6 becomes 300 and 0.4 becomes 0.
    long roundedSeconds = Math.round(seconds);
    Logger.developerDebug(context, LOG_TAG,
        "Next location will be requested in %d seconds.", roundedSeconds);

    String intentAction = PlotIntents.addNamespace(context, "plot.internal.location_request");
    Intent alarmServiceIntent =
        new Intent(intentAction, null, context, PlotBackgroundService.class);
    // Request code 0 and the same action and component give the same PendingIntent each time.
    // Cancelling it first therefore removes any earlier alarm, leaving at most one pending update.
    PendingIntent scheduledUpdate =
        pendingIntentDao.getService(0, alarmServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    timerDao.cancel(scheduledUpdate);
    timerDao.schedule(roundedSeconds, scheduledUpdate);

    // Clearing the flag here lets the next alarm-triggered or manual update run.
    isUpdatingLocation = false;
  }

  @Override
  public void interruptUpdateTimer() {
    // Replaces any pending alarm with one set to the minimum update time. Because
    // scheduleLocationUpdate clears isUpdatingLocation, this also ends the guard even if an update
    // is still running.
    double interruptInterval = calculationService.getMinimumUpdateTime();
    scheduleLocationUpdate(interruptInterval);
  }

}
