/*
 * Immutable record of a notification that was sent, exposing its message, handler type, region,
 * geofence and trigger data through NotificationTrigger, plus sent and opened timestamps. The
 * constructor validates the string fields. writeToParcel and CREATOR move all thirteen fields in
 * one matched order. equals and hashCode cover every field. isOpened treats any non-negative
 * opened timestamp as opened.
 */
package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.calravik.retail.android.internal.util.ValidateUtil;

public final class SentNotification implements Parcelable, NotificationTrigger {

    /**
     * Reads the fields in the same order writeToParcel writes them; adding or moving a field needs
     * the same change on both sides.
     */
    public static final Creator<SentNotification> CREATOR = new Creator<SentNotification>() {
        @Override
        public SentNotification createFromParcel(Parcel source) {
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

            // The constructor parameters run matchRange, handlerType, regionType, trigger,
            // dwellingMinutes, unlike the read order, so the arguments are rearranged here;
            // parcelled values with a null or empty id, matchId, trigger, handlerType or
            // regionType fail the constructor's checks.
            return new SentNotification(id, matchId, message, data, geofenceLatitude,
                    geofenceLongitude, matchRange, handlerType, regionType, trigger, dwellingMinutes, dateSent,
                    dateOpened);
        }

        @Override
        public SentNotification[] newArray(int size) {
            return new SentNotification[size];
        }
    };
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
    /**
     * A negative value marks the notification as not opened; see isOpened.
     */
    private final long dateOpened;

    /**
     * 0 means the parcel carries no file descriptors or other special objects.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match CREATOR.createFromParcel field for field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(matchId);
        dest.writeString(message);
        dest.writeString(data);
        dest.writeDouble(geofenceLatitude);
        dest.writeDouble(geofenceLongitude);
        dest.writeString(trigger);
        dest.writeInt(dwellingMinutes);
        dest.writeInt(matchRange);
        dest.writeString(handlerType);
        dest.writeString(regionType);
        dest.writeLong(dateSent);
        dest.writeLong(dateOpened);
    }

    /**
     * id, matchId, trigger, handlerType and regionType must be non-null and non-empty, and message
     * and data must be non-null. ValidateUtil rejects other values. Coordinates, minutes, range and dates
     * are not checked.
     */
    public SentNotification(String id,
                     String matchId,
                     String message,
                     String data,
                     double geofenceLatitude,
                     double geofenceLongitude,
                     int matchRange,
                     String handlerType,
                     String regionType,
                     String trigger,
                     int dwellingMinutes,
                     long dateSent,
                     long dateOpened) {

        ValidateUtil.requireNotNullOrEmpty(id, "id");
        ValidateUtil.requireNotNullOrEmpty(matchId, "matchId");
        ValidateUtil.requireNotNull(message, "message");
        ValidateUtil.requireNotNull(data, "data");
        ValidateUtil.requireNotNullOrEmpty(trigger, "trigger");
        ValidateUtil.requireNotNullOrEmpty(handlerType, "handlerType");
        ValidateUtil.requireNotNullOrEmpty(regionType, "regionType");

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

    @Override
    public String getData() {
        return data;
    }

    @Override
    public int getDwellingMinutes() {
        return dwellingMinutes;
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
    public String getId() {
        return id;
    }

    @Override
    public String getMatchId() {
        return matchId;
    }

    @Override
    public int getMatchRange() {
        return matchRange;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String getHandlerType() {
        return handlerType;
    }

    @Override
    public String getRegionType() {
        return regionType;
    }

    @Override
    public String getTrigger() {
        return trigger;
    }

    public long getDateSent() {
        return dateSent;
    }

    public long getDateOpened() {
        return dateOpened;
    }

    /**
     * For example, dateOpened -1 gives false, while 0 or a real timestamp gives true.
     */
    public boolean isOpened() {
        return dateOpened >= 0;
    }

    /**
     * Double.compare makes NaN coordinates equal to each other and keeps 0.0 distinct from -0.0,
     * which agrees with the bit patterns hashed in hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SentNotification other = (SentNotification) o;

        if (Double.compare(other.geofenceLatitude, geofenceLatitude) != 0) {
            return false;
        }
        if (Double.compare(other.geofenceLongitude, geofenceLongitude) != 0) {
            return false;
        }
        if (dwellingMinutes != other.dwellingMinutes) {
            return false;
        }
        if (matchRange != other.matchRange) {
            return false;
        }
        if (dateSent != other.dateSent) {
            return false;
        }
        if (dateOpened != other.dateOpened) {
            return false;
        }
        // id, matchId, message, data, trigger, handlerType and regionType are non-null after the
        // constructor's checks.
        if (!id.equals(other.id)) {
            return false;
        }
        if (!matchId.equals(other.matchId)) {
            return false;
        }
        if (!message.equals(other.message)) {
            return false;
        }
        if (!data.equals(other.data)) {
            return false;
        }
        if (!trigger.equals(other.trigger)) {
            return false;
        }
        if (!handlerType.equals(other.handlerType)) {
            return false;
        }
        return regionType.equals(other.regionType);
    }

    /**
     * Uses the same fields as equals, so equal objects hash alike. A long is folded by XOR-ing its
     * high and low 32 bits. For example, dateOpened -1 is 0xFFFFFFFFFFFFFFFF, which XOR
     * 0x00000000FFFFFFFF gives 0xFFFFFFFF00000000, and the int cast keeps 0.
     */
    @Override
    public int hashCode() {
        int result;
        long temp;
        result = id.hashCode();
        result = 31 * result + matchId.hashCode();
        result = 31 * result + message.hashCode();
        result = 31 * result + data.hashCode();
        temp = Double.doubleToLongBits(geofenceLatitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(geofenceLongitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + trigger.hashCode();
        result = 31 * result + dwellingMinutes;
        result = 31 * result + matchRange;
        result = 31 * result + handlerType.hashCode();
        result = 31 * result + regionType.hashCode();
        result = 31 * result + (int) (dateSent ^ (dateSent >>> 32));
        result = 31 * result + (int) (dateOpened ^ (dateOpened >>> 32));
        return result;
    }

}
