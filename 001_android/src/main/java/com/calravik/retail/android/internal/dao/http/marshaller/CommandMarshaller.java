/*
 * Turns the two outgoing command types into JSON request bodies. Each public method fills one
 * JSONObject and returns its text form, handing nested parts to the private helpers for location,
 * the event list and string maps. Optional command values are written only when present, so their
 * keys are left out rather than sent empty. Any JSONException is rethrown as the unchecked
 * MarshallerException, so callers need no checked handling.
 */
package com.calravik.retail.android.internal.dao.http.marshaller;

import com.calravik.retail.android.internal.model.Location;
import com.calravik.retail.android.internal.model.commands.EventMessage;
import com.calravik.retail.android.internal.model.commands.StoreEventsAndLoadNotificationsCommand;
import com.calravik.retail.android.internal.model.commands.StoreEventsCommand;

import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON marshaller for commands submitted to the service.
 */
public final class CommandMarshaller {
  private CommandMarshaller() {
    // Non-instantiable.
  }

  /**
   * Always writes device id, location, accuracy, events and capabilities. Beacon notification
   * version, advertising id, opt-out flag and segmentation properties are written only when the
   * command holds them.
   */
  public static String marshallStoreEventsAndLoadNotificationsCommand(
      StoreEventsAndLoadNotificationsCommand command) {
    final JSONObject object = new JSONObject();

    try {
      object.put("deviceId", command.getDeviceId());
      object.put("location", marshallLocation(command.getLocation()));
      object.put("accuracy", command.getAccuracy());
      object.put("events", marshallEventMessages(command.getEvents()));

      // get() is called only after the emptiness check, so an absent value never reaches get().
      if (!command.getBeaconNotificationVersion().isEmpty()) {
        object.put("beaconNotificationVersion", command.getBeaconNotificationVersion().get());
      }

      if (!command.getAdvertisingId().isEmpty()) {
        object.put("advertisingId", command.getAdvertisingId().get());
      }

      if (!command.getAdvertisingOptOut().isEmpty()) {
        object.put("advertisingOptOut", command.getAdvertisingOptOut().get());
      }

      if (!command.getSegmentationProperties().isEmpty()) {
        object.put("segmentationProperties", marshallMap(command.getSegmentationProperties()));
      }

      object.put("capabilities", new JSONArray(command.getCapabilities()));
    } catch (JSONException e) {
      throw new MarshallerException(e);
    }

    return object.toString();
  }

  /**
   * Same shape as the combined command, minus location, accuracy, beacon notification version and
   * capabilities. Only device id and events are always written.
   */
  public static String marshallStoreEventsCommand(StoreEventsCommand command) {
    final JSONObject object = new JSONObject();

    try {
      object.put("deviceId", command.getDeviceId());
      object.put("events", marshallEventMessages(command.getEvents()));

      if (!command.getAdvertisingId().isEmpty()) {
        object.put("advertisingId", command.getAdvertisingId().get());
      }

      if (!command.getAdvertisingOptOut().isEmpty()) {
        object.put("advertisingOptOut", command.getAdvertisingOptOut().get());
      }

      if (!command.getSegmentationProperties().isEmpty()) {
        object.put("segmentationProperties", marshallMap(command.getSegmentationProperties()));
      }
    } catch (JSONException e) {
      throw new MarshallerException(e);
    }

    return object.toString();
  }

  private static JSONObject marshallLocation(Location location) throws JSONException {
    final JSONObject object = new JSONObject();
    object.put("latitude", location.getLatitude());
    object.put("longitude", location.getLongitude());
    return object;
  }

  /**
   * Keeps the collection's iteration order. An empty collection gives an empty JSON array; the
   * events key is still written.
   */
  private static JSONArray marshallEventMessages(Collection<EventMessage> messages)
      throws JSONException {
    final JSONArray result = new JSONArray();

    for (EventMessage message : messages) {
      result.put(marshallEventMessage(message));
    }

    return result;
  }

  /**
   * The extra key is always written, as a nested object built from the message's string map.
   */
  private static JSONObject marshallEventMessage(EventMessage message) throws JSONException {
    final JSONObject object = new JSONObject();

    object.put("localId", message.getLocalId());
    object.put("eventType", message.getEventType());
    object.put("secondsAgo", message.getSecondsAgo());
    object.put("extra", marshallMap(message.getExtra()));
    return object;
  }

  /**
   * Each map entry becomes one string property of a flat object, and an empty map yields an empty
   * object.
   */
  private static JSONObject marshallMap(Map<String, String> map) throws JSONException {
    final JSONObject object = new JSONObject();

    for (Map.Entry<String, String> entry : map.entrySet()) {
      object.put(entry.getKey(), entry.getValue());
    }

    return object;
  }
}
