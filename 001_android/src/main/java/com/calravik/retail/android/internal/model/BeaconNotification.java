/*
 * Beacon-triggered kind of Notification. It adds a major id and an optional minor id to the fields
 * inherited from the abstract base, and it sets every inherited field in a single constructor. It
 * also defines equality, hashing and a debug string over the stored values. Equality compares the
 * fields null-safely, and the hash folds them in with the usual multiply-by-31 chain.
 */
package com.calravik.retail.android.internal.model;

import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.StringUtil;

import java.util.List;

/**
 * Immutable class holding the POJO representation of a Plot API beacon object.
 */
public final class BeaconNotification extends Notification {
    private final int majorId;
    /**
     * Wrapped in Option so that a beacon can carry no minor id; the hash and the debug string read
     * it through isEmpty and get.
     */
    private final Option<Integer> minorId;

    /**
     * Assigns the protected base fields directly, because Notification has no constructor for
     * them; the lists are kept as the given references, not copied.
     */
    public BeaconNotification(String id, int majorId, Option<Integer> minorId, String message, List<Timespan> timespans,
            String data, int matchRange, boolean triggerOnExit, int dwellingMinutes, List<Cooldown> cooldownGroups,
            boolean isLandingPageNotification, boolean isGeotrigger, boolean isAppLinkNotification,
            List<String> segmentationIds, List<ClientSegmentationProperty> segmentationProperties) {
        this.id = id;
        this.majorId = majorId;
        this.minorId = minorId;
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

    public int getMajorId() {
        return majorId;
    }

    public Option<Integer> getMinorId() {
        return minorId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so only another BeaconNotification can be equal,
        // never a GeofenceNotification with the same shared fields.
        if (o == null || getClass() != o.getClass()) return false;

        BeaconNotification that = (BeaconNotification) o;

        if (dwellingMinutes != that.dwellingMinutes) return false;
        if (matchRange != that.matchRange) return false;
        if (triggerOnExit != that.triggerOnExit) return false;
        // Each reference field uses the same null-safe pattern: two nulls match, a single null
        // does not, and otherwise equals decides.
        if (data != null ? !data.equals(that.data) : that.data != null) return false;
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (majorId != that.majorId) return false;
        if (minorId != null ? !minorId.equals(that.minorId) : that.minorId != null) return false;
        if (message != null ? !message.equals(that.message) : that.message != null) return false;
        if (timespans != null ? !timespans.equals(that.timespans) : that.timespans != null) return false;
        if (cooldownGroups != null ? !cooldownGroups.equals(that.cooldownGroups) : that.cooldownGroups != null)
            return false;
        if (isLandingPageNotification != that.isLandingPageNotification) return false;
        if (isGeotrigger != that.isGeotrigger) return false;
        if (isAppLinkNotification != that.isAppLinkNotification) return false;
        if (segmentationIds != null ? !segmentationIds.equals(that.segmentationIds) : that.segmentationIds != null)
            return false;
        // Returns true only when the segmentation properties are both null or equal; this is the
        // last check, reached after every other field has matched.
        return !(segmentationProperties != null ? !segmentationProperties.equals(that.segmentationProperties)
                : that.segmentationProperties != null);

    }

    @Override
    public int hashCode() {
        // A null id seeds the chain with 0. Each later step multiplies by 31 and adds the next
        // field's hash, and int overflow wraps silently, which does not matter for a hash.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + majorId;
        // An empty minorId and a minorId of 0 both add 0; for example, with running result r, a
        // minor id of 7 gives 31 * r + 7.
        result = 31 * result + (minorId.isEmpty() ? 0 : minorId.get());
        result = 31 * result + (message != null ? message.hashCode() : 0);
        result = 31 * result + (timespans != null ? timespans.hashCode() : 0);
        result = 31 * result + (data != null ? data.hashCode() : 0);
        result = 31 * result + matchRange;
        // Booleans contribute 1 for true and 0 for false.
        result = 31 * result + (triggerOnExit ? 1 : 0);
        result = 31 * result + dwellingMinutes;
        result = 31 * result + (cooldownGroups != null ? cooldownGroups.hashCode() : 0);
        result = 31 * result + (isLandingPageNotification ? 1 : 0);
        result = 31 * result + (isGeotrigger ? 1 : 0);
        result = 31 * result + (segmentationIds != null ? segmentationIds.hashCode() : 0);
        result = 31 * result + (segmentationProperties != null ? segmentationProperties.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // An empty minorId prints nothing after "minorId=". Timespans and cooldown groups go
        // through StringUtil.collectionToString, while the segmentation lists use their own
        // toString, and several numeric and boolean values are wrapped in single quotes.
        return "Beacon{" +
                "id='" + id + '\'' +
                ", majorId=" + majorId +
                ", minorId=" + (minorId.isEmpty() ? "" : minorId.get()) +
                ", message='" + message + '\'' +
                ", timespans=" + StringUtil.collectionToString(timespans) +
                ", data='" + data + '\'' +
                ", matchRange='" + matchRange + '\'' +
                ", triggerOnExit='" + triggerOnExit + '\'' +
                ", dwellingMinutes='" + dwellingMinutes + '\'' +
                ", cooldownGroups='" + StringUtil.collectionToString(cooldownGroups) + '\'' +
                ", landingPageNotification='" + isLandingPageNotification + '\'' +
                ", geotrigger='" + isGeotrigger + '\'' +
                ", isAppLinkNotification='" + isAppLinkNotification + '\'' +
                ", segmentationIds='" + segmentationIds + '\'' +
                ", segmentationProperties='" + segmentationProperties + '\'' +
                '}';
    }
}
