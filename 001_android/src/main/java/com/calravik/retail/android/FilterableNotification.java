/*
 * Value object describing one notification so it can be filtered before being shown. It holds
 * identifiers, message and data, geofence position and range, handler type, trigger, icon and
 * colour, a test flag and an optional ready-made Android Notification. The public constructors
 * produce test instances with handler type "regular" and zero icon and colour, while the
 * package-level FACTORY builds non-test instances from the internal model Notification. It is
 * Parcelable, so writeToParcel and CREATOR must agree field for field, and equality and hashing
 * rest only on id and matchId.
 */
package com.calravik.retail.android;

import android.app.Notification;
import android.os.Parcel;
import android.os.Parcelable;

import com.calravik.retail.android.internal.model.Location;
import com.calravik.retail.android.internal.util.FilterableNotificationFactory;

/**
 * Representation of a Plot Notification to use for filtering the notification
 * list.
 */
public final class FilterableNotification implements Parcelable, NotificationTrigger {
    /**
     * Must be non-null, because equals and hashCode call methods on it without a null check.
     */
    private final String id;
    /**
     * May be null; two instances with the same id and a null matchId are equal.
     */
    private final String matchId;
    /**
     * Message and data are mutable but play no part in equals or hashCode, so changing them keeps
     * an instance's place in a HashSet or HashMap.
     */
    private String message;
    private String data;

    /**
     * Zero when built through a public constructor; set by FACTORY or by the setters.
     */
    private int notificationSmallIcon;
    private int notificationAccentColor;

    /**
     * Double.NaN when the source notification has no location; getRegionType reads a NaN latitude
     * as a beacon.
     */
    private final double geofenceLatitude;
    private final double geofenceLongitude;
    private final int matchRange;

    private final String handlerType; // "regular", "landingPage" or "appLink"

    private final String trigger; // "enter", "exit" or "dwelling"
    private final int dwellingMinutes;

    /**
     * True for instances from the public constructors and false for FACTORY ones; no getter
     * exposes it, only FACTORY.isTestNotification.
     */
    private final boolean isTestNotification;

    // nullable: custom notification instead of message
    private Notification notification = null;

    /**
     * Test-instance shortcut that fixes matchRange at 200.
     */
    public FilterableNotification(String id,
                                  String matchId,
                                  String message,
                                  String data,
                                  double geofenceLatitude,
                                  double geofenceLongitude,
                                  String trigger,
                                  int dwellingMinutes) {
        this(id,
             matchId,
             message,
             data,
             geofenceLatitude,
             geofenceLongitude,
             200,
             "regular",
             trigger,
             dwellingMinutes,
             0,
             0,
             true);
    }

    /**
     * Same as the constructor above, but the caller chooses matchRange.
     */
    public FilterableNotification(String id,
                                  String matchId,
                                  String message,
                                  String data,
                                  double geofenceLatitude,
                                  double geofenceLongitude,
                                  int matchRange,
                                  String trigger,
                                  int dwellingMinutes) {
        this(id,
             matchId,
             message,
             data,
             geofenceLatitude,
             geofenceLongitude,
             matchRange,
             "regular",
             trigger,
             dwellingMinutes,
             0,
             0,
             true);
    }

    /**
     * The only constructor that sets handler type, icon, colour and test flag, and both CREATOR
     * and FACTORY go through it; notification is never set here.
     */
    private FilterableNotification(String id,
                                   String matchId,
                                   String message,
                                   String data,
                                   double geofenceLatitude,
                                   double geofenceLongitude,
                                   int matchRange,
                                   String handlerType,
                                   String trigger,
                                   int dwellingMinutes,
                                   int notificationSmallIcon,
                                   int notificationAccentColor,
                                   boolean isTestNotification) {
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
        this.isTestNotification = isTestNotification;
        this.notificationSmallIcon = notificationSmallIcon;
        this.notificationAccentColor = notificationAccentColor;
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
    public String getMessage() {
        return message;
    }

    @Override
    public String getHandlerType() {
        return handlerType;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * Null unless setNotification has been called; a non-null value is carried through parcelling.
     */
    public Notification getNotification() {
        return notification;
    }

    public void setNotification(Notification notification) {
        this.notification = notification;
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

    public int getNotificationSmallIcon() {
        return notificationSmallIcon;
    }

    public int getNotificationAccentColor() {
        return notificationAccentColor;
    }

    public void setNotificationAccentColor(int notificationAccentColor) {
        this.notificationAccentColor = notificationAccentColor;
    }

    public void setNotificationSmallIcon(int notificationSmallIcon) {
        this.notificationSmallIcon = notificationSmallIcon;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is a contract, because createFromParcel reads the same fields in exactly
        // this sequence; adding or moving a field means changing both.
        dest.writeString(this.id);
        dest.writeString(this.matchId);
        dest.writeString(this.message);
        dest.writeString(this.data);
        dest.writeDouble(this.geofenceLatitude);
        dest.writeDouble(this.geofenceLongitude);
        dest.writeInt(this.matchRange);
        dest.writeString(this.handlerType);
        dest.writeString(this.trigger);
        dest.writeInt(this.dwellingMinutes);
        dest.writeInt(this.notificationSmallIcon);
        dest.writeInt(this.notificationAccentColor);
        dest.writeInt(this.isTestNotification ? 1 : 0);

        // A 1/0 marker comes before the optional Notification so the reader knows whether a
        // Parcelable follows.
        if (notification != null) {
            dest.writeInt(1);
            dest.writeParcelable(notification, 0);
        } else {
            dest.writeInt(0);
        }
    }

    public static final Parcelable.Creator<FilterableNotification> CREATOR =
            new Parcelable.Creator<FilterableNotification>() {
                @Override
                public FilterableNotification createFromParcel(Parcel source) {
                    // Java evaluates arguments left to right, so each read lines up with the write
                    // at the same position in writeToParcel; the thirteenth value turns 1 back
                    // into true.
                    FilterableNotification n = new FilterableNotification(
                            source.readString(),
                            source.readString(),
                            source.readString(),
                            source.readString(),
                            source.readDouble(),
                            source.readDouble(),
                            source.readInt(),
                            source.readString(),
                            source.readString(),
                            source.readInt(),
                            source.readInt(),
                            source.readInt(),
                            source.readInt() == 1);

                    if (source.readInt() == 1) {
                        // Uses this class's ClassLoader to rebuild the custom Notification.
                        n.setNotification((Notification) source.readParcelable(FilterableNotification.class.getClassLoader()));
                    }

                    return n;
                }

                @Override
                public FilterableNotification[] newArray(int size) {
                    return new FilterableNotification[size];
                }
            };

    static final FilterableNotificationFactory FACTORY = new FilterableNotificationFactory() {
        @Override
        public FilterableNotification create(com.calravik.retail.android.internal.model.Notification notification, String matchId, int smallIcon, int accentColor) {
            // Converts an internal model Notification into a non-test FilterableNotification for
            // the given match, icon and colour.
            final Location location = notification.getLocation();
            final double latitude = location != null ? location.getLatitude() : Double.NaN;
            final double longitude = location != null ? location.getLongitude() : Double.NaN;
            String notificationHandlerType;
            // Landing page is checked before app link, so a notification flagged as both becomes
            // "landingPage", and one flagged as neither becomes "regular".
            if (notification.isLandingPageNotification()) {
                notificationHandlerType = "landingPage";
            } else if (notification.isAppLinkNotification()) {
                notificationHandlerType = "appLink";
            } else {
                notificationHandlerType = "regular";
            }
            String notificationTrigger;
            // Exit takes precedence: exit with 5 dwelling minutes gives "exit", not exit with 5
            // gives "dwelling", and 0 minutes gives "enter".
            if (notification.isTriggerOnExit()) {
                notificationTrigger = "exit";
            } else {
                notificationTrigger = notification.getDwellingMinutes() > 0 ? "dwelling" : "enter";
            }
            return new FilterableNotification(notification.getId(),
                                              matchId,
                                              notification.getMessage(),
                                              notification.getData(),
                                              latitude,
                                              longitude,
                                              notification.getMatchRange(),
                                              notificationHandlerType,
                                              notificationTrigger,
                                              notification.getDwellingMinutes(),
                                              smallIcon,
                                              accentColor,
                                              false);
        }

        @Override
        public boolean isTestNotification(FilterableNotification filterableNotification) {
            return filterableNotification.isTestNotification;
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class comparison, so only another FilterableNotification can be equal.
        if (o == null || !FilterableNotification.class.equals(o.getClass())) {
            return false;
        }
        final FilterableNotification that = (FilterableNotification) o;
        // For example, id "a" with a null matchId equals id "a" with a null matchId, but not id
        // "a" with matchId "m".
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
        // Consistent with equals, because equal ids and matchIds give equal strings. Different
        // pairs can still collide: id "ab" with matchId "c" and id "a" with "bc" both hash "abc",
        // and equals then tells them apart.
        return matchId != null ? (this.id + this.matchId).hashCode() : this.id.hashCode();
    }

    @Override
    public String getRegionType() {
        // Only latitude is tested; FACTORY sets both coordinates to NaN together when there is no
        // location.
        return Double.isNaN(geofenceLatitude) ? "beacon" : "geofence";
    }

    @Override
    public String toString() {
        // Prints a placeholder instead of the custom Notification's contents, and leaves out
        // coordinates, range and handler type.
        String customNotification = "null";
        if (notification != null) {
            customNotification = "[notification]";
        }

        return String.format("FilterableNotification(id = %s, matchId = %s, message = %s, data = %s, notification = %s, trigger = %s)",
                             id, matchId, message, data, customNotification, trigger);
    }
}
