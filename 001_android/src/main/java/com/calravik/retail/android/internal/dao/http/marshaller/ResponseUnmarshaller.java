/*
 * Parses service JSON responses into model objects. Callers pass the response text to
 * unmarshallResponse for a plain success and error envelope. For a response that carries a result,
 * they call unmarshallTypedResponse with one of the public UnmarshallObjectResult constants, which
 * converts the nested result object. Those constants share private helpers for arrays, locations,
 * timespans, cooldowns and segmentation properties, and the response and push unmarshallers reuse
 * the notification unmarshallers. A missing required key or a malformed value surfaces as the
 * unchecked MarshallerException.
 */
package com.calravik.retail.android.internal.dao.http.marshaller;

import com.calravik.retail.android.internal.model.BeaconNotification;
import com.calravik.retail.android.internal.model.ClientSegmentationProperty;
import com.calravik.retail.android.internal.model.Cooldown;
import com.calravik.retail.android.internal.model.GeofenceNotification;
import com.calravik.retail.android.internal.model.Location;
import com.calravik.retail.android.internal.model.SegmentationOperator;
import com.calravik.retail.android.internal.model.Timespan;
import com.calravik.retail.android.internal.model.push.PushEvent;
import com.calravik.retail.android.internal.model.responses.LoadNotificationResponse;
import com.calravik.retail.android.internal.model.responses.ServiceResponse;
import com.calravik.retail.android.internal.model.responses.TypedServiceResponse;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.OptionHelper;
import com.calravik.retail.android.internal.util.Some;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON unmarshaller for responses coming from the service.
 */
public final class ResponseUnmarshaller {
  private ResponseUnmarshaller() {
    // Non-instantiable.
  }

  /**
   * Reads only the envelope. success is required, so a missing or non-boolean value fails.
   * errorMessage and errorCode fall back to null before OptionHelper.create wraps them.
   */
  public static ServiceResponse unmarshallResponse(String json) {
    try {
      final JSONObject object = new JSONObject(json);

      final boolean success = object.getBoolean("success");
      final Option<String> errorMessage = OptionHelper.create(object.optString("errorMessage", null));
      final Option<String> errorCode = OptionHelper.create(object.optString("errorCode", null));

      return new ServiceResponse(success, errorMessage, errorCode);
    } catch (JSONException e) {
      throw new MarshallerException(e);
    }
  }

  /**
   * Type U lets an unmarshaller of a subtype fill a response typed by its supertype. The result
   * key is optional: when present it is handed to the given unmarshaller and wrapped in Some, and
   * otherwise the result is None.
   */
  public static <T, U extends T> TypedServiceResponse<T> unmarshallTypedResponse(String json,
                                                                                 UnmarshallObjectResult<U> unmarshaller) {
    try {
      final JSONObject object = new JSONObject(json);

      final boolean success = object.getBoolean("success");
      final Option<String> errorMessage = OptionHelper.create(object.optString("errorMessage", null));
      final Option<String> errorCode = OptionHelper.create(object.optString("errorCode", null));

      final Option<T> result;

      // Only presence is checked here, so a result whose value is not a JSON object fails in
      // getJSONObject and becomes a MarshallerException.
      if (object.has("result")) {
        result = new Some<T>(unmarshaller.unmarshall(object.getJSONObject("result")));
      } else {
        result = None.getInstance();
      }

      return new TypedServiceResponse<T>(success, result, errorMessage, errorCode);
    } catch (JSONException e) {
      throw new MarshallerException(e);
    }
  }

  /**
   * Every element must be a JSON object. The first non-object element throws JSONException and
   * aborts the whole conversion. The output list keeps the array's order.
   */
  private static <T, U extends T> List<T> unmarshallArray(JSONArray array, UnmarshallObjectResult<U> unmarshaller)
      throws JSONException {
    List<T> resultList = new ArrayList<T>();

    for (int i = 0; i < array.length(); i++) {
      JSONObject obj = array.getJSONObject(i);
      resultList.add(unmarshaller.unmarshall(obj));
    }

    return resultList;
  }


  /**
   * The later-declared unmarshallers are read only when unmarshall runs, after class initialization,
   * so the declaration order of these fields does not matter.
   */
  public final static UnmarshallObjectResult<LoadNotificationResponse> VERSION_2_RESPONSE_UNMARSHALLER =
      new UnmarshallObjectResult<LoadNotificationResponse>() {
        // Only notifications is required. Each other field becomes Some when its key exists and is
        // not JSON null, and None otherwise.
        @Override
        public LoadNotificationResponse unmarshall(JSONObject o) throws JSONException {
          JSONArray geofenceNotifications = o.getJSONArray("notifications");
          List<GeofenceNotification> notificationList =
              unmarshallArray(geofenceNotifications, GEOFENCE_NOTIFICATION_UNMARSHALLER);

          Option<Integer> cooldownOverride;

          // For a cooldownOverride of 30 this yields Some(30), while a null or missing key yields
          // None.
          if (o.has("cooldownOverride") && !o.isNull("cooldownOverride")) {
            cooldownOverride = new Some<Integer>(o.getInt("cooldownOverride"));
          } else {
            cooldownOverride = None.getInstance();
          }

          Option<List<BeaconNotification>> beaconNotifications;

          // Unlike the scalar fields, beacons is tested only for presence, so an explicit null
          // here makes getJSONArray throw.
          if (o.has("beacons")) {
            JSONArray notifications = o.getJSONArray("beacons");
            List<BeaconNotification> beaconNotificationList =
                unmarshallArray(notifications, BEACON_NOTIFICATION_UNMARSHALLER);
            beaconNotifications = new Some<List<BeaconNotification>>(beaconNotificationList);
          } else {
            beaconNotifications = None.getInstance();
          }

          Option<Long> beaconNotificationVersion;

          if (o.has("beaconNotificationVersion") && !o.isNull("beaconNotificationVersion")) {
            beaconNotificationVersion = new Some<Long>(o.getLong("beaconNotificationVersion"));
          } else {
            beaconNotificationVersion = None.getInstance();
          }

          Option<String> beaconUuid;

          if (o.has("beaconUuid") && !o.isNull("beaconUuid")) {
            beaconUuid = new Some<String>(o.getString("beaconUuid"));
          } else {
            beaconUuid = None.getInstance();
          }

          Option<Integer> notificationSearchDistance;

          if (o.has("notificationSearchDistance") && !o.isNull("notificationSearchDistance")) {
            notificationSearchDistance = new Some<Integer>(o.getInt("notificationSearchDistance"));
          } else {
            notificationSearchDistance = None.getInstance();
          }

          Option<Integer> suspendInterval;

          if (o.has("suspendInterval") && !o.isNull("suspendInterval")) {
            suspendInterval = new Some<Integer>(o.getInt("suspendInterval"));
          } else {
            suspendInterval = None.getInstance();
          }

          Option<Boolean> storeEvents;

          if (o.has("storeEvents") && !o.isNull("storeEvents")) {
            storeEvents = new Some<>(o.getBoolean("storeEvents"));
          } else {
            storeEvents = None.getInstance();
          }

          return new LoadNotificationResponse(notificationList, cooldownOverride,
              beaconNotifications, beaconNotificationVersion, beaconUuid,
              notificationSearchDistance, suspendInterval, storeEvents);
        }
      };

  public final static UnmarshallObjectResult<PushEvent> PUSH_UNMARSHALLER =
      new UnmarshallObjectResult<PushEvent>() {
        // Only publicToken is required. The two notification lists and the two deleted-id lists
        // each become None when their key is absent. When an array is present but empty they
        // become Some of an empty list, so the two cases stay distinguishable.
        @Override
        public PushEvent unmarshall(JSONObject o) throws JSONException {
          String publicToken = o.getString("publicToken");
          Option<List<GeofenceNotification>> geofenceNotifications;

          if (o.has("geofenceNotifications")) {
            JSONArray notifications = o.getJSONArray("geofenceNotifications");
            List<GeofenceNotification> notificationList =
                unmarshallArray(notifications, GEOFENCE_NOTIFICATION_UNMARSHALLER);
            geofenceNotifications = new Some<List<GeofenceNotification>>(notificationList);
          } else {
            geofenceNotifications = None.getInstance();
          }

          Option<List<BeaconNotification>> beaconNotifications;

          if (o.has("beaconNotifications")) {
            JSONArray notifications = o.getJSONArray("beaconNotifications");
            List<BeaconNotification> beaconNotificationList = unmarshallArray(notifications,
                BEACON_NOTIFICATION_UNMARSHALLER);
            beaconNotifications = new Some<List<BeaconNotification>>(beaconNotificationList);
          } else {
            beaconNotifications = None.getInstance();
          }

          List<String> deleteGeofenceIds = new ArrayList<String>();
          // optJSONArray returns null both when the key is missing and when its value is not an
          // array, so either case gives None. The ids present are exposed as an unmodifiable list.
          JSONArray arr = o.optJSONArray("deletedGeofenceNotifications");
          Option<List<String>> deletedGeofenceNotifications;

          if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
              deleteGeofenceIds.add(arr.getString(i));
            }

            deletedGeofenceNotifications = new Some<List<String>>(Collections.unmodifiableList(deleteGeofenceIds));
          } else {
            deletedGeofenceNotifications = None.getInstance();
          }

          // The array variable is reused here. Deleted beacon ids follow the same rules as the
          // deleted geofence ids above.
          arr = o.optJSONArray("deletedBeaconNotifications");
          List<String> deleteBeaconIds = new ArrayList<String>();
          Option<List<String>> deletedBeaconNotifications;

          if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
              deleteBeaconIds.add(arr.getString(i));
            }

            deletedBeaconNotifications = new Some<List<String>>(Collections.unmodifiableList(deleteBeaconIds));
          } else {
            deletedBeaconNotifications = None.getInstance();
          }

          return new PushEvent(publicToken, geofenceNotifications,
              beaconNotifications, deletedGeofenceNotifications,
              deletedBeaconNotifications);
        }
      };

  public final static UnmarshallObjectResult<GeofenceNotification> GEOFENCE_NOTIFICATION_UNMARSHALLER =
      new UnmarshallObjectResult<GeofenceNotification>() {
        // Required keys are id, location, message, data, matchRange and trigger. The four list
        // keys are optional and default to empty lists.
        @Override
        public GeofenceNotification unmarshall(JSONObject o) throws JSONException {
          String id = o.getString("id");
          Location location = unmarshallLocation(o.getJSONObject("location"));
          String message = o.getString("message");
          String data = o.getString("data");
          int matchRange = o.getInt("matchRange");
          // trigger selects one of three cases. "exit" sets triggerOnExit, "dwelling" additionally
          // requires dwellingMinutes, and any other value leaves false and 0. For trigger
          // "dwelling" with dwellingMinutes 15, the result is triggerOnExit false and 15 minutes.
          boolean triggerOnExit = "exit".equals(o.getString("trigger"));
          int dwellingMinutes = "dwelling".equals(o.getString("trigger")) ?
              o.getInt("dwellingMinutes") : 0;

          // A missing handlerType becomes the empty string, which matches none of the three names,
          // so all three flags stay false. At most one flag can ever be true.
          String handlerType = o.has("handlerType") ? o.getString("handlerType") : "";
          boolean landingPageNotification = "landingPage".equals(handlerType);
          boolean geotrigger = "geotrigger".equals(handlerType);
          boolean applink = "applink".equals(handlerType);

          // Missing timespans leave the list empty. Each entry present must be a JSON object.
          List<Timespan> timespans = new ArrayList<Timespan>();
          JSONArray arr = o.optJSONArray("timespans");

          if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
              JSONObject obj = arr.getJSONObject(i);
              timespans.add(unmarshallTimespan(obj));
            }
          }

          // Each cooldown entry needs both group and seconds, so one incomplete entry fails the
          // whole notification.
          List<Cooldown> cooldownGroups = new ArrayList<Cooldown>();
          arr = o.optJSONArray("cooldownGroups");

          if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
              JSONObject obj = arr.getJSONObject(i);
              cooldownGroups.add(unmarshallCooldown(obj));
            }
          }

          // Segmentation ids are kept as strings in array order.
          List<String> segmentationIds = new ArrayList<String>();
          arr = o.optJSONArray("segmentationIds");

          if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
              segmentationIds.add(arr.getString(i));
            }
          }

          List<ClientSegmentationProperty> segmentationProperties = new ArrayList<ClientSegmentationProperty>();
          arr = o.optJSONArray("segmentationProperties");

          if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
              JSONObject obj = arr.getJSONObject(i);
              segmentationProperties.add(unmarshallSegmentationProperty(obj));
            }
          }

          return new GeofenceNotification(id, location, message, timespans,
              data, matchRange, triggerOnExit, dwellingMinutes, cooldownGroups,
              landingPageNotification, geotrigger, applink, segmentationIds, segmentationProperties);
        }
      };

  public final static UnmarshallObjectResult<BeaconNotification> BEACON_NOTIFICATION_UNMARSHALLER =
      new UnmarshallObjectResult<BeaconNotification>() {
        // Same layout as the geofence unmarshaller, except that a major id replaces the location
        // and the minor id is optional.
        @Override
        public BeaconNotification unmarshall(JSONObject o) throws JSONException {
          String id = o.getString("id");
          int majorId = o.getInt("majorId");
          Option<Integer> minorId;

          // Any JSONException from getInt, whether the key is missing or its value is not numeric,
          // is treated as no minor id.
          try {
            minorId = new Some<Integer>(o.getInt("minorId"));
          } catch (JSONException e) {
            // Minor id is not set
            minorId = None.getInstance();
          }

          String message = o.getString("message");
          String data = o.getString("data");
          int matchRange = o.getInt("matchRange");
          // Trigger and handler type follow the geofence rules: only "exit" sets triggerOnExit,
          // and only "dwelling" reads dwellingMinutes.
          boolean triggerOnExit = "exit".equals(o.getString("trigger"));
          int dwellingMinutes = "dwelling".equals(o.getString("trigger")) ?
              o.getInt("dwellingMinutes") : 0;

          String handlerType = o.has("handlerType") ? o.getString("handlerType") : "";
          boolean landingPageNotification = "landingPage".equals(handlerType);
          boolean geotrigger = "geotrigger".equals(handlerType);
          boolean applink = "applink".equals(handlerType);

          // The four optional lists are parsed exactly as in the geofence unmarshaller, each
          // element through the same helpers.
          List<Timespan> timespans = new ArrayList<Timespan>();
          JSONArray arr = o.optJSONArray("timespans");

          if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
              JSONObject obj = arr.getJSONObject(i);
              timespans.add(unmarshallTimespan(obj));
            }
          }

          List<Cooldown> cooldownGroups = new ArrayList<Cooldown>();
          arr = o.optJSONArray("cooldownGroups");

          if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
              JSONObject obj = arr.getJSONObject(i);
              cooldownGroups.add(unmarshallCooldown(obj));
            }
          }

          List<String> segmentationIds = new ArrayList<String>();
          arr = o.optJSONArray("segmentationIds");

          if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
              segmentationIds.add(arr.getString(i));
            }
          }

          List<ClientSegmentationProperty> segmentationProperties = new ArrayList<ClientSegmentationProperty>();
          arr = o.optJSONArray("segmentationProperties");

          if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
              JSONObject obj = arr.getJSONObject(i);
              segmentationProperties.add(unmarshallSegmentationProperty(obj));
            }
          }

          // The minor id reaches the constructor as an Option, while the major id is a plain int.
          return new BeaconNotification(id, majorId, minorId, message, timespans,
              data, matchRange, triggerOnExit, dwellingMinutes, cooldownGroups,
              landingPageNotification, geotrigger, applink, segmentationIds, segmentationProperties);
        }
      };

  /**
   * Both bounds are optional. A missing start or end becomes null before wrapping, while a present
   * but unparseable date throws MarshallerException from unmarshallDate.
   */
  private static Timespan unmarshallTimespan(JSONObject o) {
    String startDateString = o.optString("start", null);
    Date startDate = startDateString != null ? unmarshallDate(startDateString) : null;
    String endDateString = o.optString("end", null);
    Date endDate = endDateString != null ? unmarshallDate(endDateString) : null;
    return new Timespan(OptionHelper.create(startDate), OptionHelper.create(endDate));
  }

  /**
   * Both group and seconds are required, and a missing one aborts the enclosing notification.
   */
  private static Cooldown unmarshallCooldown(JSONObject o) throws JSONException {
    String cooldownGroup = o.getString("group");
    int cooldownSeconds = o.getInt("seconds");
    return new Cooldown(cooldownGroup, cooldownSeconds);
  }

  /**
   * Accepts two formats. A string ending in a literal Z, such as one ending T08:30:00Z, is parsed
   * with Z as text and the time zone fixed to UTC. Otherwise the trailing part must be a numeric
   * offset such as +0200, matched by the pattern letter Z. A new formatter is built on each call,
   * so no SimpleDateFormat instance is shared between threads.
   */
  public static Date unmarshallDate(String str) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);

    if (str.endsWith("Z")) {
      format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    try {
      return format.parse(str);
    } catch (ParseException e) {
      throw new MarshallerException(e);
    }
  }

  /**
   * Both coordinates are required, and a missing one throws JSONException.
   */
  private static Location unmarshallLocation(JSONObject object) throws JSONException {
    final double latitude = object.getDouble("latitude");
    final double longitude = object.getDouble("longitude");
    return new Location(latitude, longitude);
  }

  /**
   * All four keys are required. The operator text is mapped by unmarshallSegmentationOperator,
   * which reports an unknown operator as a MarshallerException rather than a JSONException.
   */
  private static ClientSegmentationProperty unmarshallSegmentationProperty(JSONObject object)
      throws JSONException {
    final String applicableSegmentationId = object.getString("segmentationId");
    final int occurrences = object.getInt("occurrences");
    final SegmentationOperator operator = unmarshallSegmentationOperator(object.getString("operator"));
    final int intervalSeconds = object.getInt("intervalSeconds");
    return new ClientSegmentationProperty(applicableSegmentationId, occurrences, operator, intervalSeconds);
  }

  /**
   * Matching is exact on the six comparison symbols. For example, ">=" maps to
   * GE_SEGMENTATION_OPERATOR, while " >=" with a leading space is rejected.
   */
  private static SegmentationOperator unmarshallSegmentationOperator(String operator)
      throws JSONException {
    if (operator.equals("=")) {
      return SegmentationOperator.EQ_SEGMENTATION_OPERATOR;
    } else if (operator.equals("!=")) {
      return SegmentationOperator.NE_SEGMENTATION_OPERATOR;
    } else if (operator.equals(">")) {
      return SegmentationOperator.GT_SEGMENTATION_OPERATOR;
    } else if (operator.equals(">=")) {
      return SegmentationOperator.GE_SEGMENTATION_OPERATOR;
    } else if (operator.equals("<")) {
      return SegmentationOperator.LT_SEGMENTATION_OPERATOR;
    } else if (operator.equals("<=")) {
      return SegmentationOperator.LE_SEGMENTATION_OPERATOR;
    } else {
      throw new MarshallerException("Unknown segmentation operator: " + operator);
    }
  }

  /**
   * Strategy used by unmarshallTypedResponse and unmarshallArray to convert one JSON object into a
   * model value. Implementations report missing or mistyped keys by throwing JSONException.
   */
  public interface UnmarshallObjectResult<T> {
    T unmarshall(JSONObject o) throws JSONException;
  }
}
