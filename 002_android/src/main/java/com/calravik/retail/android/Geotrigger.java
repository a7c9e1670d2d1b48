/*
 * Parcelable, immutable description of a trigger region, holding its id, match id, name, custom
 * data, position, match range, trigger kind, dwell time and an active flag. The public
 * constructors mark it active with a default match range of 200. The package-level factory builds
 * it from an internal Trigger, stores the Trigger's message as the name, and marks it inactive.
 * writeToParcel and CREATOR handle the same ten fields in the same order, and equality and hashing
 * use only id and matchId.
 */
package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.util.GeotriggerFactory;

/**
 * Description of a geofence.
 */
public final class Geotrigger implements Parcelable, BaseTrigger {
	private final String id;
	private final String matchId;
	private final String name;
	private final String data;
	private final double geofenceLatitude;
	private final double geofenceLongitude;
	private final int matchRange;
	private final String trigger;
	private final int dwellingMinutes;
	private final boolean active;

	/**
	 * Constructs a new geofence representation
	 */
	public Geotrigger(String id, String matchId, String name, String data,
							  double geofenceLatitude, double geofenceLongitude, String trigger, int dwellingMinutes) {
		// Uses a match range of 200 and marks the geotrigger active.
		this(id, matchId, name, data, geofenceLatitude, geofenceLongitude, 200, trigger, dwellingMinutes, true);
	}

	public Geotrigger(String id, String matchId, String name, String data,
							  double geofenceLatitude, double geofenceLongitude, int matchRange, String trigger, int dwellingMinutes) {
		this(id, matchId, name, data, geofenceLatitude, geofenceLongitude, matchRange, trigger, dwellingMinutes, true);
	}

	/**
	 * The only constructor that takes active; the parcel reader and the factory call it directly.
	 */
	private Geotrigger(String id, String matchId, String name, String data,
					   double geofenceLatitude, double geofenceLongitude, int matchRange, String trigger, int dwellingMinutes, boolean active) {
		this.id = id;
		this.matchId = matchId;
		this.name = name;
		this.data = data;
		this.geofenceLatitude = geofenceLatitude;
		this.geofenceLongitude = geofenceLongitude;
		this.matchRange = matchRange;
		this.trigger = trigger;
		this.dwellingMinutes = dwellingMinutes;
		this.active = active;
	}

	/**
	 * @return The id of this geotrigger
	 */
	@Override
	public String getId() {
		return id;
	}

	/**
	 * @return The match id of this geotrigger
	 */
	@Override
	public String getMatchId() {
		return matchId;
	}

	/**
	 * @return The name of this geotrigger
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return The custom data of this geotrigger
	 */
	@Override
	public String getData() {
		return data;
	}

	/**
	 * @return The latitude of the geofence.
	 */
	@Override
	public double getGeofenceLatitude() {
		return geofenceLatitude;
	}

	/**
	 * @return The longitude of the geofence.
	 */
	@Override
	public double getGeofenceLongitude() {
		return geofenceLongitude;
	}

	/**
	 * @see BaseTrigger#TRIGGER_ENTER
	 * @see BaseTrigger#TRIGGER_EXIT
	 */
	@Override
	public String getTrigger() {
		return trigger;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The field order here must match readFromParcel below, or every later value shifts; there
		// is no Notification field, so this layout differs from FilterableNotification's.
		out.writeString(this.id);
		out.writeString(this.matchId);
		out.writeString(this.name);
		out.writeString(this.data);
		out.writeDouble(this.geofenceLatitude);
		out.writeDouble(this.geofenceLongitude);
		out.writeInt(this.matchRange);
		out.writeString(this.trigger);
		out.writeInt(this.dwellingMinutes);
		out.writeInt(active ? 1 : 0);

	}

	@Override
	public boolean equals(Object other) {
		if (this == other) return true;
		if (other == null) return false;
		if (Geotrigger.class.equals(other.getClass())) {
			Geotrigger geotrigger = (Geotrigger) other;
			// Equal when the ids match and the matchIds are both null or equal; name, data and
			// position are ignored.
			return ((matchId == null && geotrigger.matchId == null) || (matchId != null && matchId.equals(geotrigger.matchId))) &&
					id.equals(geotrigger.id);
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
		// A NaN latitude, which the factory produces when the Trigger has no GeoPoint, marks a
		// beacon.
		if (Double.isNaN(geofenceLatitude)) {
			return "beacon";
		} else {
			return "geofence";
		}
	}

	@Override
	public String toString() {
		return String.format("Geotrigger(id = %s, matchId = %s, name = %s, data = %s, trigger = %s)",
				id, matchId, name, data, trigger);
	}

	public static final Parcelable.Creator<Geotrigger> CREATOR = new Parcelable.Creator<Geotrigger>() {
		private Geotrigger readFromParcel(Parcel in) {
			// Arguments are evaluated left to right, so the reads follow the write order: four
			// strings, two doubles, range, trigger, dwell minutes, then active as 1 or 0.
			return new Geotrigger(in.readString(), in.readString(), in.readString(), in.readString(),
					in.readDouble(), in.readDouble(), in.readInt(), in.readString(), in.readInt(), in.readInt() == 1);
		}

		private Geotrigger[] createArray(int size) {
			return new Geotrigger[size];
		}

		@Override
		public Geotrigger[] newArray(int size) {
			return createArray(size);
		}

		@Override
		public Geotrigger createFromParcel(Parcel in) {
			return readFromParcel(in);
		}
	};

	final static GeotriggerFactory factory = new GeotriggerFactory() {
		@Override
		public Geotrigger create(Trigger data, String matchId) {
			GeoPoint geopoint = data.getGeoPoint();
			// Without a GeoPoint both coordinates become NaN, which getRegionType reports as
			// beacon.
			double latitude = geopoint != null ? geopoint.getLatitude() : Double.NaN;
			double longitude = geopoint != null ? geopoint.getLongitude() : Double.NaN;

			String triggerString;

			// Exit takes precedence; otherwise dwell minutes above 0, e.g. 10, give dwelling, and
			// 0 gives enter.
			if (data.isExitTrigger()) {
				triggerString = "exit";
			} else {
				if (data.getDwellingMinutes() > 0) {
					triggerString = "dwelling";
				} else {
					triggerString = "enter";
				}
			}

			// The Trigger's message is stored as the name, and geotriggers built here are
			// inactive.
			return new Geotrigger(data.getId(), matchId, data.getMessage(),
					data.getData(), latitude, longitude, data.getMatchRange(), triggerString, data.getDwellingMinutes(), false);
		}

		@Override
		public boolean isActive(Geotrigger data) {
			return data.active;
		}
	};
}
