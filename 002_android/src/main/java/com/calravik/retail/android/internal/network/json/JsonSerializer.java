/*
 * Turns the two outgoing request types into JSON text for the network layer. Each public method
 * builds one JSONObject. Required fields are written directly, and optional fields are added only
 * when their Optional is not empty, so an absent value gives a missing key rather than a null.
 * Nested parts go through the private helpers: the location becomes a latitude/longitude object,
 * each event becomes an object carrying its extras map, and extras maps become flat
 * string-to-string objects. Any JSONException raised while building is rethrown as the unchecked
 * JsonFormatException, so callers get either a complete string or an exception.
 */
package com.calravik.retail.android.internal.network.json;

import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.request.DeviceUpdateRequest;
import com.calravik.retail.android.internal.model.request.Event;
import com.calravik.retail.android.internal.model.request.EventsUpdateRequest;

import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonSerializer {

    /**
     * Builds the full device payload. Identity, position, accuracy, queued events and capabilities
     * are always written, while the notification version, advertising fields and segmentation
     * properties appear only when present.
     */
    public static String serializeDeviceUpdate(final DeviceUpdateRequest update) {
        JSONObject object = new JSONObject();
        try {
            object.put("deviceId", update.getDeviceId());
            object.put("location", serializeLocation(update.getLocation()));
            object.put("accuracy", update.getAccuracy());
            object.put("events", serializeEvents(update.getEvents()));

            // Optional fields are guarded by isEmpty so the key is left out entirely instead of
            // being sent with an empty value.
            if (!update.getBeaconNotificationVersion().isEmpty()) {
                object.put("beaconNotificationVersion", update.getBeaconNotificationVersion().get());
            }

            if (!update.getAdvertisingId().isEmpty()) {
                object.put("advertisingId", update.getAdvertisingId().get());
            }

            if (!update.getAdvertisingOptOut().isEmpty()) {
                object.put("advertisingOptOut", update.getAdvertisingOptOut().get());
            }

            if (!update.getSegmentationProperties().isEmpty()) {
                object.put("segmentationProperties", serializeExtras(update.getSegmentationProperties()));
            }

            object.put("capabilities", new JSONArray(update.getCapabilities()));
        } catch (JSONException e) {
            // Wrapping keeps the signature free of checked exceptions; a failure such as a
            // non-finite number passed to put ends here.
            throw new JsonFormatException(e);
        }
        return object.toString();
    }

    /**
     * Uses the same shape as serializeDeviceUpdate without location, accuracy, notification
     * version and capabilities. It carries only the device id, the events and the optional
     * advertising and segmentation fields.
     */
    public static String serializeEventsUpdate(final EventsUpdateRequest update) {
        JSONObject object = new JSONObject();
        try {
            object.put("deviceId", update.getDeviceId());
            object.put("events", serializeEvents(update.getEvents()));

            if (!update.getAdvertisingId().isEmpty()) {
                object.put("advertisingId", update.getAdvertisingId().get());
            }

            if (!update.getAdvertisingOptOut().isEmpty()) {
                object.put("advertisingOptOut", update.getAdvertisingOptOut().get());
            }

            if (!update.getSegmentationProperties().isEmpty()) {
                object.put("segmentationProperties", serializeExtras(update.getSegmentationProperties()));
            }

        } catch (JSONException e) {
            throw new JsonFormatException(e);
        }
        return object.toString();
    }

    private static JSONObject serializeLocation(final GeoPoint location) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("latitude", location.getLatitude());
        object.put("longitude", location.getLongitude());
        return object;
    }

    private static JSONArray serializeEvents(final Collection<Event> events) throws JSONException {
        JSONArray array = new JSONArray();
        for (Event event : events) {
            array.put(serializeEvent(event));
        }
        return array;
    }

    private static JSONObject serializeEvent(final Event event) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("localId", event.getLocalId());
        object.put("eventType", event.getEventType());
        object.put("secondsAgo", event.getSecondsAgo());
        object.put("extra", serializeExtras(event.getExtra()));
        return object;
    }

    /**
     * Copies each entry as a string property. Because org.json's put removes the key when given a
     * null value, an entry whose value is null is left out rather than sent as JSON null. An empty
     * map yields an empty object.
     */
    private static JSONObject serializeExtras(final Map<String, String> extras) throws JSONException {
        JSONObject object = new JSONObject();
        for (Map.Entry<String, String> extra : extras.entrySet()) {
            object.put(extra.getKey(), extra.getValue());
        }
        return object;
    }
}
