/*
 * Parcelable record of a trigger that may be shown as a notification, carrying its position,
 * trigger kind, handler type, display settings and an optional built Notification. The public
 * constructors mark it active, with a match range of 200 and handler type "regular". The
 * package-level factory builds it from an internal Trigger, derives the handler and trigger
 * strings, and marks it inactive. writeToParcel and CREATOR handle the same fields in the same
 * order, with a flag int before the optional Notification. Equality and hashing use only id and
 * matchId.
 */
package com.calravik.retail.android;

import android.app.Notification;
import android.os.Parcel;
import android.os.Parcelable;

import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.util.NotificationFactory;

/**
 * Class used when showing notifications.
 */

public final class FilterableNotification implements Parcelable, NotificationTrigger {
	private final String id;
	private final String matchId;
	private final double geofenceLatitude;
	private final double geofenceLongitude;
	private final int matchRange;
	private final String handlerType;
	private final String trigger;
	private final int dwellingMinutes;
	private final boolean active;

	/**
	 * The fields below have setters; the ones above are set only by the constructor.
	 */
	private String message;
	private String data;
	private int notificationSmallIcon;
	private int notificationAccentColor;
	private Notification notification = null;

	/**
	 * Constructs a new notification.
	 */
	public FilterableNotification(String id, String matchId, String message, String data,
								  double geofenceLatitude, double geofenceLongitude, String trigger, int dwellingMinutes) {
		// Defaults are a match range of 200, handler type regular, icon and accent color 0, and
		// active.
		this(id, matchId, message, data, geofenceLatitude, geofenceLongitude, 200, "regular", trigger, dwellingMinutes, 0, 0, true);
	}

	public FilterableNotification(String id, String matchId, String message, String data,
								  double geofenceLatitude, double geofenceLongitude, int matchRange, String trigger, int dwellingMinutes) {
		this(id, matchId, message, data, geofenceLatitude, geofenceLongitude, matchRange, "regular", trigger, dwellingMinutes, 0, 0, true);
	}

	/**
	 * Only this constructor takes handlerType, icon, color and active; the parcel reader and the
	 * factory call it directly.
	 */
	private FilterableNotification(String id, String matchId, String message, String data,
								   double geofenceLatitude, double geofenceLongitude, int matchRange, String handlerType, String trigger, int dwellingMinutes,
								   int notificationSmallIcon, int notificationAccentColor, boolean active) {
		this.id = id;
		this.matchId = matchId;
		this.message = message;
		this.data = data;
		this.geofenceLatitude = geofenceLatitude;
		this.geofenceLongitude = geofenceLongitude;
		this.matchRange = matchRange;
		this.handlerType = handlerType;
		this.trigger = trigger;
		this.dwellingMinutes = dwellingMinutes;
		this.active = active;
		this.notificationSmallIcon = notificationSmallIcon;
		this.notificationAccentColor = notificationAccentColor;
	}

	/**
	 * @return The id of this notification
	 */
	@Override
	public String getId() {
		return id;
	}

	/**
	 * @return The match id of this notification
	 */
	@Override
	public String getMatchId() {
		return matchId;
	}

	/**
	 * @return The message of this notification
	 */
	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public String getHandlerType() {
		return handlerType;
	}

	/**
	 * Sets this notification's message.
	 *
	 * @param message the message
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * @return The custom data of this notification
	 */
	@Override
	public String getData() {
		return data;
	}

	/**
	 * Sets this notification's data.
	 *
	 * @param data the data to set
	 */
	public void setData(String data) {
		this.data = data;
	}

	/**
	 * @return The generated notification object to be used for displaying
	 */
	public Notification getNotification() {
		return notification;
	}

	public void setNotification(Notification notification) {
		this.notification = notification;
	}

	/**
	 * @return The latitude of the geofence that triggered this notification. Returns NaN if the geofence is not valid.
	 */
	@Override
	public double getGeofenceLatitude() {
		return geofenceLatitude;
	}

	/**
	 * @return The longitude of the geofence that triggered this notification. Returns NaN if the geofence is not valid.
	 */
	@Override
	public double getGeofenceLongitude() {
		return geofenceLongitude;
	}

	@Override
	public String getTrigger() {
		return trigger;
	}

	public int getNotificationSmallIcon() {
		return notificationSmallIcon;
	}

	public int getNotificationAccentColor() {
		return notificationAccentColor;
	}

	/**
	 * Sets the notification accent color to be used when displaying a notification.
	 * Default is 0 (fully transparent).
	 *
	 * @param notificationAccentColor The color for the accent
	 */
	public void setNotificationAccentColor(int notificationAccentColor) {
		this.notificationAccentColor = notificationAccentColor;
	}

	/**
	 * Sets the icon used for the notification.
	 *
	 * @param notificationSmallIcon The drawable resource id to be used as the icon
	 */
	public void setNotificationSmallIcon(int notificationSmallIcon) {
		this.notificationSmallIcon = notificationSmallIcon;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// These writes must stay in the same order as the reads in CREATOR.readFromParcel; adding
		// or moving a field on one side only shifts every later value.
		out.writeString(this.id);
		out.writeString(this.matchId);
		out.writeString(this.message);
		out.writeString(this.data);
		out.writeDouble(this.geofenceLatitude);
		out.writeDouble(this.geofenceLongitude);
		out.writeInt(this.matchRange);
		out.writeString(this.handlerType);
		out.writeString(this.trigger);
		out.writeInt(this.dwellingMinutes);
		out.writeInt(this.notificationSmallIcon);
		out.writeInt(this.notificationAccentColor);
		// Booleans cross the parcel as 1 or 0 and are read back by comparing with 1.
		out.writeInt(active ? 1 : 0);
		// The marker int tells the reader whether a Notification follows, since a null is never
		// written as a parcelable here.
		if (this.notification != null) {
			out.writeInt(1);
			out.writeParcelable(this.notification, 0);
		}
		else {
			out.writeInt(0);
		}
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) return true;
		if (other == null) return false;
		if (FilterableNotification.class.equals(other.getClass())) {
			FilterableNotification notification = (FilterableNotification) other;
			// Two notifications are equal when their ids match and their matchIds are both null or
			// equal; message, data and position are ignored.
			return ((matchId == null && notification.matchId == null) || (matchId != null && matchId.equals(notification.matchId))) &&
					id.equals(notification.id);
		}
		return false;
	}

	@Override
	public int getDwellingMinutes() {
		return dwellingMinutes;
	}

	@Override
	public int getMatchRange() {
		return matchRange;
	}

	@Override
	public int hashCode() {
		// Agrees with equals: id "a" with matchId "b" hashes as the string "ab", and with no
		// matchId the id alone is hashed.
		if (matchId != null) {
			return (id + matchId).hashCode();
		}
		return id.hashCode();
	}

	@Override
	public String getRegionType() {
		// A NaN latitude, which the factory sets when the Trigger has no GeoPoint, marks a beacon
		// rather than a geofence.
		if (Double.isNaN(geofenceLatitude)) {
			return "beacon";
		} else {
			return "geofence";
		}
	}

	@Override
	public String toString() {
		String notificationString = "null";
		// Only whether a Notification is present is printed, not its contents.
		if (this.notification != null)
			notificationString = "[notification]";

		return String.format("FilterableNotification(id = %s, matchId = %s, message = %s, data = %s, notification = %s, trigger = %s)",
				id, matchId, message, data, notificationString, trigger);
	}

	public static final Parcelable.Creator<FilterableNotification> CREATOR = new Parcelable.Creator<FilterableNotification>() {
		private FilterableNotification readFromParcel(Parcel in) {
			FilterableNotification notification = new FilterableNotification(in.readString(), in.readString(), in.readString(), in.readString(),
					in.readDouble(), in.readDouble(), in.readInt(), in.readString(), in.readString(), in.readInt(),
					in.readInt(), in.readInt(), in.readInt() == 1);

			// Reads the marker written after active; a Notification is read, using this class's
			// loader, only when the marker is 1.
			if (in.readInt() == 1) {
				notification.setNotification((Notification) in.readParcelable(FilterableNotification.class.getClassLoader()));
			}
			return notification;
		}

		private FilterableNotification[] createArray(int size) {
			return new FilterableNotification[size];
		}

		@Override
		public FilterableNotification[] newArray(int size) {
			return createArray(size);
		}

		@Override
		public FilterableNotification createFromParcel(Parcel in) {
			return readFromParcel(in);
		}
	};

	final static NotificationFactory factory = new NotificationFactory() {
		@Override
		public FilterableNotification create(Trigger data, String matchId,
										int notificationSmallIcon, int notificationAccentColor) {
			GeoPoint geopoint = data.getGeoPoint();
			// Without a GeoPoint both coordinates become NaN, which getRegionType later reports as
			// beacon.
			double latitude = geopoint != null ? geopoint.getLatitude() : Double.NaN;
			double longitude = geopoint != null ? geopoint.getLongitude() : Double.NaN;
			String handlerType;

			// Landing page wins over app link when both flags are set; with neither flag set, the
			// handler type is regular.
			if (data.isLandingPage()) {
				handlerType = "landingPage";
			} else if (data.isAppLink()) {
				handlerType = "appLink";
			} else {
				handlerType = "regular";
			}

			String triggerString;

			// Exit takes precedence; otherwise a positive dwell time, e.g. 5 minutes, gives
			// dwelling, and 0 or less gives enter.
			if (data.isExitTrigger()) {
				triggerString = "exit";
			} else {
				if (data.getDwellingMinutes() > 0) {
					triggerString = "dwelling";
				} else {
					triggerString = "enter";
				}
			}

			// Notifications built here are inactive, unlike those from the public constructors,
			// and the Trigger's message becomes the notification message.
			return new FilterableNotification(data.getId(), matchId, data.getMessage(),
					data.getData(), latitude, longitude, data.getMatchRange(), handlerType, triggerString, data.getDwellingMinutes(),
					notificationSmallIcon, notificationAccentColor, false);
		}

		@Override
		public boolean isActive(FilterableNotification data) {
			// Reads the private active flag for callers that only hold the factory.
			return data.active;
		}
	};
}
