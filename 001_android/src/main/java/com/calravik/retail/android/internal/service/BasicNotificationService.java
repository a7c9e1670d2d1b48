/*
 * Decides when to sync with the backend and drives that sync. updateNotificationsIfNeeded weighs
 * the stored timestamp, location, displacement trigger, cooldown, suspend and force settings from
 * internalSettingsDao, then run sends a first batch of stored events, either alone or with a
 * request to load geofence and beacon notifications. The backend DAO calls back into this object;
 * on success it stores the returned settings and notifications, and processBatch keeps sending the
 * remaining events batch by batch until the events field is empty, then clears the running flag
 * and calls the callback. The running flag, set and cleared under lock, lets only one sync run at
 * a time, and the events and callback fields carry the sync's state from one callback to the next.
 * Push updates, listing and clearing act directly on the DAOs.
 */
package com.calravik.retail.android.internal.service;

import android.content.Context;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.internal.dao.BeaconDao;
import com.calravik.retail.android.internal.dao.BeaconNotificationDao;
import com.calravik.retail.android.internal.dao.ClockDao;
import com.calravik.retail.android.internal.dao.EventDao;
import com.calravik.retail.android.internal.dao.GeofenceNotificationDao;
import com.calravik.retail.android.internal.dao.InternalSettingsDao;
import com.calravik.retail.android.internal.dao.PlotBackendDao;
import com.calravik.retail.android.internal.dao.UUIDDao;
import com.calravik.retail.android.internal.model.BeaconNotification;
import com.calravik.retail.android.internal.model.Event;
import com.calravik.retail.android.internal.model.GeofenceNotification;
import com.calravik.retail.android.internal.model.Location;
import com.calravik.retail.android.internal.model.LocationWithAccuracy;
import com.calravik.retail.android.internal.model.Notification;
import com.calravik.retail.android.internal.model.push.PushEvent;
import com.calravik.retail.android.internal.util.DistanceCalculation;
import com.calravik.retail.android.internal.util.FilterableNotificationFactory;
import com.calravik.retail.android.internal.util.GeotriggerFactory;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Option;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps notifications and events in sync with the backend.
 */
public final class BasicNotificationService
    implements NotificationService, PlotBackendDao.SendEventsAndLoadNotificationsCallback, PlotBackendDao.SendEventsCallback {
  private static final String LOG_TAG = "Plot/BasicNotificationService";
  /**
   * Distances are in meters. 100 000 m is the default displacement trigger stored after a full
   * load and the radius within which pushed geofences are kept; 10 000 m plus a notification's
   * match range is the radius that asks for a match run.
   */
  private static final int hundredKilometer = 100 * 1000;
  private static final int tenKilometer = 10 * 1000;

  private final FilterableNotificationFactory filterableNotificationFactory;
  private final GeotriggerFactory geotriggerFactory;
  private final GeofenceNotificationDao notificationDao;
  private final BeaconNotificationDao beaconNotificationDao;
  private final InternalSettingsDao internalSettingsDao;
  private final PlotBackendDao notificationUpdateDao;
  private final EventDao eventDao;
  private final UUIDDao uuidDao;
  private final DatabaseInitializationService databaseInitializationService;
  private final ServiceStatus serviceStatus;
  private final ClockDao clockDao;
  private final BeaconDao beaconDao;
  /**
   * All three intervals are in seconds and are multiplied by 1000L before being compared with
   * millisecond clock values. The forced minimum replaces the stored minimum while the
   * force-update flag is set.
   */
  private final int minUpdateTimeInterval;
  private final int minUpdateTimeIntervalForced;
  private final int maxUpdateTimeInterval;
  /**
   * Scales the stored displacement trigger. For example, a trigger of 100000 and a factor of 0.5
   * make any move beyond 50000 m significant.
   */
  private final float distanceFactor;
  /**
   * Upper bound on the number of events sent in one request.
   */
  private final int batchSize;
  private final Context context;

  /**
   * Read without the lock in updateNotificationsIfNeeded for a quick exit. It is only changed
   * inside synchronized blocks on lock.
   */
  private volatile boolean running = false;
  private final Object lock = new Object();

  /**
   * Remaining events of the current sync. The take methods remove events from this set as they
   * send them. Each run overwrites it and the callback field.
   */
  private Set<Event> events;
  private UpdateCompletedCallback callback;

  public BasicNotificationService(DatabaseInitializationService databaseInitializationService,
                                  GeofenceNotificationDao notificationDao,
                                  BeaconNotificationDao beaconNotificationDao,
                                  BeaconDao beaconDao,
                                  FilterableNotificationFactory filterableNotificationFactory,
                                  GeotriggerFactory geotriggerFactory,
                                  EventDao eventDao, UUIDDao uuidDao,
                                  PlotBackendDao notificationUpdateDao,
                                  ServiceStatus serviceStatus,
                                  ClockDao clockDao,
                                  InternalSettingsDao internalSettingsDao,
                                  int minUpdateTimeInterval,
                                  int maxUpdateTimeInterval,
                                  int minUpdateTimeIntervalForced,
                                  float distanceFactor,
                                  int batchSize,
                                  Context context) {
    // Only these dependencies are checked for null. The two factories and serviceStatus are
    // accepted unchecked.
    if (databaseInitializationService == null ||
        notificationDao == null ||
        beaconNotificationDao == null ||
        beaconDao == null ||
        eventDao == null ||
        uuidDao == null ||
        notificationUpdateDao == null ||
        clockDao == null ||
        internalSettingsDao == null ||
        context == null)
    {
      throw new IllegalArgumentException();
    }

    this.databaseInitializationService = databaseInitializationService;
    this.notificationDao = notificationDao;
    this.beaconNotificationDao = beaconNotificationDao;
    this.eventDao = eventDao;
    this.uuidDao = uuidDao;
    this.filterableNotificationFactory = filterableNotificationFactory;
    this.geotriggerFactory = geotriggerFactory;
    this.notificationUpdateDao = notificationUpdateDao;
    this.internalSettingsDao = internalSettingsDao;
    this.beaconDao = beaconDao;
    this.serviceStatus = serviceStatus;
    this.clockDao = clockDao;
    this.minUpdateTimeInterval = minUpdateTimeInterval;
    this.maxUpdateTimeInterval = maxUpdateTimeInterval;
    this.minUpdateTimeIntervalForced = minUpdateTimeIntervalForced;
    this.distanceFactor = distanceFactor;
    this.batchSize = batchSize;
    this.context = context;
  }

  @Override
  public void updateNotificationsIfNeeded(LocationWithAccuracy location, UpdateCompletedCallback callback) {
    if (running) {
      // A data update is running, so this call is ignored.
      // If the caller needs a data update, it will have to be retried later on.
      return;
    }

    // Milliseconds. The comparisons below use Math.abs, so a clock set backwards still counts as
    // elapsed time.
    long now = clockDao.nowAsCalendar().getTimeInMillis();

    // A missing timestamp becomes 0, which makes the elapsed time exceed the maximum interval and
    // forces an update the first time this runs.
    long lastUpdateTimestamp =
      internalSettingsDao.getUpdateNotificationsTimestamp().getOrElse(0L);
    Option<LocationWithAccuracy> lastUpdateLocation = internalSettingsDao.getUpdateNotificationsLocation();
    int significantLocationDistance = internalSettingsDao.getUpdateNotificationsDisplacementTrigger().getOrElse(0);
    Option<Integer> cooldownPeriod = internalSettingsDao.getEffectiveCooldownPeriod();
    boolean forceUpdate = internalSettingsDao.getForceDataUpdate().getOrElse(false);

    int minUpdateInterval;
    if (forceUpdate) {
      minUpdateInterval = minUpdateTimeIntervalForced;
    } else {
      minUpdateInterval =
          internalSettingsDao.getMinimumUpdateNotificationsInterval().getOrElse(minUpdateTimeInterval);
    }

    // With no stored location, any call counts as a significant move. With no stored trigger the
    // threshold is 0, so any nonzero distance counts.
    boolean significantLocationChange =
        lastUpdateLocation.isEmpty() ||
            DistanceCalculation.locationsToDistance(lastUpdateLocation.get(), location) >
            significantLocationDistance * distanceFactor;

    boolean isBelowMinimumTimeInterval =
        Math.abs(now - lastUpdateTimestamp) < minUpdateInterval * 1000L;

    boolean isAboveMaximumTimeInterval =
        Math.abs(now - lastUpdateTimestamp) > getMaxUpdateTimeInterval() * 1000L;

    // A cooldown only applies when an effective cooldown period is set.
    boolean isInCooldown = !cooldownPeriod.isEmpty() &&
        CooldownUtil.isInAppCooldownPeriod(internalSettingsDao, clockDao, cooldownPeriod.get());

    // Suspended while less than the stored suspend interval, in seconds, has passed since the last
    // update.
    boolean isSuspended =
        Math.abs(now - lastUpdateTimestamp) <
            internalSettingsDao.getSuspendInterval().getOrElse(0) * 1000L;

    if (significantLocationChange) {
      Logger.developerDebug(context, LOG_TAG, "Device has moved significantly.");
    }

    // Passing the maximum interval always leads to an update. Otherwise the update is skipped when
    // the device has not moved and no update is forced, or during cooldown, suspension, or before
    // the minimum interval. For example, with a minimum of 300 s and a last update 120 s ago, the
    // update is skipped even after a big move. A skip still reports true to the callback.
    if(!isAboveMaximumTimeInterval &&
        ((!significantLocationChange && !forceUpdate) ||
        isInCooldown ||
        isBelowMinimumTimeInterval ||
        isSuspended)) {
      callback.updateCompleted(true);
    }
    else {
      Option<Long> beaconNotificationVersion = internalSettingsDao.getBeaconNotificationVersion();

      // The timestamp and location are stored before the request. A failed request therefore still
      // counts as the last attempt for the interval checks. The force flag is cleared so that only
      // one update is forced.
      internalSettingsDao.setUpdateNotificationsTimestamp(clockDao.nowAsCalendar().getTimeInMillis());
      internalSettingsDao.setUpdateNotificationsLocation(location);
      if(forceUpdate) internalSettingsDao.setForceDataUpdate(false);

      updateNotifications(location, location.getAccuracy(), beaconNotificationVersion, callback);
    }
  }


  @Override
  public void sendEventsIfNeeded(UpdateCompletedCallback callback) {
    // The threshold is now minus the effective maximum interval, which includes the suspend
    // interval. For example, with 3600 s, an event from two hours ago is old. The loop stops at
    // the first old event, and a single old event is enough to send every stored event.
    Set<Event> eventsToSend = eventDao.findAll();

    boolean oldEvents = false;
    Calendar threshold = clockDao.nowAsCalendar();
    threshold.add(Calendar.SECOND, -1 * getMaxUpdateTimeInterval());

    // If events are older than the max state request interval,
    // we need to send an update.
    for (Event event : eventsToSend) {
      Date eventDate = event.getTime();
      Calendar eventCalendar = Calendar.getInstance();
      eventCalendar.setTime(eventDate);

      if (eventCalendar.before(threshold)) {
        Logger.debug(LOG_TAG, "Old event found: " + event);
        oldEvents = true;
        break;
      }
    }

    if (oldEvents) {
      sendEvents(callback);
    } else {
      callback.updateCompleted(false);
    }
  }

  @Override
  public void sendEvents(UpdateCompletedCallback callback) {
    Logger.debug(LOG_TAG, "Sending events");

    Set<Event> eventsToSend = eventDao.findAll();

    // isRunning is a test-and-set: false means this call now holds the flag. A null location makes
    // run send events without loading notifications.
    if (!isRunning()) {
      run(eventsToSend, null, null, null, callback);
    } else {
      throw new RuntimeException("Already processing events");
    }
  }

  @Override
  public ArrayList<FilterableNotification> listNotifications() {
    // Notifications flagged as geotriggers are left out here and returned by listGeotriggers
    // instead, so the two lists divide the active notifications. The capacity counts only
    // geofences; the list grows when beacon entries are added.
    Set<GeofenceNotification> notifications = notificationDao.findAllActive(true);
    int smallIcon = internalSettingsDao.getNotificationSmallIcon().getOrElse(0);
    int accentColor = internalSettingsDao.getNotificationAccentColor().getOrElse(0);
    ArrayList<FilterableNotification> result = new ArrayList<>(notifications.size());
    addFilterableNotificationsToResult(notifications, result, smallIcon, accentColor);
    Set<BeaconNotification> beaconNotifications = beaconNotificationDao.findAllActive(true);
    addFilterableNotificationsToResult(beaconNotifications, result, smallIcon, accentColor);

    return result;
  }

  @Override
  public ArrayList<Geotrigger> listGeotriggers() {
    Set<GeofenceNotification> notifications = notificationDao.findAllActive(true);
    ArrayList<Geotrigger> result = new ArrayList<>(notifications.size());
    addGeotriggersToResult(notifications, result);
    Set<BeaconNotification> beaconNotifications = beaconNotificationDao.findAllActive(true);
    addGeotriggersToResult(beaconNotifications, result);

    return result;
  }

  private void addFilterableNotificationsToResult(
      Set<? extends Notification> notifications,
      ArrayList<FilterableNotification> result,
      int smallIcon,
      int accentColor) {
    for (Notification notification : notifications) {
      if (notification.isGeotrigger()) continue;

      FilterableNotification filterableNotification =
          filterableNotificationFactory.create(notification, null, smallIcon, accentColor);
      result.add(filterableNotification);
    }
  }

  private void addGeotriggersToResult(Set<? extends Notification> notifications, ArrayList<Geotrigger> result) {
    for (Notification notification : notifications) {
      if (!notification.isGeotrigger()) continue;

      Geotrigger geotrigger =
          geotriggerFactory.create(notification, null);
      result.add(geotrigger);
    }
  }

  @Override
  public String getPlotStatus() {
    return serviceStatus.getStatus();
  }

  /**
   * Unlike updateNotificationsIfNeeded, this skips every interval check, writes no timestamp and
   * throws instead of returning when a sync is already running.
   */
  public void updateNotifications(Location location, Float accuracy,
                                  Option<Long> beaconNotificationVersion,
                                  UpdateCompletedCallback callback) {
    Set<Event> eventsToSend = eventDao.findAll();
    if (!isRunning()) {
      run(eventsToSend, location, accuracy, beaconNotificationVersion, callback);
    } else {
      throw new RuntimeException("Already processing events");
    }
  }

  private void run(Set<Event> events, Location location, Float accuracy,
                   Option<Long> beaconNotificationVersion, UpdateCompletedCallback callback) {
    // events must be set before takeFirstBatch, which drains it. Later callbacks use callback to
    // report the end of this sync.
    this.events = events;
    this.callback = callback;

    Set<Event> batch = takeFirstBatch();
    Option<String> publicKey = internalSettingsDao.getPublicToken();

    Option<String> advertisingId = internalSettingsDao.getAdvertisingId();
    Option<Boolean> advertisingOptOut = internalSettingsDao.getAdvertisingOptOut();

    Map<String, String> properties = internalSettingsDao.getSegmentationProperties();

    // The result arrives in sendEventsSuccess or sendEventsFailure when location is null, and in
    // the sendEventsAndLoadNotifications callbacks otherwise. The public token is passed along so
    // that the success handler can check it is still current.
    if (location == null) {
      notificationUpdateDao.sendEvents(batch, advertisingId, advertisingOptOut, properties, this,
          publicKey);
    } else {
      notificationUpdateDao.sendEventsAndLoadNotifications(batch, location, accuracy,
          beaconNotificationVersion, advertisingId, advertisingOptOut, properties, this,
          publicKey, beaconDao.beaconRangingAvailable());
    }
  }

  /**
   * Checks and sets the flag in one locked step, so two callers can't both see false and start a
   * sync.
   */
  private boolean isRunning() {
    synchronized (lock) {
      if (running) {
        return true;
      }

      running = true;

      return false;
    }
  }

  private void stopRunning() {
    synchronized (lock) {
      running = false;
    }
  }

  /**
   * Called after each successful request. It sends the next batch as events only, with no
   * notification loading. When nothing remains, it clears the flag before calling back, so the
   * callback can start a new sync.
   */
  private void processBatch() {
    if (!events.isEmpty()) {
      Set<Event> batch = takeBatch(0);

      if (!batch.isEmpty()) {
        Option<String> publicKey = internalSettingsDao.getPublicToken();
        Option<String> advertisingId = internalSettingsDao.getAdvertisingId();
        Option<Boolean> advertisingOptOut = internalSettingsDao.getAdvertisingOptOut();
        Map<String, String> segmentationProperties = internalSettingsDao.getSegmentationProperties();
        notificationUpdateDao.sendEvents(batch, advertisingId, advertisingOptOut, segmentationProperties, this,
            publicKey);
      }
    } else {
      stopRunning();
      callback.updateCompleted(true);
    }
  }

  /**
   * Fills the batch first with "notification_sent" events, then with any others. For example, with
   * a batch size of 10 and 3 such events among 20, it sends those 3 plus 7 others. Taken events
   * are removed from events so processBatch does not send them again. Iteration order within each
   * group follows the set.
   */
  private Set<Event> takeFirstBatch() {
    int taken = 0;
    Set<Event> batch = new HashSet<Event>(batchSize);
    Iterator<Event> it = events.iterator();

    while (taken < batchSize && it.hasNext()) {
      Event event = it.next();

      if ("notification_sent".equals(event.getType())) {
        batch.add(event);
        it.remove();
        taken++;
      }
    }

    if (taken < batchSize) {
      Set<Event> otherEvents = takeBatch(taken);
      batch.addAll(otherEvents);
    }

    return batch;
  }

  /**
   * taken is the number already in the caller's batch, so this adds at most batchSize minus taken
   * events. processBatch passes 0 for a full batch.
   */
  private Set<Event> takeBatch(int taken) {
    Set<Event> batch = new HashSet<Event>(batchSize);
    Iterator<Event> it = events.iterator();

    while (taken < batchSize && it.hasNext()) {
      Event event = it.next();

      batch.add(event);
      it.remove();
      taken++;
    }

    return batch;
  }

  @Override
  public void sendEventsAndLoadNotificationsSuccess(final Set<Event> events,
                                                    final List<GeofenceNotification> notifications,
                                                    final Option<Integer> cooldownOverride,
                                                    final Option<List<BeaconNotification>> beaconNotifications,
                                                    final Option<Long> beaconNotificationVersion,
                                                    final Option<String> beaconUuid,
                                                    final Option<Integer> notificationSearchDistance,
                                                    final Option<Integer> suspendInterval,
                                                    final Option<Boolean> storeEvents,
                                                    final Option<String> publicKey) {

    // Handling waits until the database is initialized; the sync stays marked as running until
    // then.
    databaseInitializationService.doWhenInitialized(new DatabaseInitializationCompleteCallback() {
      @Override
      public void onUpdateComplete() {
        Logger.developerDebug(context, LOG_TAG, "Received %d notifications.", notifications.size());

        if (beaconUuid.isEmpty()) {
          Logger.developerDebug(context, LOG_TAG, "No beacons loaded");
        } else if (beaconNotifications.isEmpty()) {
          Logger.developerDebug(context, LOG_TAG, "Beacon notifications are up-to-date.");
        } else {
          Logger.developerDebug(context, LOG_TAG, "Received %d beacon notifications.", beaconNotifications.get().size());
        }

        // The sent events are removed from storage only here, after the backend accepted them.
        eventDao.delete(events);
        // FIXME: could lead loss of notifications if
        // an error occurs somewhere before saving.
        notificationDao.deleteAll();

        Option<String> currentPublicKey = internalSettingsDao.getPublicToken();

        // The response is applied only if the token used for the request is still the current
        // token. Otherwise the response is treated as stale and only the event cleanup above
        // happens.
        if (publicKey.equals(currentPublicKey)) {
          internalSettingsDao.setCooldownPeriodOverride(cooldownOverride);
          internalSettingsDao.setBeaconNotificationVersion(beaconNotificationVersion);
          internalSettingsDao.setBeaconUuid(beaconUuid);
          // When the backend gives no search distance, the displacement trigger falls back to 100
          // km.
          internalSettingsDao.setUpdateNotificationsDisplacementTrigger(notificationSearchDistance.getOrElse(hundredKilometer));
          internalSettingsDao.setSuspendInterval(suspendInterval);
          internalSettingsDao.setStoreEvents(storeEvents);
          // Resets the minimum interval to the configured base, which undoes any doubling done by
          // the failure handler.
          internalSettingsDao.setMinimumUpdateNotificationsInterval(minUpdateTimeInterval);

          notificationDao.save(notifications);
          for(Notification notification : notifications) {
            Logger.developerDebug(context, LOG_TAG, "Loaded %s", notification);
          }

          // With no beacon UUID, beacon notifications are removed. With a UUID but no list, the
          // stored ones are up to date and are kept. Otherwise they are replaced.
          if (beaconUuid.isEmpty()) {
            beaconNotificationDao.deleteAll();
          } else if (!beaconNotifications.isEmpty()) {
            beaconNotificationDao.deleteAll();
            beaconNotificationDao.save(beaconNotifications.get());
            for(BeaconNotification beacon : beaconNotifications.get()) {
              Logger.developerDebug(context, LOG_TAG, "Loaded %s", beacon);
            }
          }

        } else {
          Logger.debug(LOG_TAG, "Ignoring LoadNotifications, because public token doesn't match.");
        }

        // The remaining events are sent whether or not the response was applied.
        processBatch();
      }
    });
  }

  @Override
  public void sendEventsAndLoadNotificationsFailure(final Set<Event> events,
                                                    final Exception exception) {
    Logger.publicErrorWithThrowable(context, LOG_TAG, "Failed to send events and load notifications", exception);
    databaseInitializationService.doWhenInitialized(new DatabaseInitializationCompleteCallback() {
      @Override
      public void onUpdateComplete() {
        // The events are not deleted from eventDao, so the next run reads them again with findAll.
        stopRunning();

        serviceStatus.setStatus(ServiceStatus.STATUS_DATA_UPDATE_FAILED);

        // Backs off by doubling the minimum interval, capped at the maximum. For example, 300 s
        // becomes 600 s; with a maximum of 3600 s, 2400 s becomes 3600 s instead of 4800 s.
        int newUpdateInterval = internalSettingsDao.getMinimumUpdateNotificationsInterval().getOrElse(minUpdateTimeInterval);
        newUpdateInterval *= 2;
        newUpdateInterval = Math.min(newUpdateInterval, maxUpdateTimeInterval);

        internalSettingsDao.setMinimumUpdateNotificationsInterval(newUpdateInterval);

        HashMap<String, String> extra = new HashMap<String, String>(1);
        String exceptionMessage = exception.getMessage();
        extra.put("message", exceptionMessage != null ? exceptionMessage : "");
        extra.put("exception", "");
        extra.put("level", "INFO");
        extra.put("domain", "dataupdate");

        // Records the failure as an "error" event, which is sent with a later sync.
        eventDao.log(uuidDao.randomUUIDAsString(), "error", clockDao.now(), extra);

        callback.updateCompleted(false);
      }
    });
  }

  @Override
  public void sendEventsSuccess(final Set<Event> events) {
    databaseInitializationService.doWhenInitialized(new DatabaseInitializationCompleteCallback() {
      @Override
      public void onUpdateComplete() {
        // Deletes only the events this request carried, then moves on to the next batch.
        eventDao.delete(events);
        processBatch();
      }
    });
  }

  @Override
  public void sendEventsFailure(final Set<Event> events, final Exception exception) {
    databaseInitializationService.doWhenInitialized(new DatabaseInitializationCompleteCallback() {
      @Override
      public void onUpdateComplete() {
        Logger.publicErrorWithThrowable(context, LOG_TAG, "Failed to send events", exception);
        // The unsent events stay in eventDao and are picked up by the next run. The callback still
        // receives true.
        stopRunning();
        callback.updateCompleted(true);
      }
    });
  }

  @Override
  public boolean updateWithPushNotifications(PushEvent response) {
    // Merges pushed additions and deletions without a full reload. It returns true when a pushed
    // notification is close enough, or a beacon was pushed, to call for a match run.
    Option<List<GeofenceNotification>> notifications = response.getGeofenceNotifications();
    Option<List<BeaconNotification>> beaconNotifications = response.getBeaconNotifications();
    Option<List<String>> deletedGeofenceNotifications = response.getDeletedGeofenceNotifications();
    Option<List<String>> deletedBeaconNotifications = response.getDeletedBeaconNotifications();
    boolean doMatchRun = false;

    if (!notifications.isEmpty()) {
      Logger.developerDebug(context, LOG_TAG, "Received %d notifications through Quick Sync.", notifications.get().size());
    }

    if (!beaconNotifications.isEmpty()) {
      Logger.developerDebug(context, LOG_TAG, "Received %d beacon notifications through Quick Sync.", beaconNotifications.get().size());
    }

    Option<LocationWithAccuracy> lastUpdateLocation = internalSettingsDao.getUpdateNotificationsLocation();

    // With no stored location, pushed additions are dropped but deletions below are still applied.
    if (lastUpdateLocation.isEmpty()) {
      // Since we don't have a place to calculate the distance from, we should update our notifications the next time.
    } else {

      if (!notifications.isEmpty()) {
        List<GeofenceNotification> notificationsInRange = new ArrayList<>();

        for (GeofenceNotification notification : notifications.get()) {
          double distance = DistanceCalculation.locationsToDistance(notification.getLocation(),
                  lastUpdateLocation.get());

          // Geofences beyond 100 km of the last update location are dropped. For example, with a
          // match range of 500 m, a distance of 10 300 m is kept and also asks for a match,
          // because 10 300 is less than 10 500.
          if (distance <= hundredKilometer) {
            notificationsInRange.add(notification);
            Logger.developerDebug(context, LOG_TAG, "Loaded %s", notification);

            if (distance < tenKilometer + notification.getMatchRange()) {
              // A notification is close enough to execute a match
              doMatchRun = true;
            }
          }
        }

        // Saves the in-range geofences alongside the stored ones; nothing else is deleted.
        notificationDao.save(notificationsInRange);
      }

      if (!beaconNotifications.isEmpty()) {
        for(BeaconNotification beacon : beaconNotifications.get()) {
          Logger.developerDebug(context, LOG_TAG, "Loaded %s", beacon);
        }
        // Every pushed beacon notification is saved and asks for a match, with no distance check.
        doMatchRun = true;
        beaconNotificationDao.save(beaconNotifications.get());
      }
    }

    if (!deletedGeofenceNotifications.isEmpty()) {
      for (String id : deletedGeofenceNotifications.get()) {
        notificationDao.delete(id);
        Logger.developerDebug(context, LOG_TAG, "Removed notification %s", id);
      }
    }

    if (!deletedBeaconNotifications.isEmpty()) {
      for (String id : deletedBeaconNotifications.get()) {
        beaconNotificationDao.delete(id);
        Logger.developerDebug(context, LOG_TAG, "Removed beacon notification %s", id);
      }
    }

    return doMatchRun;
  }

  @Override
  public void deleteNotifications() {
    notificationDao.deleteAll();
    beaconNotificationDao.deleteAll();
  }

  @Override
  public void clearNotificationsAndEvents() {
    // Also clears the stored events and sync settings. With no timestamp or location, the next
    // updateNotificationsIfNeeded call goes straight to an update.
    notificationDao.clear();
    beaconNotificationDao.clear();
    eventDao.deleteAll();

    internalSettingsDao.clearUpdateNotificationsTimestamp();
    internalSettingsDao.clearUpdateLocationTimestamp();
    internalSettingsDao.clearLastMatchTimestamp();
    internalSettingsDao.clearMinimumUpdateNotificationsInterval();
    internalSettingsDao.clearSegmentationProperties();
  }

  /**
   * The larger of the configured maximum and the suspend interval, in seconds. For example, with a
   * maximum of 3600 and a suspend interval of 7200, the result is 7200, so the maximum-interval
   * rule can't end a suspension early.
   */
  private int getMaxUpdateTimeInterval() {
    return Math.max(maxUpdateTimeInterval, internalSettingsDao.getSuspendInterval().getOrElse(0));
  }
}
