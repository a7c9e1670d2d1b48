/*
 * Declares backend calls that send stored events, either alone or together with a request for
 * notifications at a location. Results arrive through callbacks instead of return values, so
 * callers continue in the success or failure method.
 */
package com.calravik.retail.android.internal.dao;

import com.calravik.retail.android.internal.model.BeaconNotification;
import com.calravik.retail.android.internal.model.Event;
import com.calravik.retail.android.internal.model.GeofenceNotification;
import com.calravik.retail.android.internal.model.Location;
import com.calravik.retail.android.internal.util.Option;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface PlotBackendDao {
	void sendEvents(
		Set<Event> events,
		Option<String> deviceId,
		Option<Boolean> advertisingOptOut,
		Map<String, String> properties,
		SendEventsCallback eventsCallback,
		Option<String> token
	);

	/**
	 * Besides the events, this call takes the location and its precision, the beacon notification
	 * version, device id, advertising opt-out, properties and token. skipCache is passed through
	 * to the implementation.
	 */
	void sendEventsAndLoadNotifications(
		Set<Event> events,
		Location location,
		float precision,
		Option<Long> beaconNotificationVersion,
		Option<String> deviceId,
		Option<Boolean> advertisingOptOut,
		Map<String, String> properties,
		SendEventsAndLoadNotificationsCallback eventsAndNotificationsCallback,
		Option<String> token,
		boolean skipCache
	);

	interface SendEventsCallback {
		void sendEventsSuccess(Set<Event> sentEvents);
		/**
		 * Failure hands back the events that were meant to be sent along with the exception, so
		 * the caller still has them.
		 */
		void sendEventsFailure(Set<Event> events, Exception e);
	}

	interface SendEventsAndLoadNotificationsCallback {
		/**
		 * Every field except the event set and the geofence list is an Option, so any of them may
		 * be absent in a successful reply.
		 */
		void sendEventsAndLoadNotificationsSuccess(
			Set<Event> profiles,
			List<GeofenceNotification> notifications,
			Option<Integer> suspendInterval,
			Option<List<BeaconNotification>> beaconNotifications,
			Option<Long> beaconNotificationsVersion,
			Option<String> deviceId,
			Option<Integer> updateInterval,
			Option<Integer> cooldownPeriodOverride,
			Option<Boolean> storeEvents,
			Option<String> tag
		);
		void sendEventsAndLoadNotificationsFailure(Set<Event> events, Exception e);
	}
}
