package com.calravik.retail.android.internal.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.GeotriggerHandler;
import com.calravik.retail.android.NotificationFilter;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.dao.BeaconNotificationDao;
import com.calravik.retail.android.internal.dao.ClockDao;
import com.calravik.retail.android.internal.dao.CooldownDao;
import com.calravik.retail.android.internal.dao.EventDao;
import com.calravik.retail.android.internal.dao.GeofenceNotificationDao;
import com.calravik.retail.android.internal.dao.InternalSettingsDao;
import com.calravik.retail.android.internal.dao.NotificationSenderDao;
import com.calravik.retail.android.internal.dao.NotificationUtilDao;
import com.calravik.retail.android.internal.dao.OpenedNotificationDao;
import com.calravik.retail.android.internal.dao.PhoneStateDao;
import com.calravik.retail.android.internal.dao.SentTriggersDao;
import com.calravik.retail.android.internal.dao.UUIDDao;
import com.calravik.retail.android.internal.dao.beacon.RangedBeacon;
import com.calravik.retail.android.internal.dao.system.ApplinkDao;
import com.calravik.retail.android.internal.dao.system.LandingPageDao;
import com.calravik.retail.android.internal.model.BeaconNotification;
import com.calravik.retail.android.internal.model.Cooldown;
import com.calravik.retail.android.internal.model.GeofenceNotification;
import com.calravik.retail.android.internal.model.Location;
import com.calravik.retail.android.internal.model.LocationWithAccuracy;
import com.calravik.retail.android.internal.model.Notification;
import com.calravik.retail.android.internal.util.DistanceCalculation;
import com.calravik.retail.android.internal.util.FilterableNotificationFactory;
import com.calravik.retail.android.internal.util.GeotriggerFactory;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.OpenUriAction;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.PlotIntents;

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
 * The service used for deciding which notifications to send or offer.
 */
public final class BasicMatchingService implements MatchingService {

	private final GeofenceNotificationDao geofenceNotificationDao;
	private final BeaconNotificationDao beaconNotificationDao;
	private final NotificationUtilDao notificationUtilDao;
	private final OpenedNotificationDao openedNotificationDao;
	private final SentTriggersDao sentTriggersDao;
	private final ApplinkDao applinkDao;
	private final LandingPageDao landingPageDao;
	private final EventDao eventDao;
	private final UUIDDao uuidDao;
	private final ClockDao clockDao;
	private final Context context;
	private final NotificationSenderDao notificationSenderDao;
	private final InternalSettingsDao internalSettingsDao;
	private final PhoneStateDao phoneStateDao;
	private final CooldownDao cooldownDao;
	private final FilterableNotificationFactory filterableNotificationFactory;
	private final GeotriggerFactory geotriggerFactory;
	private final float minimumAccuracyForAlwaysAcceptingMatches;

	private static final String LOG_TAG = "Plot/BasicMatchingService";

	public BasicMatchingService(
			UUIDDao uuidDao,
			GeofenceNotificationDao geofenceNotificationDao,
			BeaconNotificationDao beaconNotificationDao,
			NotificationUtilDao notificationUtilDao,
			OpenedNotificationDao openedNotificationDao,
			SentTriggersDao sentTriggersDao,
			LandingPageDao landingPageDao,
			ApplinkDao applinkDao,
			NotificationSenderDao notificationSenderDao,
			ClockDao clockDao,
			InternalSettingsDao internalSettingsDao,
			EventDao eventDao,
			PhoneStateDao phoneStateDao,
			CooldownDao cooldownDao,
			FilterableNotificationFactory filterableNotificationFactory,
			GeotriggerFactory geotriggerFactory,
			float minimumAccuracyForAlwaysAcceptingMatches,
			Context context) {

		this.geofenceNotificationDao = geofenceNotificationDao;
		this.beaconNotificationDao = beaconNotificationDao;
		this.notificationUtilDao = notificationUtilDao;
		this.openedNotificationDao = openedNotificationDao;
		this.sentTriggersDao = sentTriggersDao;
		this.landingPageDao = landingPageDao;
		this.applinkDao = applinkDao;
		this.eventDao = eventDao;
		this.uuidDao = uuidDao;
		this.clockDao = clockDao;
		this.context = context;
		this.notificationSenderDao = notificationSenderDao;
		this.internalSettingsDao = internalSettingsDao;
		this.phoneStateDao = phoneStateDao;
		this.cooldownDao = cooldownDao;
		this.filterableNotificationFactory = filterableNotificationFactory;
		this.geotriggerFactory = geotriggerFactory;
		this.minimumAccuracyForAlwaysAcceptingMatches = minimumAccuracyForAlwaysAcceptingMatches;
	}

	/**
	 * Finds exit notifications for regions the user has left. It also rewrites the stored entered
	 * set, so this must run once per check, after the exit matches have been collected.
	 */
	private List<Notification> findExitNotificationsToSend(

			Set<GeofenceNotification> allGeofenceNotifications,
			Set<BeaconNotification> allBeaconNotifications,
			Set<? extends Notification> matchingExitNotifications,
			LocationWithAccuracy location) {

		// Works on a copy, so removing ids does not change the stored entered set before it is
		// saved below.
		final Set<String> notificationIdsToSend = new HashSet<String>(
				this.notificationUtilDao.getEnteredNotifications());
		Set<String> currentlyEntered = new HashSet<String>();
		for (Notification notification : matchingExitNotifications) {
			notificationIdsToSend.remove(notification.getId());
			currentlyEntered.add(notification.getId());
			Logger.debug(LOG_TAG, "Currently in region of exit notification: %s", notification.getId());

		}

		List<Notification> result = new ArrayList<Notification>();
		for (String notificationId : notificationIdsToSend) {

			// Check against geofence notifications
			for (GeofenceNotification notification : allGeofenceNotifications) {

				if (notification.getId().equals(notificationId)
						&& notification.isTriggerOnExit()) {
					// Geofence exits are checked again with the widened exit range. Only a user
					// outside that range gets the exit, and one still inside stays entered.
					if (!isGeofenceMatch(notification, location, true)) {
						result.add(notification);
					} else {
						currentlyEntered.add(notificationId);
					}
				}

			}

			// Check against beacon notifications
			for (BeaconNotification notification : allBeaconNotifications) {

				if (notification.getId().equals(notificationId)
						&& notification.isTriggerOnExit()) {
					// Beacon exit notifications are sent as soon as the beacon is no longer matched.
					result.add(notification);
				}

			}
		}
		// Exits added to the result are not in this set. They leave the entered state, so each
		// exit fires once until the region is entered again.
		this.notificationUtilDao.saveEnteredNotifications(currentlyEntered);
		return result;
	}

	/**
	 * Returns the dwelling matches whose dwelling time has passed. Completed ids that no longer
	 * match now yield nothing.
	 */
	private Set<Notification> findDwellingNotificationsToSend(
			final Set<Notification> matchingDwellingNotifications) {

		// Update dwellings
		this.notificationUtilDao.replaceDwellingNotifications(matchingDwellingNotifications);

		// Load those for which dwellingMinutes have passed
		final Set<String> completed = this.notificationUtilDao.getCompletedDwellingNotifications();

		// Now merge with the matching notifications to get the notification objects
		final Set<Notification> result = new HashSet<Notification>();
		// Completed ids are joined back to the objects matched in this pass, because only the ids
		// are stored.
		for (String id : completed) {
			for (Notification notification : matchingDwellingNotifications) {
				if (notification.getId().equals(id)) {
					result.add(notification);
					break;
				}
			}
		}

		return result;
	}

	/**
	 * The order of steps matters: collect matches, add exits, add completed dwellings, then drop
	 * the ones the user must leave first, and only then apply cooldowns.
	 */
	@Override
	public void checkForMatches(LocationWithAccuracy location, List<RangedBeacon> rangedBeacons) {

		// A value of 0, also used when none is set, means there is no app level cooldown.
		final int appLevelCooldownPeriod = this.internalSettingsDao.getEffectiveCooldownPeriod().getOrElse(0);

		Logger.developerDebug(context, LOG_TAG, "Found " + rangedBeacons.size() + " beacons");
		Logger.developerDebug(context, LOG_TAG, "Checking for matches.");

		// Retrieve all notifications
		final Set<GeofenceNotification> allGeofenceNotifications = this.geofenceNotificationDao.findAllActive(true);
		final Set<BeaconNotification> allBeaconNotifications = this.beaconNotificationDao.findAllActive(true);

		// Collect notification ids that require us to leave the geofence first
		final Set<String> currentlyInNotificationIds = new HashSet<String>();

		// Add the dwelling ones
		currentlyInNotificationIds.addAll(notificationUtilDao.getAllDwellingNotifications());

		// These are notifications that the user can only receive again by leaving the range and re-entering
		currentlyInNotificationIds.addAll(this.notificationUtilDao.getNotificationIdsUserHasToLeaveFirst());

		final Set<Notification>
				matchingNotifications = new HashSet<Notification>(),
				matchingExitNotifications = new HashSet<Notification>(),
				matchingDwellingNotifications = new HashSet<Notification>();

		for (GeofenceNotification notification : allGeofenceNotifications) {

			// Fences the user is dwelling in or has to leave first are tested with the wider exit
			// range. A user at the edge then does not drop out and come back in on jitter.
			final boolean useExitNotificationCriteria = currentlyInNotificationIds.contains(notification.getId());
			if (this.isGeofenceMatch(notification, location, useExitNotificationCriteria)) {
				// Exit and dwelling matches are held back and only reach matchingNotifications
				// through the two steps below.
				addNotificationToSet(notification, matchingNotifications, matchingExitNotifications, matchingDwellingNotifications);
			}

		}

		for (BeaconNotification notification : allBeaconNotifications) {
			if (this.isBeaconMatch(notification, rangedBeacons)) {
				addNotificationToSet(notification, matchingNotifications, matchingExitNotifications, matchingDwellingNotifications);
			}
		}

		// Add exit notifications for regions the user has left
		matchingNotifications.addAll(
				findExitNotificationsToSend(allGeofenceNotifications, allBeaconNotifications, matchingExitNotifications, location));

		// Add delayed notifications that have their threshold passed
		matchingNotifications.addAll(
				this.findDwellingNotificationsToSend(matchingDwellingNotifications));

		// Remove all notifications for which the user has to leave the region first.
		// The getAndUpdate also updates which of these notifications are stored in the database.
		Set<Notification> notificationsUserHasToLeaveFirst = this.notificationUtilDao.getAndUpdateNotificationUserHasToLeaveFirst(matchingNotifications);
		// Must follow getAndUpdate, which needs the full set to update what is stored.
		matchingNotifications.removeAll(notificationsUserHasToLeaveFirst);

		final boolean inAppCooldownPeriod = CooldownUtil.isInAppCooldownPeriod(this.internalSettingsDao, this.clockDao, appLevelCooldownPeriod);

		// When nothing matched, the cooldown result is not used.
		if (!matchingNotifications.isEmpty() && inAppCooldownPeriod) {
			Logger.developerDebug(this.context, LOG_TAG, "Not showing notifications, because of app level cooldown.");
		} else if (!matchingNotifications.isEmpty()) {
			// Sort the notifications in a way so that geotriggers are after regular notifications
			// That makes it nicely work also if the app level cooldown is used.
			List<Notification> sortedNotifications = new ArrayList<Notification>();
			// Two passes keep non geotriggers ahead of geotriggers. With an app level cooldown
			// only the first item sent counts, so a regular notification wins.
			for (Notification n : matchingNotifications) {
				if (!n.isGeotrigger()) sortedNotifications.add(n);
			}

			for (Notification n : matchingNotifications) {
				if (n.isGeotrigger()) sortedNotifications.add(n);
			}

			offerNotifications(appLevelCooldownPeriod, sortedNotifications);
		}
	}

	/**
	 * Exit takes precedence over dwelling. Only dwellingMinutes above 0 count as dwelling, and
	 * anything else is sent directly.
	 */
	private void addNotificationToSet(
			Notification notification,
			Set<Notification> matchingNotifications,
			Set<Notification> matchingExitNotifications,
			Set<Notification> matchingDwellingNotifications
	) {
		if (notification.isTriggerOnExit()) {
			matchingExitNotifications.add(notification);
		} else if (notification.getDwellingMinutes() > 0) {
			matchingDwellingNotifications.add(notification);
		} else {
			matchingNotifications.add(notification);
		}
	}

	/**
	 * Sends or offers the sorted matches. With an app level cooldown above 0, the loop stops after
	 * the first item sent directly. Items queued for a filter or handler do not set the flag, so
	 * several can be queued.
	 */
	private void offerNotifications(int appLevelCooldownPeriod, List<Notification> matchingNotifications) {
		boolean anyNotificationSentWithinSession = false;

		// Check if there is a filter or notification handler available
		final Option<Class<?>> notificationFilterServiceClass = this.phoneStateDao.findService(NotificationFilter.class);
		final Option<Class<?>> geotriggerHandlerClass = this.phoneStateDao.findService(GeotriggerHandler.class);

		final ArrayList<FilterableNotification>
				notificationsForFilter = new ArrayList<FilterableNotification>();

		final ArrayList<Geotrigger>
				triggersForHandler = new ArrayList<Geotrigger>();
		// Zero is passed on when no icon or accent color is configured.
		final int notificationSmallIcon = this.internalSettingsDao.getNotificationSmallIcon().getOrElse(0);
		final int notificationAccentColor = this.internalSettingsDao.getNotificationAccentColor().getOrElse(0);

		// Offer the matching notifications
		for (Notification matchingNotification : matchingNotifications) {

			// If app level cooldown is used only send one notification
			if (appLevelCooldownPeriod > 0 && anyNotificationSentWithinSession) {
				Logger.developerDebug(this.context, LOG_TAG,
						"Not sending other notifications or geotriggers, because of app level cooldown.");
				break;
			}

			// Immediately skip pending notifications or geotriggers if they are still under cooldown
			if (this.isInNotificationCooldownPeriod(matchingNotification)) {
				final String type = matchingNotification.isGeotrigger() ? "geotrigger" : "notification";
				Logger.developerDebug(this.context, LOG_TAG,
						"Not sending %s %s, because of cooldown period.",
						type,
						matchingNotification.getId()
				);
				// A notification under cooldown is skipped without ending the loop, so later items
				// can still go out.
				continue;
			}

			// Create a random match ID
			final String matchId = this.uuidDao.randomUUIDAsString();

			// If the matched notification is a geotrigger then send it to the geotrigger handler
			if (matchingNotification.isGeotrigger()) {
				// and it is a geotrigger, so handle it accordingly
				final Geotrigger geotrigger = this.geotriggerFactory.create(matchingNotification, matchId);
				// Every geotrigger is logged and stored as sent, whether or not a handler exists.
				markGeotriggerSent(geotrigger);

				if (geotriggerHandlerClass.isEmpty()) {
					// With no handler present, the geotrigger counts as handled at once.
					markGeotriggerHandled(geotrigger, matchingNotification.getCooldownGroups(), matchingNotification.getSegmentationIds());
					anyNotificationSentWithinSession = true;
				} else {
					// Offer geotriggers to geotrigger handler
					triggersForHandler.add(geotrigger);
				}
			} else {
				// Generate a filterable notification
				final FilterableNotification notification = this.filterableNotificationFactory.create(
						matchingNotification,
						matchId,
						notificationSmallIcon,
						notificationAccentColor
				);

				// If possible offer a filterable notification to a filter
				// And if the notification does not ignore the filters and/or handlers
				if (!notificationFilterServiceClass.isEmpty() && !matchingNotification.ignoresNotificationFilterAndHandler()) {
					// Filtered notifications are sent later, from showFilteredNotifications.
					notificationsForFilter.add(notification);
				} else {
					anyNotificationSentWithinSession = true;
					sendNotification(
							notification,
							matchingNotification.getCooldownGroups(),
							matchingNotification.getSegmentationIds(),
							matchingNotification.isLandingPageNotification(),
							matchingNotification.isAppLinkNotification()
					);
				}
			}
		}

		// If app level cooldown is used only try to filter if no other notification was sent yet
		if (!notificationsForFilter.isEmpty()
				&& (appLevelCooldownPeriod <= 0 || !anyNotificationSentWithinSession)) {
			// With an app level cooldown, nothing is offered once something has been sent directly
			// in this pass.
			offerNotificationsForFiltering(notificationsForFilter, notificationFilterServiceClass.get());
		}

		// If app level cooldown is used only try to call the handler if no other notification was sent yet
		if (!triggersForHandler.isEmpty()
				&& (appLevelCooldownPeriod <= 0 || !anyNotificationSentWithinSession)) {
			offerGeotriggersForHandling(triggersForHandler, geotriggerHandlerClass.get());
		}
	}

	/**
	 * Decides whether the user counts as inside a geofence. With exit criteria the range is
	 * widened by the location accuracy, so an already entered fence is not left because of a noisy
	 * fix.
	 */
	boolean isGeofenceMatch(GeofenceNotification notification, LocationWithAccuracy userLocation, boolean useExitCriteria) {
		// A location that is less accurate than the configured minimum and than twice the match range
		// is not used for matching; the current state (exit criteria or not) is kept.
		if (userLocation.getAccuracy() > this.minimumAccuracyForAlwaysAcceptingMatches &&
				userLocation.getAccuracy() > 2 * notification.getMatchRange()) {
			// Accuracy of new location not high enough to detect a matching geofence.
			// We might actually be in the geofence area but dont know because of
			// the bad accuracy.
			Logger.developerDebug(
					this.context, LOG_TAG,
					"Not calculating distance to %s since location is not accurate enough compared to the match range: %f (match range: %d)",
					notification.getId(), userLocation.getAccuracy(), notification.getMatchRange()
			);

			// Too coarse a fix keeps the current state: inside stays inside and outside stays
			// outside. Example: accuracy 150, minimum 100, match range 50 gives 150 > 100 and 150
			// > 2 * 50, so no distance is computed.
			return useExitCriteria;
		}

		final Location notificationLocation = notification.getLocation();
		final double distance = DistanceCalculation.pointsToDistance(
				notificationLocation.getLatitude(), notificationLocation.getLongitude(),
				userLocation.getLatitude(), userLocation.getLongitude()
		);
		int effectiveMatchRange = notification.getMatchRange();

		if (useExitCriteria) {
			/* If we want to use exit criteria. Add some more leeway to not resend
			 * notifications which are already in the radius based on the accuracy. If the location
			 * accuracy is bad there is a certain chance that despite we are actually in the
			 * fence the location will be outside of it. Adding the location accuracy here is a
			 * simple cheap solution to this problem.
			 */
			effectiveMatchRange += (int) userLocation.getAccuracy();
			Logger.developerDebug(
					this.context, LOG_TAG,
					"Distance to %s: %d (exit match range: %d)", notification.getId(), (int) distance, effectiveMatchRange
			);
		} else {

			Logger.developerDebug(
					this.context, LOG_TAG,
					"Distance to %s: %d (match range: %d)", notification.getId(), (int) distance, effectiveMatchRange
			);
		}

		// A distance exactly equal to the range still matches.
		return distance <= effectiveMatchRange;
	}

	/**
	 * A beacon matches on major id. An empty minor id acts as a wildcard for any minor. One
	 * matching ranged beacon is enough, and an empty list never matches.
	 */
	boolean isBeaconMatch(BeaconNotification notification, List<RangedBeacon> rangedBeacons) {
		for (RangedBeacon r : rangedBeacons) {
			int major = r.getMajorId();
			int minor = r.getMinorId();
			if (notification.getMajorId() == major) {
				if (notification.getMinorId().isEmpty() || notification.getMinorId().get() == minor) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Records the sent event, shows the notification and stores the timestamps that later cooldown
	 * checks read. All of these share one clock reading.
	 */
	private void sendNotification(
			FilterableNotification filterableNotification,
			List<Cooldown> cooldownGroups,
			List<String> segmentationIds,
			boolean isLandingPageNotification,
			boolean isApplinkNotification
	) {
		// Log local event about the sent notification
		final Date now = this.clockDao.now();
		final Map<String, String> data = new HashMap<String, String>(2);
		data.put("notification_id", filterableNotification.getId());
		data.put("match_id", filterableNotification.getMatchId());
		this.eventDao.log(
				this.uuidDao.randomUUIDAsString(),
				"notification_sent",
				now,
				data
		);

		// Non-exit notifications can only be received again after the user has left the region.
		if (!"exit".equals(filterableNotification.getTrigger())) {
			// Exit notifications are left out here, since their repeat is governed by the entered
			// set in findExitNotificationsToSend.
			this.notificationUtilDao.addNotificationUserHasToLeaveFirst(filterableNotification.getId());
		}

		// Actually create and send the notification
		showNotification(filterableNotification, isLandingPageNotification, isApplinkNotification);

		// Always save the segmentation ids set on the notification.
		this.notificationUtilDao.saveSegmentationIdTrigger(segmentationIds);

		// Save that we sent the notification now (used for cooldown period and such).
		long now2 = now.getTime();
		// This timestamp is what the app level cooldown check reads, so every sent notification
		// restarts that cooldown.
		this.internalSettingsDao.setLastMatchTimestamp(now2);
		this.sentTriggersDao.saveSentNotification(filterableNotification, now2);
		// The lookup follows the save, so the broadcast carries the stored record.
		broadcastSentNotification(filterableNotification.getMatchId(), false);

		// Store cooldown info per group
		for (Cooldown cooldown : cooldownGroups) {
			this.cooldownDao.setLastMatchTimestamp(cooldown.getGroupName(), now2);
		}
	}

	/**
	 * Logs and stores a geotrigger as sent. Handling is recorded separately in
	 * markGeotriggerHandled.
	 */
	private void markGeotriggerSent(Geotrigger geotrigger) {
		Logger.developerDebug(
				this.context, LOG_TAG,
				"Geotrigger sent %s: %s - %s", geotrigger.getId(), geotrigger.getName(), geotrigger.getData()
		);

		final Date now = this.clockDao.now();
		final Map<String, String> data = new HashMap<String, String>(2);
		data.put("geotrigger_id", geotrigger.getId());
		data.put("match_id", geotrigger.getMatchId());
		this.eventDao.log(
				this.uuidDao.randomUUIDAsString(),
				"geotrigger_sent",
				now,
				data
		);

		long now2 = now.getTime();
		// sentGeotrigger
		this.sentTriggersDao.saveSentGeotrigger(geotrigger, now2);
	}

	/**
	 * Logs an event for the handled geotrigger, saves that it has been handled and
	 * updates the timestamps used for cooldown handling.
	 */
	private void markGeotriggerHandled(Geotrigger geotrigger, List<Cooldown> cooldownGroups, List<String> segmentationIds) {
		Logger.developerDebug(
				this.context, LOG_TAG,
				"Geotrigger handled %s: %s - %s", geotrigger.getId(), geotrigger.getName(), geotrigger.getData()
		);

		// Generate the event
		final Map<String, String> data = new HashMap<String, String>(2);
		data.put("geotrigger_id", geotrigger.getId());
		data.put("match_id", geotrigger.getMatchId());
		this.eventDao.log(
				this.uuidDao.randomUUIDAsString(),
				"geotrigger_handled",
				this.clockDao.now(),
				data
		);

		// Non-exit geotriggers can only be received again after the user has left the region.
		if (!"exit".equals(geotrigger.getTrigger())) {
			// Same rule as for notifications: a non exit geotrigger fires again only after the
			// user has left the region.
			this.notificationUtilDao.addNotificationUserHasToLeaveFirst(geotrigger.getId());
		}

		// Always save the segmentation ids set on the notification.
		this.notificationUtilDao.saveSegmentationIdTrigger(segmentationIds);

		// Save that we sent the geotrigger now (used for cooldown period and such).
		long now = this.clockDao.now().getTime();
		this.internalSettingsDao.setLastMatchTimestamp(now);

		// Save to database
		this.sentTriggersDao.markGeotriggerHandled(geotrigger.getMatchId(), now);

		// Store cooldown info per group
		for (Cooldown cooldown : cooldownGroups) {
			this.cooldownDao.setLastMatchTimestamp(cooldown.getGroupName(), now);
		}
	}

	/**
	 * True when any of the notification's cooldown groups is still cooling down. Groups with no
	 * stored timestamp are ignored, and a notification with no groups is never in cooldown.
	 */
	private boolean isInNotificationCooldownPeriod(Notification notification) {

		for (Cooldown cooldown : notification.getCooldownGroups()) {

			// Cooldown based on last date for this cooldown group:
			Option<Long> maybeLastMatchDate = this.cooldownDao.lastMatchTimestamp(cooldown.getGroupName());
			if (maybeLastMatchDate.isEmpty()) {
				continue;
			}

			Calendar nextMatchableDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			nextMatchableDate.setTimeInMillis(maybeLastMatchDate.get());
			// Example: last match at 10:00:00 UTC and 3600 seconds give a next matchable time of
			// 11:00:00. Until then the group blocks.
			nextMatchableDate.add(Calendar.SECOND, cooldown.getCooldownSeconds());

			Calendar now = this.clockDao.nowAsCalendar();

			Logger.debug(
					LOG_TAG,
					"CooldownPeriod - group: %s - now: %s, nextMatchableDate: %s",
					cooldown.getGroupName(),
					now.getTime(),
					nextMatchableDate.getTime()
			);

			// At exactly the next matchable time the notification is allowed again.
			if (nextMatchableDate.after(now)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Starts the filter service with the notifications as a parcelable list.
	 */
	private void offerNotificationsForFiltering(ArrayList<FilterableNotification> filterableNotifications, Class<?> serviceClass) {
		Logger.info(LOG_TAG, "Offering %s notifications to filter", filterableNotifications.size());

		Intent filterableNotificationIntent = new Intent(this.context, serviceClass);
		filterableNotificationIntent.setAction("com.calravik.retail.android.plot.FilterNotifications");

		// Mark the notifications as offered while they are handed to the filter.
		for (FilterableNotification filterableNotification : filterableNotifications) {
			// The id may belong to either a geofence or a beacon notification, so both are flagged
			// as offered.
			this.geofenceNotificationDao.setOffered(filterableNotification.getId(), true);
			this.beaconNotificationDao.setOffered(filterableNotification.getId(), true);
		}

		filterableNotificationIntent.putParcelableArrayListExtra("notifications", filterableNotifications);
		// The notifications stay marked as offered until showFilteredNotifications clears the
		// flag.
		this.context.startService(filterableNotificationIntent);
	}

	/**
	 * Starts the handler service with the geotriggers as a parcelable list.
	 */
	private void offerGeotriggersForHandling(ArrayList<Geotrigger> geotriggers, Class<?> serviceClass) {
		Logger.info(LOG_TAG, "Offering %s geotriggers to handler", geotriggers.size());

		Intent geotriggerIntent = new Intent(this.context, serviceClass);
		geotriggerIntent.setAction("com.calravik.retail.android.plot.HandleGeotriggers");

		// Mark the geotriggers as offered while they are handed to the handler.
		for (Geotrigger geotrigger : geotriggers) {
			// Both stores are flagged, because the id may belong to either kind.
			this.geofenceNotificationDao.setOffered(geotrigger.getId(), true);
			this.beaconNotificationDao.setOffered(geotrigger.getId(), true);
		}

		geotriggerIntent.putParcelableArrayListExtra("geotriggers", geotriggers);
		this.context.startService(geotriggerIntent);
	}

	private void showNotification(FilterableNotification filterableNotification, boolean isLandingPageNotification, boolean isApplinkNotification) {
		Logger.developerDebug(
				this.context, LOG_TAG,
				"Showing notification %s: %s with action %s",
				filterableNotification.getId(), filterableNotification.getMessage(), filterableNotification.getData()
		);

		this.notificationSenderDao.sendNotification(filterableNotification, isLandingPageNotification, isApplinkNotification);
	}

	/**
	 * Shows the notifications the filter selected, then clears the offered flag on the
	 * notifications it was given.
	 */
	@Override
	public void showFilteredNotifications(List<FilterableNotification> selectedNotifications, List<FilterableNotification> allNotifications) {

		final int appLevelCooldownPeriod = this.internalSettingsDao.getEffectiveCooldownPeriod().getOrElse(0);

		for (FilterableNotification filterableNotification : selectedNotifications) {

			// Stop at a test notification
			if (this.filterableNotificationFactory.isTestNotification(filterableNotification)) {
				// A test notification ends the loop, so later selections in the list are not
				// shown.
				break;
			}

			// Checked on every pass: sendNotification sets the last match time, so with an app
			// level cooldown only the first selection gets through.
			if (CooldownUtil.isInAppCooldownPeriod(this.internalSettingsDao, this.clockDao, appLevelCooldownPeriod)) {
				Logger.developerDebug(this.context, LOG_TAG, "Not showing other notifications, because of app level cooldown.");
				break;
			}

			// We dont know if it is a beacon or geofence so let's just look into both and see which
			// one we find.
			Option<? extends Notification> maybeNotification = this.geofenceNotificationDao.find(filterableNotification.getId());
			// Looks in geofences first, then beacons. An id found in neither is silently skipped.
			if (maybeNotification.isEmpty()) {
				maybeNotification = this.beaconNotificationDao.find(filterableNotification.getId());
			}

			if (!maybeNotification.isEmpty()) {
				Notification matchingNotification = maybeNotification.get();
				if (this.isInNotificationCooldownPeriod(matchingNotification)) {
					Logger.developerDebug(
							this.context, LOG_TAG,
							"Not showing notification %s, because of cooldown period.", filterableNotification.getId());
				} else {
					// We show the notification here
					sendNotification(
							filterableNotification,
							matchingNotification.getCooldownGroups(),
							matchingNotification.getSegmentationIds(),
							false,
							false
					);
				}
			}
		}

		// If something was selected or app level cooldown is not in effect
		if (!selectedNotifications.isEmpty() || appLevelCooldownPeriod == 0) {
			// Make the offered notifications available again.
			for (FilterableNotification filterableNotification : allNotifications) {

				// Without an app level cooldown only the selected notifications are made available again.
				if (appLevelCooldownPeriod <= 0 && !selectedNotifications.contains(filterableNotification)) {
					// Skipped notifications keep their offered flag set.
					continue;
				}

				// We need to exclude the user landing notification (test notification) from modifying which
				// fences are active.
				if (!this.filterableNotificationFactory.isTestNotification(filterableNotification)) {
					this.geofenceNotificationDao.setOffered(filterableNotification.getId(), false);
					this.beaconNotificationDao.setOffered(filterableNotification.getId(), false);
				}
			}
		}
	}

	/**
	 * Records the geotriggers the handler reported, then clears the offered flag. The clearing
	 * follows the same rules as showFilteredNotifications.
	 */
	@Override
	public void markHandledGeotriggers(List<Geotrigger> handledGeotriggers, List<Geotrigger> allGeotriggers) {

		final int appLevelCooldownPeriod = this.internalSettingsDao.getEffectiveCooldownPeriod().getOrElse(0);

		for (Geotrigger geotrigger : handledGeotriggers) {

			// A test geotrigger ends the loop, so handled geotriggers after it are not recorded.
			if (this.geotriggerFactory.isTestNotification(geotrigger)) {

				// Do not actually record a test geotrigger as being handled.
				break;
			}

			// We dont know if it is a beacon or geofence so let's just look into both and see which
			// one we find.
			Option<? extends Notification> maybeNotification = this.geofenceNotificationDao.find(geotrigger.getId());
			if (maybeNotification.isEmpty()) {
				maybeNotification = this.beaconNotificationDao.find(geotrigger.getId());
			}

			if (!maybeNotification.isEmpty()) {
				Notification notification = maybeNotification.get();
				markGeotriggerHandled(geotrigger, notification.getCooldownGroups(), notification.getSegmentationIds());
			}
		}

		// If something was handled or app level cooldown is not in effect
		if (!handledGeotriggers.isEmpty() || appLevelCooldownPeriod == 0) {

			// Make the offered geotriggers available again.
			for (Geotrigger geotrigger : allGeotriggers) {

				// Without an app level cooldown only the handled geotriggers are made available again.
				if (appLevelCooldownPeriod <= 0 && !handledGeotriggers.contains(geotrigger)) {
					continue;
				}

				// We need to exclude the test geotrigger from modifying which fences are active.
				if (!this.geotriggerFactory.isTestNotification(geotrigger)) {
					this.geofenceNotificationDao.setOffered(geotrigger.getId(), false);
					this.beaconNotificationDao.setOffered(geotrigger.getId(), false);
				}
			}
		}
	}

	/**
	 * Records the first open of a notification and then performs its action. A repeat open that
	 * the store has already seen skips the event but still performs the action.
	 */
	@Override
	public void openNotification(FilterableNotification filterableNotification, PendingIntent pendingIntent, boolean isLandingPageNotification, boolean isApplinkNotification) {
		if (filterableNotification == null) {
			return;
		}

		// Check that the notification was not yet opened recently
		final Date now = this.clockDao.now();
		// The current time is passed to the store, which decides what counts as a recent open.
		if (!this.openedNotificationDao.contains(filterableNotification.getId(), now)) {

			this.openedNotificationDao.add(filterableNotification.getId(), now);

			// And generate an event
			final Map<String, String> data = new HashMap<String, String>(2);
			data.put("notification_id", filterableNotification.getId());
			data.put("match_id", filterableNotification.getMatchId());
			this.eventDao.log(
					this.uuidDao.randomUUIDAsString(),
					"notification_viewed",
					now,
					data
			);

			this.sentTriggersDao.markNotificationOpened(
					filterableNotification.getMatchId(),
					now.getTime()
			);
			broadcastSentNotification(filterableNotification.getMatchId(), true);
		} else {
			Logger.debug(LOG_TAG, "Notification already opened recently.");
		}

		// Act on the action information
		if (isLandingPageNotification) {
			openLandingPage(filterableNotification);
		} else if (isApplinkNotification) {
			openApplink(filterableNotification);
		} else if (pendingIntent == null) {
			sendDefaultIntent(filterableNotification);
		} else {
			try {
				pendingIntent.send();
			} catch (Exception e) {
				// A failed send is logged and not rethrown, so opening a notification never throws
				// from here.
				Logger.publicErrorWithThrowable(this.context, LOG_TAG, "Failed to send PendingIntent.", e);
			}
		}
	}

	/**
	 * Tells the app that a notification was sent or opened, with the stored record as extra
	 * "notification". Nothing is sent when no record is stored.
	 */
	private void broadcastSentNotification(String matchId, boolean opened) {
		final Option<SentNotification> sentNotification = this.sentTriggersDao.getSentNotification(matchId);
		if (sentNotification.isEmpty()) {
			return;
		}

		final String action = PlotIntents.addNamespace(this.context, opened ? "plot.OpenedNotification" : "plot.SentNotification");
		final Intent intent = new Intent(action);
		// Setting the package keeps the broadcast inside this app.
		intent.setPackage(this.context.getPackageName());
		intent.putExtra("notification", sentNotification.get());
		this.context.sendBroadcast(intent);
	}

	private void openLandingPage(FilterableNotification notification) {
		this.landingPageDao.openLandingPage(Uri.parse(notification.getData()));
	}

	private void openApplink(FilterableNotification notification) {
		this.applinkDao.openApplink(notification.getData());
	}

	private void sendDefaultIntent(FilterableNotification notification) {
		if (PlotIntents.numberOfNotificationHandlerRegistered(this.context) > 0) {
			// Send intent notification when there is at least one client app receiver
			final String intentAction = PlotIntents.addNamespace(this.context, "plot.OpenNotification");
			final Intent openNotificationIntent = new Intent(intentAction);
			// Setting the package keeps the broadcast inside this app.
			openNotificationIntent.setPackage(this.context.getPackageName());
			openNotificationIntent.putExtra("notification", notification);
			Logger.debug(LOG_TAG, "Sending intent: %s", openNotificationIntent);
			this.context.sendBroadcast(openNotificationIntent);
		} else {
			Logger.debug(LOG_TAG, "No receiver found, falling back to default");
			// Fallback to open notification url
			OpenUriAction.performActionForNotification(this.context, notification);
		}
	}

	/**
	 * Clears opened records, shown notifications and per group cooldown timestamps. Also clears
	 * the device id.
	 */
	@Override
	public void clearNotifications() {
		this.openedNotificationDao.deleteAll();
		this.notificationSenderDao.clearAll();
		this.cooldownDao.clearLastMatchTimestamps();
		this.internalSettingsDao.clearDeviceId();
	}
}
