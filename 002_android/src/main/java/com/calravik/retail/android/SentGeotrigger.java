/*
 * Immutable value object describing one sent geotrigger: its identifiers, name and data, the
 * geofence it matched, and when it was sent and handled. It can travel through a Parcel, with
 * writeToParcel and CREATOR using the same field order. Two instances are equal only if all twelve
 * fields match. The constructor rejects empty identifiers and null text, which equals and hashCode
 * rely on when they call methods on those fields.
 */
package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.calravik.retail.android.internal.util.Preconditions;

/**
 * Represents info about a sent geotrigger.
 */
public final class SentGeotrigger implements Parcelable, BaseTrigger {
    private final String id;
    private final String matchId;
    private final String name;
    private final String data;
    private final double geofenceLatitude;
    private final double geofenceLongitude;
    private final String trigger;
    private final int dwellingMinutes;
    private final int matchRange;
    private final String regionType;
    private final long dateSent;
    private final long dateHandled;

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in CREATOR.createFromParcel exactly. Reordering
        // either side shifts every value that follows.
        dest.writeString(id);
        dest.writeString(matchId);
        dest.writeString(name);
        dest.writeString(data);
        dest.writeDouble(geofenceLatitude);
        dest.writeDouble(geofenceLongitude);
        // trigger is written before dwellingMinutes and matchRange even though the constructor
        // takes it later. Only the parcel order has to agree with createFromParcel.
        dest.writeString(trigger);
        dest.writeInt(dwellingMinutes);
        dest.writeInt(matchRange);
        dest.writeString(regionType);
        dest.writeLong(dateSent);
        dest.writeLong(dateHandled);
    }

    /**
     * Creates a SentGeotrigger instance.
     *
     * @param id An identifier for the geotrigger.
     * @param matchId The identifier of the match.
     * @param name The name of the geotrigger.
     * @param data The data attached to the geotrigger.
     * @param geofenceLatitude The geofence latitude
     * @param geofenceLongitude The geofence longitude
     * @param matchRange The geofence range
     * @param regionType The type of the geofence region
     * @param trigger The geofence trigger
     * @param dwellingMinutes The geofence dwelling minutes
     * @param dateSent The date the geotrigger was sent
     * @param dateHandled The date the geotrigger was handled, or a negative value if it hasn't been handled yet
     */
    public SentGeotrigger(String id, String matchId, String name, String data, double geofenceLatitude,
        double geofenceLongitude, int matchRange, String regionType, String trigger, int dwellingMinutes,
        long dateSent, long dateHandled) {
        // id, matchId, trigger and regionType must be non-empty, while name and data may be empty
        // but not null. Coordinates, minutes, range and dates are not range-checked.
        Preconditions.checkNotEmpty(id, "id");
        Preconditions.checkNotEmpty(matchId, "matchId");
        Preconditions.checkNotNull(name, "name");
        Preconditions.checkNotNull(data, "data");
        Preconditions.checkNotEmpty(trigger, "trigger");
        Preconditions.checkNotEmpty(regionType, "regionType");

        this.id = id;
        this.matchId = matchId;
        this.data = data;
        this.name = name;
        this.geofenceLatitude = geofenceLatitude;
        this.geofenceLongitude = geofenceLongitude;
        this.trigger = trigger;
        this.dwellingMinutes = dwellingMinutes;
        this.matchRange = matchRange;
        this.regionType = regionType;
        this.dateSent = dateSent;
        this.dateHandled = dateHandled;
    }

    public String getName() {
        return name;
    }

    public String getData() {
        return data;
    }

    public long getDateHandled() {
        return dateHandled;
    }

    public long getDateSent() {
        return dateSent;
    }

    public int getDwellingMinutes() {
        return dwellingMinutes;
    }

    public double getGeofenceLatitude() {
        return geofenceLatitude;
    }

    public double getGeofenceLongitude() {
        return geofenceLongitude;
    }

    public String getId() {
        return id;
    }

    public String getMatchId() {
        return matchId;
    }

    public int getMatchRange() {
        return matchRange;
    }

    public String getRegionType() {
        return regionType;
    }

    public String getTrigger() {
        return trigger;
    }

    public boolean isHandled() {
        // Zero counts as handled. Only a negative dateHandled, such as -1, means the geotrigger
        // has not been handled yet.
        return dateHandled >= 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SentGeotrigger geotrigger = (SentGeotrigger) o;

        // Double.compare is used so that NaN equals NaN and 0.0 differs from -0.0, which matches
        // the bit-based hashing in hashCode.
        if (Double.compare(geotrigger.geofenceLatitude, geofenceLatitude) != 0) return false;
        if (Double.compare(geotrigger.geofenceLongitude, geofenceLongitude) != 0) return false;
        if (dwellingMinutes != geotrigger.dwellingMinutes) return false;
        if (matchRange != geotrigger.matchRange) return false;
        if (dateSent != geotrigger.dateSent) return false;
        if (dateHandled != geotrigger.dateHandled) return false;
        if (!id.equals(geotrigger.id)) return false;
        if (!matchId.equals(geotrigger.matchId)) return false;
        if (!name.equals(geotrigger.name)) return false;
        if (!data.equals(geotrigger.data)) return false;
        if (!trigger.equals(geotrigger.trigger)) return false;
        return regionType.equals(geotrigger.regionType);
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        // The hash uses a multiplier of 31 over the same fields that equals compares, so equal
        // objects get equal hashes.
        result = id.hashCode();
        result = 31 * result + matchId.hashCode();
        result = 31 * result + name.hashCode();
        result = 31 * result + data.hashCode();
        temp = Double.doubleToLongBits(geofenceLatitude);
        // Each 64-bit value is folded into 32 bits by XORing its high half into its low half, e.g.
        // bits 0x0000000100000002 give 2 ^ 1 = 3.
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(geofenceLongitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + trigger.hashCode();
        result = 31 * result + dwellingMinutes;
        result = 31 * result + matchRange;
        result = 31 * result + regionType.hashCode();
        result = 31 * result + (int) (dateSent ^ (dateSent >>> 32));
        result = 31 * result + (int) (dateHandled ^ (dateHandled >>> 32));
        return result;
    }

    public static final Creator<SentGeotrigger> CREATOR = new Creator<SentGeotrigger>() {

        @Override
        public SentGeotrigger[] newArray(int size) {
            return new SentGeotrigger[size];
        }

        @Override
        public SentGeotrigger createFromParcel(Parcel source) {
            // The reads mirror writeToParcel's order. The values then pass through the
            // constructor, so a parcel holding an empty id or a null name throws instead of
            // producing an object.
            String id = source.readString();
            String matchId = source.readString();
            String name = source.readString();
            String data = source.readString();
            double geofenceLatitude = source.readDouble();
            double geofenceLongitude = source.readDouble();
            String trigger = source.readString();
            int dwellingMinutes = source.readInt();
            int matchRange = source.readInt();
            String regionType = source.readString();
            long dateSent = source.readLong();
            long dateHandled = source.readLong();

            // The arguments are reordered here into the constructor's order: matchRange,
            // regionType, trigger, dwellingMinutes.
            return new SentGeotrigger(id, matchId, name, data, geofenceLatitude, geofenceLongitude, matchRange,
                regionType, trigger, dwellingMinutes, dateSent, dateHandled);
        }
    };
}
