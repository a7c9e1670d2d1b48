/*
 * Immutable counterpart of FilterableNotification for triggers that carry no message to show. It
 * holds ids, a name, data, geofence position and range, trigger kind, dwelling minutes and a test
 * flag, all final. Public constructors build test instances, while FACTORY builds non-test ones
 * from an internal model Notification and takes the name from its message. Parcelling writes and
 * reads the fields in one fixed order, and equality uses only id and matchId.
 */
package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.calravik.retail.android.internal.model.Location;
import com.calravik.retail.android.internal.model.Notification;
import com.calravik.retail.android.internal.util.GeotriggerFactory;

/**
 * Representation of a Plot Geotrigger to use for filtering the notification
 * list.
 */
public final class Geotrigger implements Parcelable, BaseTrigger {
    /**
     * Must be non-null, since equals and hashCode use it without a check; matchId may be null.
     */
    private final String id;
    private final String matchId;
    private final String name;
    private final String data;

    /**
     * Double.NaN when there is no location, which getRegionType reports as "beacon".
     */
    private final double geofenceLatitude;
    private final double geofenceLongitude;
    private final int matchRange;

    private final String trigger; // "enter", "exit" or "dwelling"
    private final int dwellingMinutes;

    /**
     * Separates hand-built test triggers (true) from FACTORY output (false); it is read only
     * through FACTORY.isTestNotification.
     */
    private final boolean isTestGeotrigger;

    /**
     * Sets matchRange to 200 and marks the instance as a test.
     */
    public Geotrigger(String id,
                      String matchId,
                      String name,
                      String data,
                      double geofenceLatitude,
                      double geofenceLongitude,
                      String trigger,
                      int dwellingMinutes) {
        this(id,
             matchId,
             name,
             data,
             geofenceLatitude,
             geofenceLongitude,
             200,
             trigger,
             dwellingMinutes,
             true);
    }

    public Geotrigger(String id,
                      String matchId,
                      String name,
                      String data,
                      double geofenceLatitude,
                      double geofenceLongitude,
                      int matchRange,
                      String trigger,
                      int dwellingMinutes) {
        this(id,
             matchId,
             name,
             data,
             geofenceLatitude,
             geofenceLongitude,
             matchRange,
             trigger,
             dwellingMinutes,
             true);
    }

    /**
     * The only constructor that can set isTestGeotrigger to false; CREATOR and FACTORY use it.
     */
    private Geotrigger(String id,
                       String matchId,
                       String name,
                       String data,
                       double geofenceLatitude,
                       double geofenceLongitude,
                       int matchRange,
                       String trigger,
                       int dwellingMinutes,
                       boolean isTestGeotrigger) {
        this.id = id;
        this.matchId = matchId;
        this.name = name;
        this.data = data;
        this.geofenceLatitude = geofenceLatitude;
        this.geofenceLongitude = geofenceLongitude;
        this.matchRange = matchRange;
        this.trigger = trigger;
        this.dwellingMinutes = dwellingMinutes;
        this.isTestGeotrigger = isTestGeotrigger;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getMatchId() {
        return matchId;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getData() {
        return data;
    }

    @Override
    public double getGeofenceLatitude() {
        return geofenceLatitude;
    }

    @Override
    public double getGeofenceLongitude() {
        return geofenceLongitude;
    }

    @Override
    public String getTrigger() {
        return trigger;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match createFromParcel exactly; the boolean is stored as 1 or 0.
        dest.writeString(this.id);
        dest.writeString(this.matchId);
        dest.writeString(this.name);
        dest.writeString(this.data);
        dest.writeDouble(this.geofenceLatitude);
        dest.writeDouble(this.geofenceLongitude);
        dest.writeInt(this.matchRange);
        dest.writeString(this.trigger);
        dest.writeInt(this.dwellingMinutes);
        dest.writeInt(this.isTestGeotrigger ? 1 : 0);
    }

    public static final Parcelable.Creator<Geotrigger> CREATOR =
            new Parcelable.Creator<Geotrigger>() {
                @Override
                public Geotrigger createFromParcel(Parcel source) {
                    // Arguments are evaluated left to right, so the reads follow the write order;
                    // the last int maps 1 back to true.
                    return new Geotrigger(source.readString(),
                                          source.readString(),
                                          source.readString(),
                                          source.readString(),
                                          source.readDouble(),
                                          source.readDouble(),
                                          source.readInt(),
                                          source.readString(),
                                          source.readInt(),
                                          source.readInt() == 1);
                }

                @Override
                public Geotrigger[] newArray(int size) {
                    return new Geotrigger[size];
                }
            };

    static final GeotriggerFactory FACTORY = new GeotriggerFactory() {
        @Override
        public Geotrigger create(Notification notification, String matchId) {
            final Location location = notification.getLocation();
            final double latitude = location != null ? location.getLatitude() : Double.NaN;
            final double longitude = location != null ? location.getLongitude() : Double.NaN;
            String notificationTrigger;
            // Same rule as in FilterableNotification: exit wins, otherwise more than 0 dwelling
            // minutes gives "dwelling", and anything else gives "enter".
            if (notification.isTriggerOnExit()) {
                notificationTrigger = "exit";
            } else {
                notificationTrigger = notification.getDwellingMinutes() > 0 ? "dwelling" : "enter";
            }
            // The model's message becomes the name, and the result is always a non-test trigger.
            return new Geotrigger(notification.getId(),
                                  matchId,
                                  notification.getMessage(),
                                  notification.getData(),
                                  latitude,
                                  longitude,
                                  notification.getMatchRange(),
                                  notificationTrigger,
                                  notification.getDwellingMinutes(),
                                  false);
        }

        @Override
        public boolean isTestNotification(Geotrigger geotrigger) {
            return geotrigger.isTestGeotrigger;
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact class, so no other BaseTrigger implementation is ever equal.
        if (o == null || !Geotrigger.class.equals(o.getClass())) {
            return false;
        }
        final Geotrigger that = (Geotrigger) o;
        // Two triggers are equal when their ids match and their matchIds are both null or equal
        // strings; for example, ("g1", "m1") equals ("g1", "m1") but not ("g1", null).
        return (this.matchId == null && that.matchId == null || this.matchId != null && this.matchId.equals(that.matchId))
               && this.id.equals(that.id);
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
        // Hashes id alone, or id joined with matchId, matching equals so that equal triggers share
        // a hash.
        return matchId != null ? (this.id + this.matchId).hashCode() : this.id.hashCode();
    }

    @Override
    public String getRegionType() {
        return Double.isNaN(geofenceLatitude) ? "beacon" : "geofence";
    }

    @Override
    public String toString() {
        // Leaves out coordinates, range, dwelling minutes and the test flag.
        return String.format("Geotrigger(id = %s, matchId = %s, name = %s, data = %s, trigger = %s)",
                             id, matchId, name, data, trigger);
    }
}
