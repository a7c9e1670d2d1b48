/*
 * Immutable record of a geotrigger that was sent out, holding its identifiers, name and data,
 * geofence position, trigger settings, and sent and handled timestamps. The constructor checks the
 * string fields with ValidateUtil. writeToParcel and CREATOR carry all twelve fields across a
 * Parcel in one fixed order. equals and hashCode cover every field, so equal values make
 * interchangeable keys in sets and maps. isHandled treats any non-negative handled timestamp as
 * handled.
 */
package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.calravik.retail.android.internal.util.ValidateUtil;

/**
 * Geotrigger that was sent out.
 *
 */
public final class SentGeotrigger implements Parcelable, BaseTrigger {

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing the order on
     * either side shifts every later value.
     */
    public static final Creator<SentGeotrigger> CREATOR = new Creator<SentGeotrigger>() {
        @Override
        public SentGeotrigger createFromParcel(Parcel source) {
            final String id = source.readString();
            final String matchId = source.readString();
            final String name = source.readString();
            final String data = source.readString();
            final double geofenceLatitude = source.readDouble();
            final double geofenceLongitude = source.readDouble();
            final String trigger = source.readString();
            final int dwellingMinutes = source.readInt();
            final int matchRange = source.readInt();
            final String regionType = source.readString();
            final long dateSent = source.readLong();
            final long dateOpened = source.readLong();

            // Builds through the constructor, so parcelled data goes through the same validation;
            // the value read as dateOpened becomes dateHandled, and matchRange is passed ahead of
            // regionType and trigger to fit the parameter order rather than the read order.
            return new SentGeotrigger(id, matchId, name, data, geofenceLatitude,
                    geofenceLongitude, matchRange, regionType, trigger, dwellingMinutes, dateSent,
                    dateOpened);
        }

        @Override
        public SentGeotrigger[] newArray(int size) {
            return new SentGeotrigger[size];
        }
    };

    /**
     * All fields are final and are set only by the constructor.
     */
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
    /**
     * A negative value means not handled, as isHandled reads it.
     */
    private final long dateHandled;

    /**
     * 0 declares that the parcel carries no special objects such as file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This order must stay in step with CREATOR.createFromParcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(matchId);
        dest.writeString(name);
        dest.writeString(data);
        dest.writeDouble(geofenceLatitude);
        dest.writeDouble(geofenceLongitude);
        dest.writeString(trigger);
        dest.writeInt(dwellingMinutes);
        dest.writeInt(matchRange);
        dest.writeString(regionType);
        dest.writeLong(dateSent);
        dest.writeLong(dateHandled);
    }

    /**
     * id, matchId, trigger and regionType must be non-null and non-empty, while name and data may
     * be empty but not null; coordinates, minutes, range and dates are not checked.
     */
    public SentGeotrigger(
            String id,
            String matchId,
            String name,
            String data,
            double geofenceLatitude,
            double geofenceLongitude,
            int matchRange,
            String regionType,
            String trigger,
            int dwellingMinutes,
            long dateSent,
            long dateHandled) {

        ValidateUtil.requireNotNullOrEmpty(id, "id");
        ValidateUtil.requireNotNullOrEmpty(matchId, "matchId");
        ValidateUtil.requireNotNull(name, "name");
        ValidateUtil.requireNotNull(data, "data");
        ValidateUtil.requireNotNullOrEmpty(trigger, "trigger");
        ValidateUtil.requireNotNullOrEmpty(regionType, "regionType");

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

    /**
     * For example, dateHandled -1 gives false, and 0 or any later timestamp gives true.
     */
    public boolean isHandled() {
        return dateHandled >= 0;
    }

    /**
     * The doubles are compared with Double.compare, so NaN equals NaN and 0.0 differs from -0.0,
     * which agrees with the doubleToLongBits values that hashCode uses.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SentGeotrigger that = (SentGeotrigger) o;

        if (Double.compare(that.geofenceLatitude, geofenceLatitude) != 0) {
            return false;
        }
        if (Double.compare(that.geofenceLongitude, geofenceLongitude) != 0) {
            return false;
        }
        if (dwellingMinutes != that.dwellingMinutes) {
            return false;
        }
        if (matchRange != that.matchRange) {
            return false;
        }
        if (dateSent != that.dateSent) {
            return false;
        }
        if (dateHandled != that.dateHandled) {
            return false;
        }
        // No null guards are needed because the constructor has already rejected null for every
        // String field.
        if (!id.equals(that.id)) {
            return false;
        }
        if (!matchId.equals(that.matchId)) {
            return false;
        }
        if (!name.equals(that.name)) {
            return false;
        }
        if (!data.equals(that.data)) {
            return false;
        }
        if (!trigger.equals(that.trigger)) {
            return false;
        }
        return regionType.equals(that.regionType);

    }

    /**
     * Combines the same fields that equals compares, using a multiplier of 31. Each long is folded
     * to an int by XOR-ing its high and low halves. For example, a dateSent of 4294967301 (2^32 +
     * 5) folds as 0x100000005 ^ 0x1 = 0x100000004, and the cast keeps 4.
     */
    @Override
    public int hashCode() {
        int result;
        long temp;
        result = id.hashCode();
        result = 31 * result + matchId.hashCode();
        result = 31 * result + name.hashCode();
        result = 31 * result + data.hashCode();
        temp = Double.doubleToLongBits(geofenceLatitude);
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

}
