/*
 * Immutable result of loading notifications. It holds the geofence notifications plus optional
 * settings: a cooldown override, beacon notifications with their version and UUID, a search
 * distance, a suspend interval and a store-events flag. Every field is final, set once in the
 * constructor and returned as stored.
 */
package com.calravik.retail.android.internal.model.responses;

import com.calravik.retail.android.internal.model.BeaconNotification;
import com.calravik.retail.android.internal.model.GeofenceNotification;
import com.calravik.retail.android.internal.util.Option;

import java.util.List;

public class LoadNotificationResponse {
    /**
     * This is a bare List rather than an Option, so it has no empty-Option state, while every
     * other field may be absent.
     */
    private final List<GeofenceNotification> geofenceNotifications;
    private final Option<Integer> cooldownOverride;
    private final Option<List<BeaconNotification>> beaconNotifications;
    private final Option<Long> beaconNotificationVersion;
    private final Option<String> beaconUuid;
    private final Option<Integer> notificationSearchDistance;
    private final Option<Integer> suspendInterval;
    private final Option<Boolean> storeEvents;

    /**
     * Arguments are stored without copies or checks, so a null or later-mutated list passed here
     * is exactly what the getters return.
     */
    public LoadNotificationResponse(List<GeofenceNotification> geofenceNotifications, Option<Integer> cooldownOverride, Option<List<BeaconNotification>> beaconNotifications, Option<Long> beaconNotificationVersion, Option<String> beaconUuid, Option<Integer> notificationSearchDistance, Option<Integer> suspendInterval, Option<Boolean> storeEvents) {
        this.geofenceNotifications = geofenceNotifications;
        this.cooldownOverride = cooldownOverride;

        this.beaconNotifications = beaconNotifications;
        this.beaconNotificationVersion = beaconNotificationVersion;
        this.beaconUuid = beaconUuid;

        this.notificationSearchDistance = notificationSearchDistance;
        this.suspendInterval = suspendInterval;
        this.storeEvents = storeEvents;
    }

    public List<GeofenceNotification> getGeofenceNotifications() {
        return this.geofenceNotifications;
    }

    public Option<Integer> getCooldownOverride() {
        return this.cooldownOverride;
    }

    /**
     * Beacon notifications, their version and the beacon UUID are three separate Options. Each can
     * be present or empty independently of the others.
     */
    public Option<List<BeaconNotification>> getBeaconNotifications() {
        return this.beaconNotifications;
    }

    public Option<Long> getBeaconNotificationVersion() {
        return this.beaconNotificationVersion;
    }

    public Option<String> getBeaconUuid() {
        return this.beaconUuid;
    }

    public Option<Integer> getNotificationSearchDistance() {
        return this.notificationSearchDistance;
    }

    public Option<Integer> getSuspendInterval() {
        return this.suspendInterval;
    }

    public Option<Boolean> getStoreEvents() {
        return this.storeEvents;
    }
}
