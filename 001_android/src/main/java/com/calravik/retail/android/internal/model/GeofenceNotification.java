/*
 * Location-triggered kind of Notification. It adds a Location and overrides the base getLocation,
 * so the base's null default is replaced by this value. It sets every inherited field in one
 * constructor and defines equality, hashing and a debug string over the stored values. All three
 * walk the same field list as BeaconNotification, with the location in place of the beacon ids.
 */
package com.calravik.retail.android.internal.model;

import com.calravik.retail.android.internal.util.StringUtil;

import java.util.List;

/**
 * Immutable class holding the POJO representation of a Plot API Notification object.
 */
public final class GeofenceNotification extends Notification {
    /**
     * May be null; equals and hashCode both handle a null location.
     */
    private final Location location;

    /**
     * Assigns the protected base fields directly, because Notification has no constructor for
     * them; the lists and the location are kept as the given references, not copied.
     */
    public GeofenceNotification(String id, Location location, String message, List<Timespan> timespans, String data,
            int matchRange, boolean triggerOnExit, int dwellingMinutes, List<Cooldown> cooldownGroups,
            boolean isLandingPageNotification, boolean isGeotrigger, boolean isAppLinkNotification,
            List<String> segmentationIds, List<ClientSegmentationProperty> segmentationProperties) {
        this.id = id;
        this.location = location;
        this.message = message;
        this.timespans = timespans;
        this.data = data;
        this.matchRange = matchRange;
        this.triggerOnExit = triggerOnExit;
        this.dwellingMinutes = dwellingMinutes;
        this.cooldownGroups = cooldownGroups;
        this.isLandingPageNotification = isLandingPageNotification;
        this.isGeotrigger = isGeotrigger;
        this.isAppLinkNotification = isAppLinkNotification;
        this.segmentationIds = segmentationIds;
        this.segmentationProperties = segmentationProperties;
    }

    /**
     * Lets code that holds a plain Notification get the location without casting.
     */
    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires an exact class match, so a BeaconNotification with identical shared fields is
        // never equal to this one.
        if (o == null || getClass() != o.getClass()) return false;

        GeofenceNotification that = (GeofenceNotification) o;

        if (dwellingMinutes != that.dwellingMinutes) return false;
        if (matchRange != that.matchRange) return false;
        if (triggerOnExit != that.triggerOnExit) return false;
        // Reference fields use a null-safe pattern: two nulls match, a single null does not, and
        // otherwise equals decides.
        if (data != null ? !data.equals(that.data) : that.data != null) return false;
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (location != null ? !location.equals(that.location) : that.location != null) return false;
        if (message != null ? !message.equals(that.message) : that.message != null) return false;
        if (timespans != null ? !timespans.equals(that.timespans) : that.timespans != null) return false;
        if (cooldownGroups != null ? !cooldownGroups.equals(that.cooldownGroups) : that.cooldownGroups != null)
            return false;
        if (isLandingPageNotification != that.isLandingPageNotification) return false;
        if (isGeotrigger != that.isGeotrigger) return false;
        if (isAppLinkNotification != that.isAppLinkNotification) return false;
        if (segmentationIds != null ? !segmentationIds.equals(that.segmentationIds) : that.segmentationIds != null)
            return false;
        // True only if the segmentation properties are both null or equal, after every earlier
        // check has passed.
        return !(segmentationProperties != null ? !segmentationProperties.equals(that.segmentationProperties)
                : that.segmentationProperties != null);

    }

    @Override
    public int hashCode() {
        // A null id and a null location each add 0. Every step multiplies by 31 and adds the next
        // field, with int overflow wrapping. For example, an id hashing to 5 and a null location
        // give 5 * 31 + 0 = 155 before the message is folded in.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (location != null ? location.hashCode() : 0);
        result = 31 * result + (message != null ? message.hashCode() : 0);
        result = 31 * result + (timespans != null ? timespans.hashCode() : 0);
        result = 31 * result + (data != null ? data.hashCode() : 0);
        result = 31 * result + matchRange;
        // Booleans add 1 for true and 0 for false.
        result = 31 * result + (triggerOnExit ? 1 : 0);
        result = 31 * result + dwellingMinutes;
        result = 31 * result + (cooldownGroups != null ? cooldownGroups.hashCode() : 0);
        result = 31 * result + (isLandingPageNotification ? 1 : 0);
        result = 31 * result + (isGeotrigger ? 1 : 0);
        result = 31 * result + (isAppLinkNotification ? 1 : 0);
        result = 31 * result + (segmentationIds != null ? segmentationIds.hashCode() : 0);
        result = 31 * result + (segmentationProperties != null ? segmentationProperties.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Labelled "Notification{" rather than by the subclass name. The location uses its own
        // toString, timespans and cooldown groups go through StringUtil.collectionToString, and
        // numeric and boolean values appear in single quotes.
        return "Notification{" +
                "id='" + id + '\'' +
                ", location=" + location +
                ", message='" + message + '\'' +
                ", timespans=" + StringUtil.collectionToString(timespans) +
                ", data='" + data + '\'' +
                ", matchRange='" + matchRange + '\'' +
                ", triggerOnExit='" + triggerOnExit + '\'' +
                ", dwellingMinutes='" + dwellingMinutes + '\'' +
                ", cooldownGroups=" + StringUtil.collectionToString(cooldownGroups) +
                ", landingPageNotification='" + isLandingPageNotification + '\'' +
                ", geotrigger='" + isGeotrigger + '\'' +
                ", isAppLinkNotification='" + isAppLinkNotification + '\'' +
                ", segmentationIds='" + segmentationIds + '\'' +
                ", segmentationProperties='" + segmentationProperties + '\'' +
                '}';
    }
}
