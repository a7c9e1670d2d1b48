/*
 * Carries an event upload that also asks for notifications. To what StoreEvents exposes it adds
 * the device location, its accuracy, an optional beacon notification version and a collection of
 * capability names. All fields are final and set once in the constructor, which stores the
 * collections and map as given. The static string constants name capabilities, and
 * DEFAULT_CAPABILITIES gathers a fixed selection of them that callers can pass in.
 */
package com.calravik.retail.android.internal.model.commands;

import com.calravik.retail.android.internal.model.Location;
import com.calravik.retail.android.internal.util.Option;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class StoreEventsAndLoadNotificationsCommand implements StoreEvents {
    public static final String VERSION_2_RESPONSE = "version2response";
    public static final String REGION_EXIT = "regionExit";
    public static final String COOLDOWN_GROUPS = "cooldownGroups";
    public static final String COOLDOWN_OVERRIDE = "cooldownOverride";
    public static final String BEACON = "beacon";
    public static final String LANDING_PAGE = "landingPage";
    public static final String RESENDABILITY = "resendability";
    public static final String GEOTRIGGER = "geotrigger";
    public static final String SUSPEND = "suspend";
    public static final String APPLINK = "applink";
    public static final String SEGMENTATION_IDS = "segmentationIds";

    /**
     * Built once in the static block below and read-only afterwards. The constructor never reads
     * it, so it only takes effect when a caller passes it as the capabilities argument.
     */
    public static final List<String> DEFAULT_CAPABILITIES;

    static {
        List<String> tmpCaps = new ArrayList<String>(6);
        tmpCaps.add(VERSION_2_RESPONSE);
        tmpCaps.add(REGION_EXIT);
        tmpCaps.add(COOLDOWN_GROUPS);
        tmpCaps.add(COOLDOWN_OVERRIDE);
        tmpCaps.add(LANDING_PAGE);
        tmpCaps.add(RESENDABILITY);
        tmpCaps.add(GEOTRIGGER);
        tmpCaps.add(SUSPEND);
        tmpCaps.add(APPLINK);
        tmpCaps.add(SEGMENTATION_IDS);

        // Wrapping the list in an unmodifiable view makes add or remove through
        // DEFAULT_CAPABILITIES throw UnsupportedOperationException, so no caller can change the
        // list that other callers see.
        DEFAULT_CAPABILITIES = Collections.unmodifiableList(tmpCaps);
    }

    private final String deviceId;
    private final Collection<EventMessage> events;

    private final Location location;
    private final float accuracy;

    private final Option<String> advertisingId;
    private final Option<Boolean> advertisingOptOut;

    private final Map<String, String> segmentationProperties;
    private final Collection<String> capabilities;
    private final Option<Long> beaconNotificationVersion;

    /**
     * Parameter order differs from field order: beaconNotificationVersion comes fifth, before the
     * advertising options, and properties becomes segmentationProperties. Positional calls must
     * follow this signature exactly, since several neighbouring parameters share types.
     */
    public StoreEventsAndLoadNotificationsCommand(String deviceId, Collection<EventMessage> events, Location location, float accuracy, Option<Long> beaconNotificationVersion, Option<String> advertisingId, Option<Boolean> advertisingOptOut, Map<String, String> properties, Collection<String> capabilities) {
        this.deviceId = deviceId;
        this.events = events;
        this.location = location;
        this.accuracy = accuracy;
        this.advertisingId = advertisingId;
        this.advertisingOptOut = advertisingOptOut;
        this.segmentationProperties = properties;
        this.beaconNotificationVersion = beaconNotificationVersion;
        this.capabilities = capabilities;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public Collection<EventMessage> getEvents() {
        return events;
    }

    public Location getLocation() {
        return location;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public Option<Long> getBeaconNotificationVersion() {
        return beaconNotificationVersion;
    }

    public Option<String> getAdvertisingId() {
        return advertisingId;
    }

    public Option<Boolean> getAdvertisingOptOut() {
        return advertisingOptOut;
    }

    public Map<String, String> getSegmentationProperties() {
        return segmentationProperties;
    }

    public Collection<String> getCapabilities() {
        return capabilities;
    }
}
