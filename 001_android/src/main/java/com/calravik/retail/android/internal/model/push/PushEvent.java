/*
 * Value object for a push payload that can add or delete geofence and beacon notifications under a
 * public token. Each list is wrapped in Option, so a list that is absent differs from one that is
 * present but empty. equals, hashCode and toString all cover the same five fields. Equality
 * requires the same runtime class, so an instance of a subclass never equals a plain PushEvent.
 */
package com.calravik.retail.android.internal.model.push;

import com.calravik.retail.android.internal.model.BeaconNotification;
import com.calravik.retail.android.internal.model.GeofenceNotification;
import com.calravik.retail.android.internal.util.Option;

import java.util.List;

public class PushEvent {
    private final String publicToken;
    private final Option<List<GeofenceNotification>> geofenceNotifications;
    private final Option<List<BeaconNotification>> beaconNotifications;
    private final Option<List<String>> deletedGeofenceNotifications;
    private final Option<List<String>> deletedBeaconNotifications;

    public PushEvent(String publicToken, Option<List<GeofenceNotification>> geofenceNotifications, Option<List<BeaconNotification>> beaconNotifications, Option<List<String>> deletedGeofenceNotifications, Option<List<String>> deletedBeaconNotifications) {
        this.publicToken = publicToken;
        this.geofenceNotifications = geofenceNotifications;
        this.beaconNotifications = beaconNotifications;
        this.deletedGeofenceNotifications = deletedGeofenceNotifications;
        this.deletedBeaconNotifications = deletedBeaconNotifications;
    }

    public String getPublicToken() {
        return publicToken;
    }

    public Option<List<GeofenceNotification>> getGeofenceNotifications() {
        return geofenceNotifications;
    }

    public Option<List<BeaconNotification>> getBeaconNotifications() {
        return beaconNotifications;
    }

    public Option<List<String>> getDeletedGeofenceNotifications() {
        return deletedGeofenceNotifications;
    }

    public Option<List<String>> getDeletedBeaconNotifications() {
        return deletedBeaconNotifications;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof keeps equals symmetric if subclasses
        // exist: a subclass instance and a base instance compare unequal in both directions.
        if (o == null || getClass() != o.getClass()) return false;

        PushEvent pushEvent = (PushEvent) o;

        // publicToken is dereferenced without a null check, here and in hashCode. A PushEvent
        // built with a null token therefore throws NullPointerException when it is compared or
        // hashed.
        if (!publicToken.equals(pushEvent.publicToken)) return false;
        // The Option fields are compared null-safely. Two nulls match, one null against a value
        // does not, and otherwise Option.equals decides.
        if (geofenceNotifications != null ? !geofenceNotifications.equals(pushEvent.geofenceNotifications) : pushEvent.geofenceNotifications != null)
            return false;
        if (beaconNotifications != null ? !beaconNotifications.equals(pushEvent.beaconNotifications) : pushEvent.beaconNotifications != null)
            return false;
        if (deletedGeofenceNotifications != null ? !deletedGeofenceNotifications.equals(pushEvent.deletedGeofenceNotifications) : pushEvent.deletedGeofenceNotifications != null)
            return false;
        return deletedBeaconNotifications != null ? deletedBeaconNotifications.equals(pushEvent.deletedBeaconNotifications) : pushEvent.deletedBeaconNotifications == null;
    }

    /**
     * Uses the same fields as equals, so equal events hash alike.
     */
    @Override
    public int hashCode() {
        // Each step multiplies the running value by 31 before adding the next field's hash, and
        // null fields add 0. Because of this, swapping two fields' values changes the result.
        int result = publicToken.hashCode();
        result = 31 * result + (geofenceNotifications != null ? geofenceNotifications.hashCode() : 0);
        result = 31 * result + (beaconNotifications != null ? beaconNotifications.hashCode() : 0);
        result = 31 * result + (deletedGeofenceNotifications != null ? deletedGeofenceNotifications.hashCode() : 0);
        return 31 * result + (deletedBeaconNotifications != null ? deletedBeaconNotifications.hashCode() : 0);
    }

    @Override
    public String toString() {
        // Each field is formatted with %s, which calls its toString, or prints null for a null
        // field.
        return String.format("PushEvent(publicToken = %s, geofenceNotifications = %s, beaconNotifications = %s, deletedGeofenceNotifications = %s, deletedBeaconNotifications = %s", publicToken, geofenceNotifications, beaconNotifications, deletedGeofenceNotifications, deletedBeaconNotifications);
    }


}
