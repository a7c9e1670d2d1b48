/*
 * Read-only view that both event-upload commands implement: a device id, the events, optional
 * advertising details and segmentation properties.
 */
package com.calravik.retail.android.internal.model.commands;

import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;
import java.util.Map;

public interface StoreEvents {
    String getDeviceId();

    Collection<EventMessage> getEvents();

    Option<String> getAdvertisingId();

    Option<Boolean> getAdvertisingOptOut();

    Map<String, String> getSegmentationProperties();
}
