package com.calravik.retail.android.internal.notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.GeotriggerHandler;
import com.calravik.retail.android.NotificationFilter;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.storage.beacons.BeaconReading;
import com.calravik.retail.android.internal.model.BeaconNotification;
import com.calravik.retail.android.internal.model.CooldownGroup;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.Geofence;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.util.GeoUtils;
import com.calravik.retail.android.internal.util.GeotriggerFactory;
import com.calravik.retail.android.internal.util.IntentNames;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.NotificationFactory;
import com.calravik.retail.android.internal.util.OpenUriAction;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.storage.platform.ActionOpener;
import com.calravik.retail.android.internal.storage.platform.UriOpener;
import com.calravik.retail.android.internal.storage.Clock;
import com.calravik.retail.android.internal.storage.DatabaseStore;
import com.calravik.retail.android.internal.storage.DeviceInfo;
import com.calravik.retail.android.internal.storage.EventStore;
import com.calravik.retail.android.internal.storage.IdentifierStore;
import com.calravik.retail.android.internal.storage.NotificationListener;
import com.calravik.retail.android.internal.storage.PlaceStore;
import com.calravik.retail.android.internal.storage.SentHistory;
import com.calravik.retail.android.internal.storage.SettingsStore;
import com.calravik.retail.android.internal.storage.ThrottleStore;
import com.calravik.retail.android.internal.storage.TimestampStore;
import com.calravik.retail.android.internal.storage.TriggerStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Central piece of logic that determines which notifications should be shown.
 */
public final class BasicMatchingService implements NotificationHandler {
	private final IdentifierStore identifierStore;

	private final Clock clock;

	private final Context context;

	/** Store for geofence data. */
	private final PlaceStore placeStore;

	/** Store for beacon data. */
	private final TriggerStore beaconStore;

	/** Cache of triggers that have matched before. */
	private final DatabaseStore matchCache;

	/** Store for when notifications were viewed. */
	private final ThrottleStore viewStore;

	private final SentHistory sentStore;

	private final UriOpener uriOpener;

	private final ActionOpener actionOpener;

	/** Store for analytics events. */
	private final EventStore analytics;

	private final NotificationListener notificationShower;

	private final SettingsStore settings;

	private final DeviceInfo deviceInfo;

	private final TimestampStore timestampStore;

	private final NotificationFactory notificationFactory;

	private final GeotriggerFactory geotriggerFactory;

	/** The max accuracy to perform distance check on. */
	private final float maxAccuracy;


	/**
	 * Constructs the BasicMatchingService.
	 */
	public BasicMatchingService(final IdentifierStore identifierStore, final PlaceStore placeStore, final TriggerStore beaconStore, final DatabaseStore matchCache, final ThrottleStore viewStore, final SentHistory sentStore, final UriOpener uriOpener, final ActionOpener actionOpener, final NotificationListener notificationShower, final Clock clock, final SettingsStore settings, final EventStore analytics, final DeviceInfo deviceInfo, final TimestampStore timestampStore, final NotificationFactory notificationFactory, final GeotriggerFactory geotriggerFactory, final Context context) {
		this.placeStore = placeStore;
		this.beaconStore = beaconStore;
		this.matchCache = matchCache;
		this.viewStore = viewStore;
		this.sentStore = sentStore;
		this.uriOpener = uriOpener;
		this.actionOpener = actionOpener;
		this.analytics = analytics;
		this.identifierStore = identifierStore;
		this.clock = clock;
		this.context = context;
		this.notificationShower = notificationShower;
		this.settings = settings;
		this.deviceInfo = deviceInfo;
		this.timestampStore = timestampStore;
		this.notificationFactory = notificationFactory;
		this.geotriggerFactory = geotriggerFactory;
		// This is the accuracy limit in the same unit as the fix accuracy. Only fixes worse than
		// this are candidates for skipping the distance check.
		this.maxAccuracy = 200.0f;
	}

	/**
	 * Check for exit matches with triggers that are in the match cache but not active.
	 * @param geofences geofences.
	 * @param beacons beacons.
	 * @param matches currently active triggers, which will be excluded.
	 * @param location location.
	 * @return the triggers that have been exited.
	 */
	private List<Trigger> collectMatches(final Set<Geofence> geofences, final Set<BeaconNotification> beacons, final Set<? extends Trigger> matches, final LocationFix location) {
		// Exit candidates start as every cached id and lose those still active now. Only the ids
		// left over are tested for an exit.
		Set<String> exits = new HashSet<>(matchCache.getEnteredNotifications());
		Set<String> stays = new HashSet<>();
		for (Trigger match : matches) {
			final String id = match.getId();
			exits.remove(id);
			stays.add(id);
			Object[] args = {id};
		}

		List<Trigger> selected = new ArrayList<>();
		for (String id : exits) {
			for (Geofence geofence : geofences) {
				if (geofence.getId().equals(id) && geofence.isActive()) {
					// An active geofence that is still within the widened range stays cached.
					// Otherwise its exit is reported. A beacon needs no range test: if it is
					// active and was not matched this round, it counts as exited.
					if (isInRange(geofence, location, true)) {
						stays.add(id);
					} else {
						selected.add(geofence);
					}
				}
			}

			for (BeaconNotification beacon : beacons) {
				if (beacon.getId().equals(id) && beacon.isActive()) {
					selected.add(beacon);
				}
			}
		}

		// Active matches and geofences still in exit range are written back to the cache. This
		// happens before the app cooldown check, so the cache changes even when nothing is shown.
		matchCache.saveEnteredNotifications(stays);

		return selected;
	}

	/**
	 * Stores the dwelling matches in the match cache and returns those whose ids the cache reports.
	 * @param matches dwelling matches.
	 * @return a set of stay triggers.
	 */
	private Set<Trigger> selectActive(final Set<Trigger> matches) {
		// The dwelling candidates are saved first. Only those whose id the cache then lists as
		// completed are returned, with the first trigger per id kept.
		matchCache.replaceDwellingNotifications(matches);
		Set<String> selected = matchCache.getCompletedDwellingNotifications();
		Set<Trigger> result = new HashSet<>();
		for (String id : selected) {
			for (Trigger match : matches) {
				if (match.getId().equals(id)) {
					result.add(match);
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Checks the current location and visible beacons for matches.
	 * @param location location.
	 * @param beacons beacons.
	 */
	@Override
	public final void onTriggerFired(final LocationFix location, final List<BeaconReading> beacons) {
		// A value of 0 disables the app-level window and the one-per-run limit. It is read once
		// per run.
		final int cooldown = settings.getEffectiveCooldownPeriod().getOrDefault(0);
		Logger.logDebug(context, "Plot/BasicMatchingService", "Found " + beacons.size() + " beacons");

		Logger.logDebug(context, "Plot/BasicMatchingService", "Checking for matches.");
		// Looping through all triggers for matching regions.
		Set<Geofence> geofences = placeStore.getAllPlaces(true);
		Set<BeaconNotification> notifications = beaconStore.getAllTriggers();

		Set<String> inGeofenceMatchcache = new HashSet<>();
		inGeofenceMatchcache.addAll(matchCache.getAllDwellingNotifications());
		inGeofenceMatchcache.addAll(matchCache.getNotificationIdsUserHasToLeaveFirst());

		Set<Trigger> matches = new HashSet<>();
		HashSet<Trigger> dwellingCandidates = new HashSet<>();
		HashSet<Trigger> activeCandidates = new HashSet<>();
		for (Geofence geofence : geofences) {
			// Ids already in the match cache, as keys or tags, get the wider exit range so they do
			// not drop out on a small position error.
			if (isInRange(geofence, location, inGeofenceMatchcache.contains(geofence.getId()))) {
				sortByType(geofence, matches, activeCandidates, dwellingCandidates);
			}
		}

		for (BeaconNotification notification : notifications) {
			if (matchesBeacon(notification, beacons)) {
				sortByType(notification, matches, activeCandidates, dwellingCandidates);
			}
		}

		matches.addAll(collectMatches(geofences, notifications, activeCandidates, location));

		matches.addAll(selectActive(dwellingCandidates));
		// Anything the user has to leave first is removed before showing.
		matches.removeAll(matchCache.getAndUpdateNotificationUserHasToLeaveFirst(matches));

		// When the app-level window is open, the run ends with nothing shown or recorded, even
		// though the cache was already updated above.
		final boolean inAppCooldown = TimeWindowChecker.isWithinWindow(settings, clock, cooldown);
		if (!matches.isEmpty() && inAppCooldown) {
			Logger.logDebug(context, "Plot/BasicMatchingService", "Not showing notifications, because of app level cooldown.");
			return;
		}

		if (!matches.isEmpty()) {
			// Sort matches: notifications before geotriggers
			final List<Trigger> updatedMatches = new ArrayList<>();
			for (Trigger match : matches) {
				if (!match.isGeotrigger()) {
					updatedMatches.add(match);
				}
			}
			for (Trigger match : matches) {
				if (match.isGeotrigger()) {
					updatedMatches.add(match);
				}
			}

			showNotifications(cooldown, updatedMatches);
		}
	}

	private static void sortByType(final Trigger match, final Set<Trigger> notifications, final Set<Trigger> activeCandidates, final Set<Trigger> dwellingCandidates) {
		// Active takes precedence over dwelling. An active trigger only feeds the exit check and
		// is never shown again directly. A trigger with dwelling time goes through the cache. Any
		// other trigger is a plain match.
		if (match.isActive()) {
			activeCandidates.add(match);
		} else if (match.getDwellingMinutes() > 0) {
			dwellingCandidates.add(match);
		} else {
			notifications.add(match);
		}
	}

	/**
	 * Decides if the matches should be shown as notifications or geotriggers, and performs the related tasks.
	 *
	 * @param cooldown cooldown mode.
	 * @param matches the matches.
	 */
	private void showNotifications(final int cooldown, final List<Trigger> matches) {
		Optional<Class<?>> app_filter_service = deviceInfo.find(NotificationFilter.class);
		Optional<Class<?>> geotrigger_service = deviceInfo.find(GeotriggerHandler.class);

		boolean app_triggered = false;
		ArrayList<FilterableNotification> notifications = new ArrayList<>();
		ArrayList<Geotrigger> geotriggers = new ArrayList<>();

		int smallIcon = settings.getNotificationSmallIcon().getOrDefault(0);
		int accentColor = settings.getNotificationAccentColor().getOrDefault(0);

		for (Trigger match : matches) {
			// With cooldown > 0, at most one match is acted on directly per run. Items queued for
			// the filter or handler service do not set app_triggered.
			if (cooldown > 0 && app_triggered) {
				Logger.logDebug(context, "Plot/BasicMatchingService", "Not sending other notifications or geotriggers, because of app level cooldown.");
				break;
			}

			if (isInCooldown(match)) {
				String type = match.isGeotrigger() ? "geotrigger" : "notification";
				Logger.logDebug(context, "Plot/BasicMatchingService", "Not sending %s %s, because of cooldown period.", type, match.getId());
				continue;
			}

			// A session id is drawn only after the cooldown checks pass, so skipped matches
			// consume none.
			final String sessionId = this.identifierStore.newId();

			if (match.isGeotrigger()) {
				Geotrigger geotrigger = geotriggerFactory.create(match, sessionId);
				// A geotrigger is always recorded as sent. Without a handler service it is also
				// recorded as handled right away.
				recordGeotriggerSent(geotrigger);
				if (geotrigger_service.isEmpty()) {
					recordGeotriggerHandled(geotrigger, match.getCooldownGroups(), match.getDeleteIds());
					app_triggered = true;
				} else {
					geotriggers.add(geotrigger);
				}
			} else {
				FilterableNotification notification = notificationFactory.create(match, sessionId, smallIcon, accentColor);
				// Immediate matches bypass the filter service even when one is present.
				if (app_filter_service.isEmpty() || match.isImmediate()) {
					app_triggered = true;
					recordSent(notification, match.getCooldownGroups(), match.getDeleteIds(), match.shouldOpenUri(), match.shouldOpenCustomAction());
				} else {
					notifications.add(notification);
				}
			}
		}

		// Queued batches are dropped if a direct send already used the one-per-run slot. get() is
		// only reached when a service class was found, because the lists fill only in that case.
		if (!notifications.isEmpty() && !(cooldown > 0 && app_triggered)) {
			// this method also marks the matches as active.
			startFilterService(notifications, app_filter_service.get());
		}
		if (!geotriggers.isEmpty() && !(cooldown > 0 && app_triggered)) {
			startGeotriggerService(geotriggers, geotrigger_service.get());
		}
	}

	private boolean isInRange(final Geofence geofence, final LocationFix location, final boolean isExit) {
		// Distance is skipped only when the fix is worse than maxAccuracy and also worse than
		// twice the match range. For example, accuracy 500 against range 100 is skipped, but
		// accuracy 300 against range 200 is still measured because 300 is not above 400. A skipped
		// geofence returns isExit, so a previous match stays in range and a fresh one never
		// matches on a poor fix.
		if (location.getAccuracy() > this.maxAccuracy && location.getAccuracy() > 2 * geofence.getMatchRange()) {
			Logger.logDebug(context, "Plot/BasicMatchingService", "Not calculating distance to %s since location is not accurate enough compared to the match range: %f (match range: %d)", geofence.getId(), location.getAccuracy(), geofence.getMatchRange());
			return isExit;
		}

		GeoPoint center = geofence.getCenter();
		double distance = GeoUtils.haversineDistance(center.getLatitude(), center.getLongitude(), location.getLatitude(), location.getLongitude());
		int range = geofence.getMatchRange();

		// If a previous match, we consider the trigger to still be in range if we are within
		// matchRange + accuracy.
		if (isExit) {
			// For a previous match the range grows by the accuracy, truncated to an int. Range 100
			// with accuracy 40.7 keeps the trigger in range up to 140, which stops a noisy fix
			// near the edge from flipping it in and out.
			range += (int) location.getAccuracy();
			Logger.logDebug(context, "Plot/BasicMatchingService", "Distance to %s: %d (exit match range: %d)", geofence.getId(), (int) distance, range);
		} else {
			Logger.logDebug(context, "Plot/BasicMatchingService", "Distance to %s: %d (match range: %d)", geofence.getId(), (int) distance, range);
		}

		return distance <= range;
	}

	private static boolean matchesBeacon(final BeaconNotification notification, final List<BeaconReading> beacons) {
		for (BeaconReading reading : beacons) {
			final int major = reading.getMajor();
			final int minor = reading.getMinor();
			if (notification.getMajor() == major) {
				// notification matches major or major.minor
				if (notification.getMinor().isEmpty() || notification.getMinor().get() == minor) {
					// notification matches major or major.minor
					return true;
				}
			}
		}

		// no match found
		return false;
	}

	/**
	 * Records that given notification has been sent by logging an event to the
	 * event store and by putting it inside the SentStore.
	 * Also removes the notification trigger from the matchCache, unless its
	 * trigger is "exit".
	 * Also causes the notification to be shown.
	 * @param notification the sent notification.
	 * @param openUri if the notification should have a open uri action.
	 * @param openCustomAction if the notification should run a custom action.
	 */
	private void recordSent(final FilterableNotification notification, final List<CooldownGroup> groups, final List<String> segmentationIds, boolean openUri, boolean openCustomAction) {
		// A single timestamp is shared by the interval, the sent store and every cooldown group,
		// so they all agree.
		final Date now = this.clock.getCurrentDate();

		// Record event
		Map<String, Object> data = new HashMap<>(2);
		data.put("notification_id", notification.getId());
		data.put("match_id", notification.getMatchId());
		this.analytics.logEvent(this.identifierStore.newId(), "notification_sent", now, data);

		// Exit triggers are not added here.
		if (!"exit".equals(notification.getTrigger())) {
			// Unless this is an exit trigger, the user has to leave before it fires again
			matchCache.addNotificationUserHasToLeaveFirst(notification.getId());
		}

		// Show the notification
		showNotification(notification, openUri, openCustomAction);

		matchCache.saveSegmentationIdTrigger(segmentationIds);

		long timestamp = now.getTime();
		// This stored time is what later cooldown checks read through settings.
		settings.setLastMatchTimestamp(timestamp);

		// Record notification in sent store
		sentStore.saveSentNotification(notification, timestamp);

		for (CooldownGroup cooldownGroup : groups) {
			timestampStore.putLong(cooldownGroup.getId(), timestamp);
		}

		// The lookup runs after saveSentNotification so the broadcast carries the stored record. If
		// the store returns nothing, no broadcast is sent.
		Optional<SentNotification> sent = sentStore.getSentNotification(notification.getMatchId());
		if (!sent.isEmpty()) {
			broadcastNotificationEvent(sent.get(), false);
		}
	}

	private void recordGeotriggerSent(final Geotrigger geotrigger) {
		Logger.logDebug(context, "Plot/BasicMatchingService", "Geotrigger sent %s: %s - %s", geotrigger.getId(), geotrigger.getName(), geotrigger.getData());

		// Record event
		final Date now = this.clock.getCurrentDate();
		Map<String, Object> data = new HashMap<>(2);
		data.put("geotrigger_id", geotrigger.getId());
		data.put("match_id", geotrigger.getMatchId());
		this.analytics.logEvent(this.identifierStore.newId(), "geotrigger_sent", now, data);

		long timestamp = now.getTime();

		// Record geotrigger in sent store
		sentStore.saveSentGeotrigger(geotrigger, timestamp);
	}

	private void recordGeotriggerHandled(final Geotrigger geotrigger, final List<CooldownGroup> groups, final List<String> segmentationIds) {
		Logger.logDebug(context, "Plot/BasicMatchingService", "Geotrigger handled %s: %s - %s", geotrigger.getId(), geotrigger.getName(), geotrigger.getData());

		// Record event
		Map<String, Object> data = new HashMap<>(2);
		data.put("geotrigger_id", geotrigger.getId());
		data.put("match_id", geotrigger.getMatchId());
		this.analytics.logEvent(this.identifierStore.newId(), "geotrigger_handled", clock.getCurrentDate(), data);

		if (!"exit".equals(geotrigger.getTrigger())) {
			matchCache.addNotificationUserHasToLeaveFirst(geotrigger.getId());
		}
		matchCache.saveSegmentationIdTrigger(segmentationIds);

		// The clock is read twice, so the event time and this timestamp can differ slightly.
		long timestamp = clock.getCurrentDate().getTime();
		settings.setLastMatchTimestamp(timestamp);

		// A handled geotrigger gets its handled time in the sent store.
		sentStore.markGeotriggerHandled(geotrigger.getMatchId(), timestamp);

		for (CooldownGroup cooldownGroup : groups) {
			timestampStore.putLong(cooldownGroup.getId(), timestamp);
		}
	}

	private boolean isInCooldown(final Trigger match) {
		// Any one group still cooling down blocks the match. A group with no stored time blocks
		// nothing, and no groups means no cooldown.
		for (CooldownGroup cooldownGroup : match.getCooldownGroups()) {
			Optional<Long> value = timestampStore.getLong(cooldownGroup.getId());

			// Is the cooldown field set at all?
			if (!value.isEmpty()) {
				// The cooldown field *is* set so we perform the cooldown check

				long ts = value.get();
				Calendar lastExecutionTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				lastExecutionTime.setTimeInMillis(ts);
				// Last run at 12:00:00 with 300 seconds gives a cooldown until 12:05:00. At
				// exactly 12:05:00 after() is false, so the match passes.
				lastExecutionTime.add(Calendar.SECOND, cooldownGroup.getSeconds());

				Calendar now = clock.getCurrentCalendar();
				Object[] args = {cooldownGroup.getId(), now.getTime(), lastExecutionTime.getTime()};
				if (lastExecutionTime.after(now)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Start the specified service with the notifications to show or hide.
	 * @param notifications notifications to show or hide.
	 */
	private void startFilterService(final ArrayList<FilterableNotification> notifications, final Class<?> cls) {
		Object[] args = {notifications.size()};

		Intent intent = new Intent(this.context, cls);
		intent.setAction("com.calravik.retail.android.plot.FilterNotifications");

		// Ids are marked active in both stores, since an id may be a place or a beacon. The next
		// location check then treats them as active and does not queue them again.
		for (FilterableNotification notification : notifications) {
			this.placeStore.setPlaceActive(notification.getId(), true);
			this.beaconStore.setActive(notification.getId(), true);
		}

		intent.putParcelableArrayListExtra("notifications", notifications);
		this.context.startService(intent);
	}

	private void startGeotriggerService(final ArrayList<Geotrigger> geotriggers, final Class<?> cls) {
		Object[] args = {geotriggers.size()};

		Intent intent = new Intent(this.context, cls);
		intent.setAction("com.calravik.retail.android.plot.HandleGeotriggers");

		// Marked active as in the filter path, so pending geotriggers are not re-sent while the
		// handler decides.
		for (Geotrigger geotrigger : geotriggers) {
			this.placeStore.setPlaceActive(geotrigger.getId(), true);
			this.beaconStore.setActive(geotrigger.getId(), true);
		}

		intent.putParcelableArrayListExtra("geotriggers", geotriggers);
		this.context.startService(intent);
	}

	private void showNotification(final FilterableNotification notification, boolean openUri, boolean openCustomAction) {
		Object[] args = {notification.getId(), notification.getMessage(), notification.getData()};
		Logger.logDebug(context, "Plot/BasicMatchingService", "Showing notification %s: %s with action %s", args);

		this.notificationShower.onNotification(notification, openUri, openCustomAction);
	}

	/**
	 * Interface for the task to hide or show notifications.
	 * @param toShow notifications to show
	 * @param toHide notifications to hide
	 */
	@Override
	public final void onNotificationsChanged(final List<FilterableNotification> toShow, final List<FilterableNotification> toHide) {
		int cooldown = this.settings.getEffectiveCooldownPeriod().getOrDefault(0);
		for (final FilterableNotification notification : toShow) {
			// The loop stops at the first notification the factory reports as handled, so later
			// ones in toShow are not shown.
			if (notificationFactory.isHandled(notification)) {
				break;
			}

			// Stop showing once the app level cooldown applies.
			if (TimeWindowChecker.isWithinWindow(settings, clock, cooldown)) {
				Logger.logDebug(context, "Plot/BasicMatchingService", "Not showing other notifications, because of app level cooldown.");
				break;
			}

			Optional<? extends Trigger> match = placeStore.getPlace(notification.getId());
			if (match.isEmpty()) {
				match = this.beaconStore.getTrigger(notification.getId());
			}

			// A notification whose id is in neither store is neither shown nor recorded.
			if (!match.isEmpty()) {
				Trigger foundMatch = match.get();
				if (isInCooldown(foundMatch)) {
					Logger.logDebug(context, "Plot/BasicMatchingService", "Not showing notification %s, because of cooldown period.", notification.getId());
					continue;
				}
				recordSent(notification, foundMatch.getCooldownGroups(), foundMatch.getDeleteIds(), false, false);
			}
		}

		// Mark notifications from "toHide" as inactive again.
		if (!toShow.isEmpty() || cooldown == 0) {
			for (final FilterableNotification notification : toHide) {
				// Without cooldown, only notifications that are also in "toShow" are marked inactive.
				if (cooldown > 0 || toShow.contains(notification)) {
					if (notificationFactory.isHandled(notification)) {
						continue;
					}

					placeStore.setPlaceActive(notification.getId(), false);
					this.beaconStore.setActive(notification.getId(), false);
				}
			}
		}
	}

	@Override
	public final void onGeotriggersChanged(final List<Geotrigger> handle, final List<Geotrigger> reject) {
		int cooldown = this.settings.getEffectiveCooldownPeriod().getOrDefault(0);
		for (final Geotrigger geotrigger : handle) {
			// The loop stops at the first handled geotrigger, and the rest of handle are not
			// recorded.
			if (geotriggerFactory.isHandled(geotrigger)) {
				break;
			}

			Optional<? extends Trigger> match = placeStore.getPlace(geotrigger.getId());
			if (match.isEmpty()) {
				match = this.beaconStore.getTrigger(geotrigger.getId());
			}

			if (!match.isEmpty()) {
				Trigger foundMatch = match.get();
				recordGeotriggerHandled(geotrigger, foundMatch.getCooldownGroups(), foundMatch.getDeleteIds());
			}
		}

		// Mark geotriggers from "reject" as inactive again.
		if (!handle.isEmpty() || cooldown == 0) {
			for (final Geotrigger geotrigger : reject) {
				// Without cooldown, only geotriggers that are also in "handle" are marked inactive.
				if (cooldown > 0 || handle.contains(geotrigger)) {
					if (geotriggerFactory.isHandled(geotrigger)) {
						continue;
					}

					placeStore.setPlaceActive(geotrigger.getId(), false);
					this.beaconStore.setActive(geotrigger.getId(), false);
				}
			}
		}
	}

	@Override
	public final void showNotification(final FilterableNotification notification, final PendingIntent intent, boolean openUri, boolean openCustomAction) {
		if (notification == null) {
			return;
		}

		// Check if this notification was viewed yet
		final Date now = this.clock.getCurrentDate();

		// The view is recorded, and its date refreshed, only while viewStore does not report the
		// id expired. The action below runs either way.
		if (!viewStore.isExpired(notification.getId(), now)) {
			viewStore.storeDate(notification.getId(), now);

			// Record event
			Map<String, Object> data = new HashMap<>(2);
			data.put("notification_id", notification.getId());
			data.put("match_id", notification.getMatchId());
			this.analytics.logEvent(this.identifierStore.newId(), "notification_viewed", now, data);

			sentStore.markNotificationOpened(notification.getMatchId(), now.getTime());

			Optional<SentNotification> sent = sentStore.getSentNotification(notification.getMatchId());
			if (!sent.isEmpty()) {
				broadcastNotificationEvent(sent.get(), true);
			}
		}

		// Perform appropriate action
		if (openUri) {
			openUri(notification);
		} else if (openCustomAction) {
			openCustomAction(notification);
		} else if (intent == null) {
			broadcastOpenNotification(notification);
		} else {
			try {
				intent.send();
			} catch (Exception e) {
				// A failed PendingIntent is logged and not rethrown.
				Logger.logError(context, "Plot/BasicMatchingService", "Failed to send PendingIntent.", e);
			}
		}
	}

	private void openUri(final FilterableNotification notification) {
		uriOpener.open(Uri.parse(notification.getData()));
	}

	private void openCustomAction(final FilterableNotification notification) {
		actionOpener.open(notification.getData());
	}

	private void broadcastOpenNotification(final FilterableNotification notification) {
		// The broadcast is sent only when a receiver exists. Otherwise the notification's own URI
		// is opened as the fallback.
		if (IntentNames.countOpenNotificationReceivers(context) > 0) {
			String openNotification = "plot.OpenNotification";
			String finalOpenNotification = IntentNames.prefixWithPackageName(context, openNotification);

			Intent intent = new Intent(finalOpenNotification);
			// The package is set so the broadcast stays inside this app.
			intent.setPackage(context.getPackageName());
			intent.putExtra("notification", notification);
			Object[] args = {intent};
			context.sendBroadcast(intent);
		} else {
			OpenUriAction.openNotificationUri(context, notification);
		}
	}

	private void broadcastNotificationEvent(final SentNotification notification, final Boolean opened) {
		String action;
		// opened is unboxed here, so a null value would throw.
		if (opened) {
			action = IntentNames.prefixWithPackageName(context, "plot.OpenedNotification");
		} else {
			action = IntentNames.prefixWithPackageName(context, "plot.SentNotification");
		}

		Intent intent = new Intent(action);
		intent.setPackage(context.getPackageName());
		intent.putExtra("notification", notification);
		Object[] args = {intent};
		context.sendBroadcast(intent);
	}

	@Override
	public final void clearNotifications() {
		// The match cache and sent store are not touched here. Only view dates, shown
		// notifications, cooldown times and the stored device id are cleared.
		viewStore.clearDates();
		notificationShower.clearNotifications();
		timestampStore.clearLongs();
		settings.clearDeviceId();
	}
}
