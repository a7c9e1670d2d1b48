/*
 * Carries an event upload without a notification request. It holds a device id, the events, an
 * optional advertising id and opt-out flag, and segmentation properties, all final and stored as
 * passed. It offers exactly the StoreEvents getters and nothing more.
 */
package com.calravik.retail.android.internal.model.commands;

import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;
import java.util.Map;

public final class StoreEventsCommand implements StoreEvents {
    private final String deviceId;
    private final Collection<EventMessage> events;

    private final Option<String> advertisingId;
    private final Option<Boolean> advertisingOptOut;

    private final Map<String, String> segmentationProperties;

    /**
     * No argument is checked or copied, so the properties map given here is the same object that
     * getSegmentationProperties returns.
     */
    public StoreEventsCommand(String deviceId, Collection<EventMessage> events, Option<String> advertisingId, Option<Boolean> advertisingOptOut, Map<String, String> properties) {
        this.deviceId = deviceId;
        this.events = events;
        this.advertisingId = advertisingId;
        this.advertisingOptOut = advertisingOptOut;
        this.segmentationProperties = properties;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public Collection<EventMessage> getEvents() {
        return events;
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
}
