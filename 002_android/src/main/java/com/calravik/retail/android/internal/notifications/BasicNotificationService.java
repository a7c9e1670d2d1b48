/*
 * Keeps the locally stored place and beacon notifications in step with the sync service and
 * uploads logged events in batches. updateNotificationsIfNeeded decides from the stored timestamp,
 * location, delay and cooldown settings whether a location sync is due. A single processing flag
 * keeps one upload run at a time. The pending event set and caller callback sit in fields, and
 * each uploader callback posts its work through the listener registry. That work either sends the
 * next batch of up to 100 events or ends the run and reports to the callback. Push payloads and
 * the delete methods edit the stores directly, without the processing flag.
 */
package com.calravik.retail.android.internal.notifications;

import android.content.Context;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.internal.model.BeaconNotification;
import com.calravik.retail.android.internal.model.Geofence;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.SyncEvent;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.model.sync.PayloadBuilder;
import com.calravik.retail.android.internal.util.GeoUtils;
import com.calravik.retail.android.internal.util.GeotriggerFactory;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.NotificationFactory;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.storage.Clock;
import com.calravik.retail.android.internal.storage.EventStore;
import com.calravik.retail.android.internal.storage.IdProvider;
import com.calravik.retail.android.internal.storage.IdentifierStore;
import com.calravik.retail.android.internal.storage.PlaceStore;
import com.calravik.retail.android.internal.storage.SettingsStore;
import com.calravik.retail.android.internal.storage.SyncCallbacks;
import com.calravik.retail.android.internal.storage.TriggerStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BasicNotificationService
    implements SyncCallbacks.SyncCallback, SyncCallbacks.ResultCallback, NotificationStore
{

    /**
     * Each uploader callback wraps its work in a Listener and hands it here, so stores and
     * settings change only when that listener executes.
     */
    private final ListenerRegistry dispatcher;

    /**
     * Holds place notifications, stored as Geofence objects and replaced as a whole on each
     * successful sync.
     */
    private final PlaceStore          notificationStore;
    private final TriggerStore beaconStore;

    private final IdentifierStore identity;

    private final IdProvider   idProvider;

    private final NotificationFactory notificationFactory;
    private final GeotriggerFactory   geotriggerFactory;

    private final EventStore eventStore;

    /**
     * Receives every batch and calls back into this object through onSuccess, onComplete,
     * onFailure or onError.
     */
    private final SyncCallbacks uploader;
    private final Clock         clock;

    private final SettingsStore preferences;

    /**
     * Marked FAILED after a failed sync, and its token is what getPlotStatus returns.
     */
    private final SyncStatus syncStatus;

    private final Context context;

    private final int defaultRetryDelay;
    private final int maxRetryDelay; // up to 2 hours in seconds
    private final int shortDelay;

    /**
     * Scales the stored displacement trigger into the distance a device must move before a sync
     * counts as due.
     */
    private final float movementFactor;

    /**
     * Largest number of events sent in one upload call; takeBatch and takeEvents both stop at this
     * count.
     */
    private final int batchSize;

    /**
     * Read without the lock in updateNotificationsIfNeeded() as a quick early exit.
     * startProcessing() does the real check-and-set under lock. Each run clears it through
     * finishProcessing() in onFailure, onError, or sendNextBatch once pendingEvents is empty.
     */
    private volatile boolean processing = false;
    /**
     * Guards only the check-and-set of processing, so two callers cannot both start a run.
     */
    private final         Object lock       = new Object();

    /**
     * The events still to be uploaded in the current run. takeBatch and takeEvents remove sent
     * events from this set, and sendNextBatch ends the run once it is empty.
     */
    private Set<SyncEvent> pendingEvents;
    /**
     * The caller's callback for the run in progress; every way a run ends reports through this
     * field.
     */
    private StateCallback  callback;

    public BasicNotificationService(ListenerRegistry dispatcher,
            PlaceStore notificationStore, TriggerStore beaconStore, IdProvider idProvider,
            NotificationFactory notificationFactory, GeotriggerFactory geotriggerFactory, EventStore eventStore,
            IdentifierStore identity, SyncCallbacks uploader, SyncStatus syncStatus, Clock clock,
            SettingsStore preferences, Context context)
    {
        // Throws IllegalArgumentException if any of the listed collaborators is null.
        if (dispatcher == null || notificationStore == null || beaconStore == null || idProvider == null ||
                eventStore == null || identity == null || uploader == null || clock == null ||
                preferences == null || context == null) {
            throw new IllegalArgumentException();
        }
        this.dispatcher = dispatcher;

        this.notificationStore = notificationStore;
        this.beaconStore = beaconStore;

        this.eventStore = eventStore;
        this.identity = identity;

        this.notificationFactory = notificationFactory;
        this.geotriggerFactory = geotriggerFactory;

        this.uploader = uploader;
        this.clock = clock;

        this.preferences = preferences;

        this.syncStatus = syncStatus;

        this.idProvider = idProvider;

        // Set the settings to default values
        this.defaultRetryDelay = 10 * 60; // Default retry delay
        // All delays are in seconds: 600 by default, 7200 at most, and 300 while the force-update
        // flag is set.
        this.maxRetryDelay = 120 * 60; // Max retry delay is 2 hours

        // Replaces the stored minimum interval for the single sync that consumes the force-update
        // flag.
        this.shortDelay = 5 * 60; // Delay used while the force-update flag is set
        this.movementFactor = 0.75f;

        // Sets the size of each upload batch.
        this.batchSize = 100;

        this.context = context;

    }

    /**
     * Runs a location sync only when the checks below allow it. Otherwise it reports true to the
     * callback at once. A started sync ends in one of the uploader callbacks.
     */
    @Override
    public final void updateNotificationsIfNeeded(LocationFix location, StateCallback callback)
    {
        // prevent concurrent processing of different locations
        if (this.processing) {
            // Returns without calling the callback, so the caller hears nothing for a location
            // skipped here.
            return;
        }

        long currentTime = this.clock.getCurrentCalendar().getTimeInMillis();
        // With no stored timestamp the elapsed time is the full current epoch time, far above
        // every delay, so the first call always passes the time checks.
        long lastUpdate = this.preferences.getUpdateNotificationsTimestamp().orElse(0L);
        Optional<GeoPoint> lastRegion = this.preferences.getUpdateNotificationsLocation();
        // An unset displacementTrigger is 0. Any positive distance then counts as a significant move.
        int displacementTrigger = this.preferences.getUpdateNotificationsDisplacementTrigger().orElse(0);
        // An empty cooldown period turns the window check off.
        Optional<Integer> cooldownPeriod = this.preferences.getEffectiveCooldownPeriod();
        boolean forceUpdate = this.preferences.getForceDataUpdate().orElse(Boolean.FALSE);

        // Delay in seconds. It is 600 by default, doubles after each failure up to 7200, and
        // returns to 600 after a success.
        int delay;
        if (forceUpdate) {
            // Use the shorter delay
            delay = this.shortDelay;
        } else {
            // Otherwise use the stored delay
            delay = this.preferences.getMinimumUpdateNotificationsInterval().orElse(this.defaultRetryDelay);
        }

        // The threshold is displacementTrigger * 0.75, in the units of GeoUtils.distanceBetween. For
        // example, displacementTrigger 1000 needs a distance above 750. With no stored region the move
        // always counts as significant.
        boolean significantMove =
            lastRegion.isEmpty() ||
                GeoUtils.distanceBetween(lastRegion.get(), location) > displacementTrigger * this.movementFactor;
        // Math.abs treats a clock set backwards as elapsed time. For example, 20 minutes since the
        // last update (1,200,000 ms) against a 600 s delay (600,000 ms) makes this false.
        boolean recentRequest = Math.abs(currentTime - lastUpdate) < delay * 1000L;
        // True once more than max(7200 s, suspend interval) has passed. For example, 3 hours
        // (10,800,000 ms) beats 7,200,000 ms, and the sync then runs whatever the other checks
        // say.
        boolean recentUpdate = Math.abs(currentTime - lastUpdate) > getRetryDelay() * 1000L;
        // Checked only when a cooldown period is stored.
        boolean withinWindow = !cooldownPeriod.isEmpty() &&
            TimeWindowChecker.isWithinWindow(this.preferences, this.clock, cooldownPeriod.get());
        // The stored suspend interval is treated as a number of seconds here, as in
        // getRetryDelay().
        boolean gracePeriod = Math.abs(currentTime - lastUpdate) <
            this.preferences.getSuspendInterval().orElse(0) * 1000L;

        if (significantMove) {
            Logger.log(this.context, "Plot/BasicNotificationService", "Device has moved significantly." );
        }

        // Skip unless the retry limit has passed, when any of these holds: no significant move and
        // not forced, inside the cooldown window, within the current delay, or within the grace
        // period.
        if (!recentUpdate && ((!significantMove && !forceUpdate) || withinWindow || recentRequest || gracePeriod)) {
            // true here means no sync was needed; it is not a failure.
            callback.onResult(true);
            return; // No update
        }

        // Start new sync

        Optional<Long> beaconNotificationVersion = this.preferences.getBeaconNotificationVersion();

        // Timestamp and location are saved before the upload starts, so a failed sync also
        // restarts the delay and movement measurements.
        this.preferences.setUpdateNotificationsTimestamp(this.clock.getCurrentCalendar().getTimeInMillis());
        this.preferences.setUpdateNotificationsLocation(location);

        if (forceUpdate) {
            // The force-update flag buys a single shorter-delay sync and is consumed here.
            this.preferences.setForceDataUpdate(false);
        }

        // Throws RuntimeException if another run claimed processing after the unlocked check
        // above.
        processLocation(location, location.getAccuracy(), beaconNotificationVersion, callback);
    }

    /**
     * Uploads events only when at least one is older than max(7200 s, suspend interval). Otherwise
     * it reports false without uploading.
     */
    @Override
    public final void sendEventsIfNeeded(StateCallback callback)
    {
        Set<SyncEvent> events = this.eventStore.getEvents();

        // Test for old events
        boolean old = false;
        // Cutoff is now minus the retry delay. With the default 7200 s, an event logged 3 hours
        // ago is before the cutoff and counts as old.
        Calendar past = this.clock.getCurrentCalendar();
        past.add(Calendar.SECOND, -1 * getRetryDelay());

        for(SyncEvent event : events) {
            Date date = event.getTime();
            Calendar current = Calendar.getInstance();
            current.setTime(date);
            if (current.before(past)) {
                old = true;
                new StringBuilder("Old event found: ").append(event);
                break;
            }
        }

        // One old event is enough to send every stored event, not just the old ones.
        if (old) {
            sendEvents(callback);
            return;
        }

        callback.onResult(false);
    }

    /**
     * Unlike the location path, this throws rather than skipping when a run is already active, and
     * it does not call the callback in that case.
     */
    @Override
    public final void sendEvents(StateCallback callback)
    {
        Set<SyncEvent> events = this.eventStore.getEvents();
        // The event set is read before processing is claimed; sendEvents later removes sent events
        // from it.
        if (startProcessing()) {
            throw new RuntimeException("Already processing events");
        }

        sendEvents(events, null, null, null, callback);
    }

    /**
     * Gets all registered notifications (both place notifications and beacon notifications)
     *
     * @return an ArrayList containing all notifications as FilterableNotification objects
     */
    @Override
    public final ArrayList<FilterableNotification> getNotifications()
    {
        Set<Geofence> fences = this.notificationStore.getAllPlaces(true);
        int smallIcon = this.preferences.getNotificationSmallIcon().orElse(0);
        int accentColor = this.preferences.getNotificationAccentColor().orElse(0);

        // The capacity covers places only; beacon notifications grow the list past it.
        ArrayList<FilterableNotification> notifications = new ArrayList<>(fences.size());

        addNotifications(fences, notifications, smallIcon, accentColor);
        // Both stores feed the same list, places first, then beacon notifications.
        addNotifications(this.beaconStore.getAllTriggers(), notifications, smallIcon, accentColor);

        return notifications;
    }

    /**
     * Gets all registered geotriggers (both place geotriggers and beacon geotriggers)
     *
     * @return an ArrayList containing all geotriggers as Geotrigger objects
     */
    @Override
    public final ArrayList<Geotrigger> getGeotriggers()
    {
        Set<Geofence> fences = this.notificationStore.getAllPlaces(true);

        ArrayList<Geotrigger> geotriggers = new ArrayList<>(fences.size());

        addGeotriggers(fences, geotriggers);
        addGeotriggers(this.beaconStore.getAllTriggers(), geotriggers);

        return geotriggers;
    }

    /**
     * Keeps only triggers that are not geotriggers; addGeotriggers takes the rest, so the two
     * lists never share a trigger.
     */
    private void addNotifications(Set<? extends Trigger> triggers, ArrayList<FilterableNotification> notifications,
        int smallIcon, int accentColor)
    {
        for (Trigger t: triggers) {
            if (!t.isGeotrigger()) {
                notifications.add(this.notificationFactory.create(t, null, smallIcon, accentColor));
            }
        }
    }

    /**
     * Keeps only triggers marked as geotriggers and builds each through the geotrigger factory.
     */
    private void addGeotriggers(Set<? extends Trigger> triggers, ArrayList<Geotrigger> geotriggers)
    {
        for (Trigger t: triggers) {
            if (t.isGeotrigger()) {
                geotriggers.add(this.geotriggerFactory.create(t, null));
            }
        }
    }

    @Override
    public final String getPlotStatus()
    {
        return this.syncStatus.getToken();
    }

    /**
     * Starts a location sync for the stored events. It throws if processing is already claimed.
     */
    private void processLocation(GeoPoint location, Float accuracy, Optional<Long> beaconNotificationVersion, StateCallback callback)
    {
        Set<SyncEvent> events = this.eventStore.getEvents();

        if (startProcessing()) {
            throw new RuntimeException("Already processing events");
        }

        sendEvents(events, location, accuracy, beaconNotificationVersion, callback);
    }


    /**
     * Starts a run. With no location the first batch goes out as a plain event report. With a
     * location it goes through startSync with the beacon version and the tracking flag. Later
     * batches go through sendNextBatch.
     */
    private void sendEvents(Set<SyncEvent> events, GeoPoint location, Float accuracy, Optional<Long> beaconNotificationVersion,
                            StateCallback callback)
    {
        // Shared with sendNextBatch and the callbacks, which keep reading and draining these
        // fields until the run ends.
        this.pendingEvents = events;
        this.callback = callback;

        Set<SyncEvent> batch = takeBatch();

        Optional<String> publicToken = this.preferences.getPublicToken();
        Optional<String> advertisingId = this.preferences.getAdvertisingId();
        Optional<Boolean> advertisingOptOut = this.preferences.getAdvertisingOptOut();
        Map<String,String> segmentationProperties = this.preferences.getSegmentationProperties();

        // Settings are read fresh for each batch, so a token change between batches shows up in
        // the next request.
        if (location == null) {
            this.uploader.reportEvents(batch, advertisingId, advertisingOptOut, segmentationProperties, this, publicToken);
        } else {
            this.uploader.startSync(batch, location, accuracy, beaconNotificationVersion, advertisingId, advertisingOptOut,
                segmentationProperties, this, publicToken, this.idProvider.isTrackingAllowed());
        }
    }

    /**
     * Returns true if a run was already active. Returns false after claiming the flag for the
     * caller, who must later clear it through finishProcessing.
     */
    private boolean startProcessing()
    {
        synchronized (this.lock) {
            if (this.processing) {
                return true;
            }
            this.processing = true;
            return false;
        }
    }

    private void finishProcessing()
    {
        synchronized (this.lock) {
            this.processing = false;
        }
    }

    /**
     * Called from onSuccess and onComplete. It either sends the next up to 100 pending events as
     * an event report or ends the run with onResult(true).
     */
    private void sendNextBatch()
    {
        // The run ends only on a call that finds the set empty, so every run finishes with one
        // extra pass through here.
        if (!this.pendingEvents.isEmpty()) {
            Set<SyncEvent> batch = takeEvents(0);
            if (!batch.isEmpty()) {
                Optional<String> publicToken = this.preferences.getPublicToken();
                Optional<String> advertisingId = this.preferences.getAdvertisingId();
                Optional<Boolean> advertisingOptOut = this.preferences.getAdvertisingOptOut();
                Map<String,String> segmentationProperties = this.preferences.getSegmentationProperties();

                this.uploader.reportEvents(batch, advertisingId, advertisingOptOut, segmentationProperties, this, publicToken);
            }
        } else {
            finishProcessing();
            this.callback.onResult(true);
        }
    }

    /**
     * Fills the first batch with "notification_sent" events before any other type. For example, 30
     * of those plus 200 others gives a batch of 30 + 70 others, leaving 130 pending.
     */
    private Set<SyncEvent> takeBatch()
    {
        int index = 0;

        Set<SyncEvent> events = new HashSet<>(this.batchSize);

        Iterator<SyncEvent> iterator = this.pendingEvents.iterator();
        // Other event types are skipped here but stay in pendingEvents for takeEvents.
        while (index < this.batchSize && iterator.hasNext()) {
            SyncEvent event = iterator.next();
            if ("notification_sent".equals(event.getType())) {
                events.add(event);
                iterator.remove();
                ++index;
            }
        }

        // index counts the events already in the batch, so takeEvents adds at most batchSize minus
        // index more.
        if (index < this.batchSize) {
            events.addAll(takeEvents(index));
        }

        return events;
    }

    /**
     * Moves events from pendingEvents into a new set until index reaches batchSize. index is how
     * many slots are already used, so 0 takes up to 100 events.
     */
    private Set<SyncEvent> takeEvents(int index)
    {
        Set<SyncEvent> events = new HashSet<>(this.batchSize);

        Iterator<SyncEvent> iterator = this.pendingEvents.iterator();
        while (index < this.batchSize && iterator.hasNext()) {
            SyncEvent event = iterator.next();
            events.add(event);
            iterator.remove();
            ++index;
        }

        return events;
    }

    /**
     * Handles a successful sync reply. Once the listener runs, it removes the sent events and
     * clears places. If the public token is unchanged it stores the new settings, places and
     * beacons. It then moves on to the next batch.
     */
    @Override
    public final void onSuccess(final Set<SyncEvent> events, final List<Geofence> geofences,
            final Optional<Integer> cooldownPeriod, final Optional<List<BeaconNotification>> beaconNotifications,
            final Optional<Long> beaconNotificationVersion, final Optional<String> beaconUuid, final Optional<Integer> displacementTrigger,
            final Optional<Integer> suspendInterval, final Optional<Boolean> storeEvents, final Optional<String> publicToken)
    {
        this.dispatcher.addListener(new Listener() {
            @Override
            public void execute()
            {
                Logger.log(context, "Plot/BasicNotificationService", "Received %d notifications.", geofences.size());

                if (beaconUuid.isEmpty()) {
                    Logger.log(context, "Plot/BasicNotificationService", "No beacons loaded");
                } else if (beaconNotifications.isEmpty()) {
                    Logger.log(context, "Plot/BasicNotificationService", "Beacon notifications are up-to-date.");
                } else {
                    Logger.log(context, "Plot/BasicNotificationService",
                        "Received %d beacon notifications.", beaconNotifications.get().size());
                }

                // Only the events acknowledged in this reply are removed. Events not yet sent stay
                // stored until their own batch succeeds.
                BasicNotificationService.this.eventStore.removeEvents(events);
                // Places are cleared before the token check, so a reply discarded for a changed
                // token still leaves the place store empty.
                BasicNotificationService.this.notificationStore.clearPlaces();

                // Apply the response if the public token hasn't changed
                Optional<String> currentPublicToken = BasicNotificationService.this.preferences.getPublicToken();
                // The response belongs to the public token it was requested with. Any setting change
                // since then discards it.
                if (publicToken.equals(currentPublicToken)) {
                    BasicNotificationService.this.preferences.setCooldownPeriodOverride(cooldownPeriod);
                    BasicNotificationService.this.preferences.setBeaconNotificationVersion(beaconNotificationVersion);
                    BasicNotificationService.this.preferences.setBeaconUuid(beaconUuid);
                    // A missing displacementTrigger becomes 100000, which sets the movement threshold to
                    // 75000.
                    BasicNotificationService.this.preferences.setUpdateNotificationsDisplacementTrigger(displacementTrigger.orElse(100000));
                    BasicNotificationService.this.preferences.setSuspendInterval(suspendInterval);
                    BasicNotificationService.this.preferences.setStoreEvents(storeEvents);

                    // A success resets the retry backoff to the default 600 s.
                    BasicNotificationService.this.preferences.setMinimumUpdateNotificationsInterval(BasicNotificationService.this.defaultRetryDelay);

                    BasicNotificationService.this.notificationStore.saveGeofences(geofences);
                    for (Trigger f : geofences) {
                        Logger.log(context, "Plot/BasicNotificationService", "Loaded %s", f);
                    }

                    // No beacon UUID clears the beacon store. A UUID with no list means the stored
                    // beacons are current and are kept.
                    if (beaconUuid.isEmpty()) {
                        BasicNotificationService.this.beaconStore.clearTriggers();
                    } else if (!beaconNotifications.isEmpty()) {
                        BasicNotificationService.this.beaconStore.clearTriggers();
                        BasicNotificationService.this.beaconStore.saveTriggers(beaconNotifications.get());
                        for (BeaconNotification b: beaconNotifications.get()) {
                            Logger.log(context, "Plot/BasicNotificationService", "Loaded %s", b);
                        }
                    }
                }
                // Continues the run even when the reply was discarded; the remaining events still
                // go out as plain event reports.
                sendNextBatch();
            }
        });
    }

    /**
     * Handles a failed sync. It ends the run, marks the status FAILED, doubles the retry delay and
     * logs an error event. It then reports false to the callback.
     */
    @Override
    public final void onFailure(final Exception exception)
    {
        Logger.log(this.context, "Plot/BasicNotificationService", "Failed to send events and load notifications", exception);

        this.dispatcher.addListener(new Listener()
        {
            @Override
            public void execute()
            {
                finishProcessing();
                BasicNotificationService.this.syncStatus.setStatus(SyncStatus.FAILED);

                // Double the retry delay after a failure, up to the maximum
                int newDelay = Math.min(
                    BasicNotificationService.this.preferences.getMinimumUpdateNotificationsInterval().orElse(BasicNotificationService.this.defaultRetryDelay) << 1, BasicNotificationService.this.maxRetryDelay);
                // Doubling from 600 gives 1200, 2400, 4800, then 7200, since 9600 is capped by
                // maxRetryDelay.
                BasicNotificationService.this.preferences.setMinimumUpdateNotificationsInterval(newDelay);

                Map<String, String> payload = new HashMap<>(1);
                String message = exception.getMessage();
                payload.put("message", message != null ? message : "");
                payload.put("exception", "");

                payload.put("level", "INFO");
                payload.put("domain", "dataupdate");
                // The error event is logged to the event store, so it is uploaded with later
                // events.
                eventStore.logEvent(BasicNotificationService.this.identity.getIdentifier(), "error",
                    BasicNotificationService.this.clock.getCurrentDate(), payload);


                // Pending events not yet sent are left in pendingEvents. The next run replaces
                // that set with a fresh read from the event store.
                BasicNotificationService.this.callback.onResult(false);
            }
        });
    }

    /**
     * Handles a successful event-only report: removes the acknowledged events and continues with
     * the next batch.
     */
    @Override
    public final void onComplete(final Set<SyncEvent> events)
    {
        this.dispatcher.addListener(new Listener()
        {
            @Override
            public void execute()
            {
                BasicNotificationService.this.eventStore.removeEvents(events);

                sendNextBatch();
            }
        });
    }

    /**
     * Handles a failed event report. It ends the run without backoff or a status change and
     * reports true to the callback.
     */
    @Override
    public final void onError(final Exception exception)
    {
        this.dispatcher.addListener(new Listener()
        {
            @Override
            public void execute()
            {
                Logger.log(BasicNotificationService.this.context, "Plot/BasicNotificationService", "Failed to send events", exception);

                // The events that failed stay in the event store, so a later run sends them again.
                finishProcessing();

                BasicNotificationService.this.callback.onResult(true);
            }
        });
    }

    /**
     * Applies a push payload straight to the stores. It returns true when triggers should be
     * reloaded: when a beacon list is saved or a saved place lies near enough.
     */
    @Override
    public final boolean updateWithPushNotifications(PayloadBuilder payload) {
        boolean load = false;

        Optional<List<Geofence>> notifications = payload.getNotifications();
        Optional<List<BeaconNotification>> beaconNotifications = payload.getBeaconNotifications();
        Optional<List<String>> removedNotifications = payload.getRemovedNotifications();
        Optional<List<String>> removedBeaconNotifications = payload.getRemovedBeaconNotifications();

        // Log received notifications
        if (!notifications.isEmpty()) {
            Logger.log(this.context, "Plot/BasicNotificationService",
                "Received %d notifications through Quick Sync.", notifications.get().size());
        }

        // Log received beacon notifications
        if (!beaconNotifications.isEmpty()) {
            Logger.log(this.context, "Plot/BasicNotificationService",
                "Received %d beacon notifications through Quick Sync.",
                beaconNotifications.get().size());
        }

        // Received places and beacons are saved only when a sync location is stored. Removals
        // below apply either way.
        Optional<GeoPoint> location = this.preferences.getUpdateNotificationsLocation();

        if (!location.isEmpty()) {

            // Save the received place notifications that are near the current location
            if (!notifications.isEmpty()) {
                List<Geofence> nearby = new ArrayList<>();

                for (Geofence f: notifications.get()) {
                    GeoPoint centre = f.getLocation();

                    double distance = GeoUtils.distanceBetween(centre, location.get());

                    // Places more than 100000 units from the stored location are dropped. For a
                    // 200 radius, a distance of 9000 saves the place and sets load, 50000 saves it
                    // without load, and 150000 drops it.
                    if (distance <= 100000) {
                        nearby.add(f);

                        Logger.log(this.context, "Plot/BasicNotificationService", "Loaded %s", f);

                        // Reload triggers if we are within 10 km of the geofence's edge
                        if (distance < 10000 + f.getRadius()) {
                            load = true;
                        }
                    }
                }

                // Save the nearby notifications
                this.notificationStore.saveGeofences(nearby);
            }

            // Save the received beacon notifications
            if (!beaconNotifications.isEmpty()) {
                for (BeaconNotification b: beaconNotifications.get()) {
                    Logger.log(this.context, "Plot/BasicNotificationService", "Loaded %s", b);
                }
                load = true; // always reload triggers for beacons
                this.beaconStore.saveTriggers(beaconNotifications.get());
            }
        }

        // Removal lists are applied after saving, so an id that is both received and removed ends
        // up removed.
        if (!removedNotifications.isEmpty()) {
            for (String id: removedNotifications.get()) {
                // Remove place notifications listed as removed
                this.notificationStore.removePlace(id);
                Logger.log(this.context, "Plot/BasicNotificationService", "Removed notification %s", id);
            }
        }

        if (!removedBeaconNotifications.isEmpty()) {
            for (String id: removedBeaconNotifications.get()) {
                // Remove beacon notifications listed as removed
                this.beaconStore.removeTrigger(id);
                Logger.log(this.context, "Plot/BasicNotificationService", "Removed beacon notification %s", id);
            }
        }

        return load;
    }

    @Override
    public final void deleteNotifications() {
        // Only clears places and beacons. clearNotificationsAndEvents() also wipes events and every
        // stored setting.
        this.notificationStore.clearPlaces();
        this.beaconStore.clearTriggers();
    }

    /**
     * Resets local state: all places, beacons and events, plus the stored sync timestamps, minimum
     * interval and segmentation properties.
     */
    @Override
    public final void clearNotificationsAndEvents() {
        this.notificationStore.clearAllPlaces();
        this.beaconStore.clearAll();
        this.eventStore.clearEvents();
        this.preferences.clearUpdateNotificationsTimestamp();
        this.preferences.clearUpdateLocationTimestamp();
        this.preferences.clearLastMatchTimestamp();
        this.preferences.clearMinimumUpdateNotificationsInterval();
        this.preferences.clearSegmentationProperties();
    }

    /**
     * Result in seconds: the larger of 7200 and the stored suspend interval. For example, 10800
     * gives 10800 and 0 gives 7200.
     */
    private int getRetryDelay()
    {
        int suspendInterval = this.preferences.getSuspendInterval().orElse(0);
        return Math.max(this.maxRetryDelay, suspendInterval);
    }

}
