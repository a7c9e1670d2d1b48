/*
 * Immutable value object describing one sent notification: its identifiers, message and data, the
 * geofence it matched, its handler and region types, and when it was sent and opened. It can
 * travel through a Parcel, with writeToParcel and CREATOR reading and writing the thirteen fields
 * in one shared order. Two instances are equal only when every field matches, and hashCode
 * combines the same fields, so equal objects hash alike. The constructor's checks are what let
 * equals and hashCode call methods on the text fields directly.
 */
package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.calravik.retail.android.internal.util.Preconditions;

/**
 * Represents info about a sent notification.
 */
public final class SentNotification implements Parcelable, NotificationTrigger {
    private final String id;
    private final String matchId;
    private final String message;
    private final String data;
    private final double geofenceLatitude;
    private final double geofenceLongitude;
    private final String trigger;
    private final int dwellingMinutes;
    private final int matchRange;
    private final String handlerType;
    private final String regionType;
    private final long dateSent;
    private final long dateOpened;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in CREATOR.createFromParcel exactly. Swapping two
        // strings, such as handlerType and regionType, would silently exchange their values.
        dest.writeString(id);
        dest.writeString(matchId);
        dest.writeString(message);
        dest.writeString(data);
        dest.writeDouble(geofenceLatitude);
        dest.writeDouble(geofenceLongitude);
        // trigger is written before dwellingMinutes, matchRange and handlerType even though the
        // constructor takes it later. Only the parcel order has to agree with createFromParcel.
        dest.writeString(trigger);
        dest.writeInt(dwellingMinutes);
        dest.writeInt(matchRange);
        dest.writeString(handlerType);
        dest.writeString(regionType);
        dest.writeLong(dateSent);
        dest.writeLong(dateOpened);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content flags are 0.
        return 0;
    }

    /**
     * Creates a SentNotification instance.
     *
     * @param id               An identifier for the notification.
     * @param matchId          The identifier of the match.
     * @param message          The text message body of the notification.
     * @param data             The data attached to the notification.
     * @param geofenceLatitude The geofence latitude
     * @param geofenceLongitude The geofence longitude
     * @param matchRange The geofence range
     * @param handlerType The handler type
     * @param regionType The geofence region type
     * @param trigger The geofence trigger
     * @param dwellingMinutes The geofence dwelling minutes
     * @param dateSent The moment this notification was sent
     * @param dateOpened The moment this notification was opened, or a negative value if
     *                      the notification wasn't opened yet.
     */
    public SentNotification(String id, String matchId, String message, String data, double geofenceLatitude,
                            double geofenceLongitude, int matchRange, String handlerType, String regionType, String trigger,
                            int dwellingMinutes, long dateSent, long dateOpened) {
        // id, matchId, trigger, handlerType and regionType must be non-empty, and message and data
        // must be non-null. equals and hashCode call methods on these fields without null checks.
        Preconditions.checkNotEmpty(id, "id");
        Preconditions.checkNotEmpty(matchId, "matchId");
        Preconditions.checkNotNull(message, "message");
        Preconditions.checkNotNull(data, "data");
        Preconditions.checkNotEmpty(trigger, "trigger");
        Preconditions.checkNotEmpty(handlerType, "handlerType");
        Preconditions.checkNotEmpty(regionType, "regionType");

        // All fields are final and set exactly once here. Coordinates, minutes, range and dates
        // are stored unchecked.
        this.data = data;
        this.id = id;
        this.matchId = matchId;
        this.message = message;
        this.geofenceLatitude = geofenceLatitude;
        this.geofenceLongitude = geofenceLongitude;
        this.trigger = trigger;
        this.dwellingMinutes = dwellingMinutes;
        this.matchRange = matchRange;
        this.handlerType = handlerType;
        this.regionType = regionType;
        this.dateSent = dateSent;
        this.dateOpened = dateOpened;
    }

    public String getData() {
        return data;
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

    public long getDateSent() {
        return dateSent;
    }

    public long getDateOpened() {
        return dateOpened;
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

    public String getMessage() {
        return message;
    }

    public String getHandlerType() {
        return handlerType;
    }

    public String getRegionType() {
        return regionType;
    }

    public String getTrigger() {
        return trigger;
    }

    public boolean isOpened() {
        // Zero counts as opened. Only a negative dateOpened, such as -1, means the notification
        // has not been opened yet.
        return dateOpened >= 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SentNotification that = (SentNotification) o;

        // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, which
        // matches how doubleToLongBits feeds hashCode.
        if (Double.compare(that.geofenceLatitude, geofenceLatitude) != 0) return false;
        if (Double.compare(that.geofenceLongitude, geofenceLongitude) != 0) return false;
        if (dwellingMinutes != that.dwellingMinutes) return false;
        if (matchRange != that.matchRange) return false;
        if (dateSent != that.dateSent) return false;
        if (dateOpened != that.dateOpened) return false;
        if (!id.equals(that.id)) return false;
        if (!matchId.equals(that.matchId)) return false;
        if (!message.equals(that.message)) return false;
        if (!data.equals(that.data)) return false;
        if (!trigger.equals(that.trigger)) return false;
        if (!handlerType.equals(that.handlerType)) return false;
        return regionType.equals(that.regionType);
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        result = id.hashCode();
        result = 31 * result + matchId.hashCode();
        result = 31 * result + message.hashCode();
        result = 31 * result + data.hashCode();
        temp = Double.doubleToLongBits(geofenceLatitude);
        // Folding XORs the high 32 bits into the low 32 bits, e.g. bits 0x0000000100000002
        // contribute 2 ^ 1 = 3.
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(geofenceLongitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + trigger.hashCode();
        result = 31 * result + dwellingMinutes;
        result = 31 * result + matchRange;
        result = 31 * result + handlerType.hashCode();
        result = 31 * result + regionType.hashCode();
        result = 31 * result + (int) (dateSent ^ (dateSent >>> 32));
        // For an unopened notification with dateOpened -1, all 64 bits are set, so the fold gives
        // 0xFFFFFFFF00000000, whose int cast contributes 0.
        result = 31 * result + (int) (dateOpened ^ (dateOpened >>> 32));
        return result;
    }

    public static final Creator<SentNotification> CREATOR = new Creator<SentNotification>() {

        @Override
        public SentNotification[] newArray(int size) {
            return new SentNotification[size];
        }

        @Override
        public SentNotification createFromParcel(Parcel source) {
            // The reads mirror writeToParcel's order. The values then pass through the
            // constructor's checks, so a parcel with an empty id or handlerType throws instead of
            // producing an object.
            String id = source.readString();
            String matchId = source.readString();
            String message = source.readString();
            String data = source.readString();
            double geofenceLatitude = source.readDouble();
            double geofenceLongitude = source.readDouble();
            String trigger = source.readString();
            int dwellingMinutes = source.readInt();
            int matchRange = source.readInt();
            String handlerType = source.readString();
            String regionType = source.readString();
            long dateSent = source.readLong();
            long dateOpened = source.readLong();

            // The arguments are reordered here into the constructor's order: matchRange,
            // handlerType, regionType, trigger, dwellingMinutes.
            return new SentNotification(id, matchId, message, data, geofenceLatitude, geofenceLongitude,
                    matchRange, handlerType, regionType, trigger, dwellingMinutes, dateSent, dateOpened);
        }
    };
}
