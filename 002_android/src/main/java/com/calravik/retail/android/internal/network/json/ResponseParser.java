/*
 * Turns JSON response bodies from the server into model objects. parseResult reads only the common
 * envelope of success flag, error message and error code. parseResponse reads the same envelope
 * and hands the optional result object to a JsonParser. The public parser constants cover token
 * and configuration results, which reuse geofenceParser and beaconParser through parseList; these
 * in turn rely on the private helpers for dates, time spans, cooldown groups, locations and
 * segmentation rules. Malformed input ends in JsonFormatException: the two entry points wrap
 * JSONExceptions, and the date and operator helpers throw it directly.
 */
package com.calravik.retail.android.internal.network.json;

import com.calravik.retail.android.internal.model.BeaconNotification;
import com.calravik.retail.android.internal.model.CooldownGroup;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.Geofence;
import com.calravik.retail.android.internal.model.SegmentationOperator;
import com.calravik.retail.android.internal.model.SegmentationProperty;
import com.calravik.retail.android.internal.model.TimeSpan;
import com.calravik.retail.android.internal.model.response.ConfigurationResult;
import com.calravik.retail.android.internal.model.response.Response;
import com.calravik.retail.android.internal.model.response.ResultResponse;
import com.calravik.retail.android.internal.model.token.PublicTokenResult;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Optionals;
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

public final class ResponseParser {

    /**
     * A missing or non-boolean success makes getBoolean throw, which surfaces as
     * JsonFormatException. The error fields fall back to null when absent, and fromNullable turns
     * null into an empty Optional.
     */
    public static Response parseResult(final String body) {
        try {
            JSONObject json = new JSONObject(body);
            boolean success = json.getBoolean("success");
            Optional<String> errorMessage = Optionals.fromNullable(json.optString("errorMessage", null));
            Optional<String> errorCode = Optionals.fromNullable(json.optString("errorCode", null));
            return new Response(success, errorMessage, errorCode);
        } catch (JSONException e) {
            throw new JsonFormatException(e);
        }
    }

    /**
     * The U extends T bound lets a parser for a subtype fill a response typed with its supertype.
     * The result is present only when the key exists. If the key exists but is not an object,
     * getJSONObject throws and the whole parse fails rather than yielding an empty result.
     */
    public static <T, U extends T> ResultResponse<T> parseResponse(final String body, final JsonParser<U> parser) {
        try {
            JSONObject json = new JSONObject(body);
            boolean success = json.getBoolean("success");
            Optional<String> errorMessage = Optionals.fromNullable(json.optString("errorMessage", null));
            Optional<String> errorCode = Optionals.fromNullable(json.optString("errorCode", null));

            Optional<T> result = json.has("result") ? new Some<T>(parser.parse(json.getJSONObject("result"))) : Absent.<T>instance();

            return new ResultResponse<T>(success, result, errorMessage, errorCode);
        } catch (JSONException e) {
            throw new JsonFormatException(e);
        }
    }

    /**
     * Reads a token result. publicToken is required, while the two notification lists and the two
     * deleted-id lists are each optional.
     */
    public static final JsonParser<PublicTokenResult> publicTokenParser = new JsonParser<PublicTokenResult>() {
        @Override
        public PublicTokenResult parse(final JSONObject json) throws JSONException {
            String publicToken = json.getString("publicToken");

            Optional<List<Geofence>> geofenceNotifications;
            // has only checks presence, so a key set to JSON null or to a non-array value still
            // reaches getJSONArray and fails the whole parse.
            if (json.has("geofenceNotifications")) {
                List<Geofence> list = parseList(json.getJSONArray("geofenceNotifications"), geofenceParser);
                geofenceNotifications = new Some<List<Geofence>>(list);
            } else {
                geofenceNotifications = Absent.<List<Geofence>>instance();
            }

            Optional<List<BeaconNotification>> beaconNotifications;
            if (json.has("beaconNotifications")) {
                List<BeaconNotification> list = parseList(json.getJSONArray("beaconNotifications"), beaconParser);
                beaconNotifications = new Some<List<BeaconNotification>>(list);
            } else {
                beaconNotifications = Absent.<List<BeaconNotification>>instance();
            }

            JSONArray geofenceNotificationsArray;
            List<String> geofenceNotificationsList = new ArrayList<String>();
            Optional<List<String>> deletedGeofenceNotifications;
            // Unlike the lists above, optJSONArray returns null both when the key is missing and
            // when its value is not an array, so either case gives Absent instead of an error. The
            // ids are then wrapped read-only.
            if ((geofenceNotificationsArray = json.optJSONArray("deletedGeofenceNotifications")) != null) {
                for (int i = 0; i < geofenceNotificationsArray.length(); i++) {
                    geofenceNotificationsList.add(geofenceNotificationsArray.getString(i));
                }
                deletedGeofenceNotifications = new Some<List<String>>(Collections.unmodifiableList(geofenceNotificationsList));
            } else {
                deletedGeofenceNotifications = Absent.<List<String>>instance();
            }

            JSONArray beaconNotificationsArray;
            List<String> beaconNotificationsList = new ArrayList<String>();
            Optional<List<String>> deletedBeaconNotifications;
            if ((beaconNotificationsArray = json.optJSONArray("deletedBeaconNotifications")) != null) {
                for (int i = 0; i < beaconNotificationsArray.length(); i++) {
                    beaconNotificationsList.add(beaconNotificationsArray.getString(i));
                }
                deletedBeaconNotifications = new Some<List<String>>(Collections.unmodifiableList(beaconNotificationsList));
            } else {
                deletedBeaconNotifications = Absent.<List<String>>instance();
            }

            // Lists built by parseList stay mutable, while the two deleted-id lists are
            // unmodifiable.
            return new PublicTokenResult(publicToken, geofenceNotifications, beaconNotifications, deletedGeofenceNotifications, deletedBeaconNotifications);
        }
    };

    /**
     * Parses the configuration result. notifications is the only required field, and each scalar
     * setting becomes Absent when its key is missing or explicitly null.
     */
    public static final JsonParser<ConfigurationResult> configParser = new JsonParser<ConfigurationResult>() {
        @Override
        public ConfigurationResult parse(JSONObject json) throws JSONException {
            List<Geofence> notifications = parseList(json.getJSONArray("notifications"), geofenceParser);
            // Both has and isNull are checked so that an explicit JSON null maps to Absent rather
            // than making getInt throw.
            Optional<Integer> cooldownOverride = json.has("cooldownOverride") && !json.isNull("cooldownOverride") ? new Some<Integer>(json.getInt("cooldownOverride")) : Absent.<Integer>instance();
            Optional<List<BeaconNotification>> beacons;
            // beacons checks only has, so an explicit null here fails the parse instead of
            // becoming Absent.
            if (json.has("beacons")) {
                final List<BeaconNotification> list = parseList(json.getJSONArray("beacons"), beaconParser);
                beacons = new Some<List<BeaconNotification>>(list);
            } else {
                beacons = Absent.<List<BeaconNotification>>instance();
            }

            Optional<Long> beaconNotificationVersion = json.has("beaconNotificationVersion") && !json.isNull("beaconNotificationVersion") ? new Some<Long>(json.getLong("beaconNotificationVersion")) : Absent.<Long>instance();
            final Optional<String> beaconUuid = json.has("beaconUuid") && !json.isNull("beaconUuid") ? new Some<String>(json.getString("beaconUuid")) : Absent.<String>instance();
            Optional<Integer> notificationSearchDistance = json.has("notificationSearchDistance") && !json.isNull("notificationSearchDistance") ? new Some<Integer>(json.getInt("notificationSearchDistance")) : Absent.<Integer>instance();
            Optional<Integer> suspendInterval = json.has("suspendInterval") && !json.isNull("suspendInterval") ? new Some<Integer>(json.getInt("suspendInterval")) : Absent.<Integer>instance();
            // The wire key storeEvents is read into persistEvents.
            Optional<Boolean> persistEvents = json.has("storeEvents") && !json.isNull("storeEvents") ? new Some<Boolean>(json.getBoolean("storeEvents")) : Absent.<Boolean>instance();
            return new ConfigurationResult(notifications, cooldownOverride, beacons, beaconNotificationVersion, beaconUuid, notificationSearchDistance, suspendInterval, persistEvents);
        }
    };

    /**
     * Required fields are id, location, message, data, matchRange and trigger. The handler and the
     * four lists fall back to defaults when missing.
     */
    public static final JsonParser<Geofence> geofenceParser = new JsonParser<Geofence>() {
        @Override
        public Geofence parse(JSONObject json) throws JSONException {
            String id = json.getString("id");
            GeoPoint location = parseLocation(json.getJSONObject("location"));
            String message = json.getString("message");
            String data = json.getString("data");
            int matchRange = json.getInt("matchRange");
            // trigger is read twice. "exit" sets triggerExit, "dwelling" makes dwellingMinutes
            // required, and any other value gives false and 0. For example, trigger "dwelling"
            // with dwellingMinutes 15 yields triggerExit false and 15.
            boolean triggerExit = "exit".equals(json.getString("trigger"));
            int dwellingMinutes = "dwelling".equals(json.getString("trigger")) ? json.getInt("dwellingMinutes") : 0;
            
            // A missing handlerType becomes the empty string, so all three handler flags below are
            // false. At most one flag can be true, since all three compare the same string.
            String handlerType = json.has("handlerType") ? json.getString("handlerType") : "";

            boolean landingPageHandler = "landingPage".equals(handlerType);
            boolean geotriggerHandler = "geotrigger".equals(handlerType);
            boolean applinkHandler = "applink".equals(handlerType);

            List<TimeSpan> timespans = new ArrayList<TimeSpan>();
            JSONArray timespansArray;
            // Each optional list stays empty when its key is missing or not an array. Any element
            // that is not an object (or not a string, for the ids) aborts the parse.
            if ((timespansArray = json.optJSONArray("timespans")) != null) {
                for (int i = 0; i < timespansArray.length(); i++) {
                    timespans.add(parseTimespan(timespansArray.getJSONObject(i)));
                }
            }

            List<CooldownGroup> cooldownGroups = new ArrayList<CooldownGroup>();
            JSONArray cooldownGroupsArray;
            if ((cooldownGroupsArray = json.optJSONArray("cooldownGroups")) != null) {
                for (int i = 0; i < cooldownGroupsArray.length(); i++) {
                    cooldownGroups.add(parseCooldownGroup(cooldownGroupsArray.getJSONObject(i)));
                }
            }

            List<String> segmentationIds = new ArrayList<String>();
            JSONArray segmentationIdsArray;
            if ((segmentationIdsArray = json.optJSONArray("segmentationIds")) != null) {
                for (int i = 0; i < segmentationIdsArray.length(); i++) {
                    segmentationIds.add(segmentationIdsArray.getString(i));
                }
            }

            List<SegmentationProperty> segmentationProperties = new ArrayList<SegmentationProperty>();
            JSONArray segmentationPropertiesArray;
            if ((segmentationPropertiesArray = json.optJSONArray("segmentationProperties")) != null) {
                for (int i = 0; i < segmentationPropertiesArray.length(); i++) {
                    segmentationProperties.add(parseSegmentationProperty(segmentationPropertiesArray.getJSONObject(i)));
                }
            }

            return new Geofence(id, location, message, timespans, data, matchRange, triggerExit, dwellingMinutes, cooldownGroups, landingPageHandler, geotriggerHandler, applinkHandler, segmentationIds, segmentationProperties);
        }
    };

    /**
     * Mirrors geofenceParser field for field, except that it reads a required majorId and an
     * optional minorId in place of a location.
     */
    public static final JsonParser<BeaconNotification> beaconParser = new JsonParser<BeaconNotification>() {
        @Override
        public BeaconNotification parse(JSONObject json) throws JSONException {
            String id = json.getString("id");
            int majorId = json.getInt("majorId");
            Optional<Integer> minorId;
            // Catching the JSONException makes minorId Absent when the key is missing, null or not
            // a number, while majorId stays required.
            try {
                minorId = new Some<Integer>(json.getInt("minorId"));
            } catch (JSONException e) {
                minorId = Absent.<Integer>instance();
            }
            String message = json.getString("message");
            String data = json.getString("data");
            int matchRange = json.getInt("matchRange");
            boolean triggerExit = "exit".equals(json.getString("trigger"));
            int dwellingMinutes = "dwelling".equals(json.getString("trigger")) ? json.getInt("dwellingMinutes") : 0;
            
            String handlerType = json.has("handlerType") ? json.getString("handlerType") : "";

            boolean landingPageHandler = "landingPage".equals(handlerType);
            boolean geotriggerHandler = "geotrigger".equals(handlerType);
            boolean applinkHandler = "applink".equals(handlerType);

            List<TimeSpan> timespans = new ArrayList<TimeSpan>();
            JSONArray timespansArray;
            if ((timespansArray = json.optJSONArray("timespans")) != null) {
                for (int i = 0; i < timespansArray.length(); i++) {
                    timespans.add(parseTimespan(timespansArray.getJSONObject(i)));
                }
            }

            List<CooldownGroup> cooldownGroups = new ArrayList<CooldownGroup>();
            JSONArray cooldownGroupsArray;
            if ((cooldownGroupsArray = json.optJSONArray("cooldownGroups")) != null) {
                for (int i = 0; i < cooldownGroupsArray.length(); i++) {
                    cooldownGroups.add(parseCooldownGroup(cooldownGroupsArray.getJSONObject(i)));
                }
            }

            List<String> segmentationIds = new ArrayList<String>();
            JSONArray segmentationIdsArray;
            if ((segmentationIdsArray = json.optJSONArray("segmentationIds")) != null) {
                for (int i = 0; i < segmentationIdsArray.length(); i++) {
                    segmentationIds.add(segmentationIdsArray.getString(i));
                }
            }

            List<SegmentationProperty> segmentationProperties = new ArrayList<SegmentationProperty>();
            JSONArray segmentationPropertiesArray;
            if ((segmentationPropertiesArray = json.optJSONArray("segmentationProperties")) != null) {
                for (int i = 0; i < segmentationPropertiesArray.length(); i++) {
                    segmentationProperties.add(parseSegmentationProperty(segmentationPropertiesArray.getJSONObject(i)));
                }
            }

            return new BeaconNotification(id, majorId, minorId, message, timespans, data, matchRange, triggerExit, dwellingMinutes, cooldownGroups, landingPageHandler, geotriggerHandler, applinkHandler, segmentationIds, segmentationProperties);
        }
    };

    /**
     * Interface used to parse JSON objects into objects of a specific type.
     *
     * @param <T> The type of the result of the parse method.
     */
    public interface JsonParser<T> {
        /**
         * Parses the JSONObject into objects of type T.
         *
         * @param json The JSONObject to parse.
         * @return An object of type T created from the JSONObject.
         * @throws JSONException If the JSON objects can not be parsed.
         */
        T parse(JSONObject json) throws JSONException;
    }

    /**
     * Parses every element, in array order, into a new mutable list. One failing element throws,
     * and no partial list is returned.
     */
    private static <T, U extends T> List<T> parseList(final JSONArray array, final JsonParser<U> parser) throws JSONException {
        List<T> list = new ArrayList<T>();
        for (int i = 0; i < array.length(); i++) {
            list.add(parser.parse(array.getJSONObject(i)));
        }
        return list;
    }

    /**
     * Either bound may be missing, which gives an empty Optional for that side, so a span can be
     * open-ended. A bound that is present but malformed throws JsonFormatException from parseDate.
     */
    private static TimeSpan parseTimespan(JSONObject json) {
        // optString with a null fallback returns null for a missing key, which is how an absent
        // bound is detected.
        String startString = json.optString("start", null);
        Date start = startString != null ? parseDate(startString) : null;
        String endString = json.optString("end", null);
        Date end = endString != null ? parseDate(endString) : null;
        
        return new TimeSpan(Optionals.fromNullable(start), Optionals.fromNullable(end));
    }

    /**
     * Both the group name and the seconds are required; a non-integer seconds value fails through
     * getInt.
     */
    private static CooldownGroup parseCooldownGroup(JSONObject json) throws JSONException {
        String group = json.getString("group");
        int seconds = json.getInt("seconds");
        return new CooldownGroup(group, seconds);
    }

    /**
     * A new formatter is built on each call, so no SimpleDateFormat instance, which is not
     * thread-safe, is shared between callers.
     */
    private static Date parseDate(String value) {
        // Numeric offsets such as +0200 go through the Z pattern, which applies the offset while
        // parsing.
        SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
        // A trailing 'Z' marks UTC, which the numeric zone pattern does not accept
        if (value.endsWith("Z")) {
            // Here the Z is matched literally and the zone is forced to UTC. A value ending in Z
            // and the same clock time ending in +0000 therefore parse to the same instant.
            iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
            iso8601Format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        try {
            return iso8601Format.parse(value);
        } catch (ParseException e) {
            throw new JsonFormatException(e);
        }
    }

    private static GeoPoint parseLocation(final JSONObject json) throws JSONException {
        final double x = json.getDouble("latitude");
        final double y = json.getDouble("longitude");
        return new GeoPoint(x, y);
    }
    
    /**
     * All four fields are required, and an operator string that parseOperator does not recognise
     * throws.
     */
    private static SegmentationProperty parseSegmentationProperty(final JSONObject json) throws JSONException {
        final String segmentationId = json.getString("segmentationId");
        final int occurrences = json.getInt("occurrences");
        final SegmentationOperator operator = parseOperator(json.getString("operator"));
        final int intervalSeconds = json.getInt("intervalSeconds");
        
        return new SegmentationProperty(segmentationId, occurrences, operator, intervalSeconds);
    }
    
    /**
     * Matches the operator text exactly, with no trimming, so " >= " or "==" is rejected. The
     * unknown case throws JsonFormatException directly despite the JSONException clause, so
     * callers see the same exception type that the entry points produce.
     */
    private static SegmentationOperator parseOperator(final String value) throws JSONException {
        if (value.equals("=")) {
            return SegmentationOperator.EQ_SEGMENTATION_OPERATOR;
        } else if (value.equals("!=")) {
            return SegmentationOperator.NE_SEGMENTATION_OPERATOR;
        } else if (value.equals(">")) {
            return SegmentationOperator.GT_SEGMENTATION_OPERATOR;
        } else if (value.equals(">=")) {
            return SegmentationOperator.GE_SEGMENTATION_OPERATOR;
        } else if (value.equals("<")) {
            return SegmentationOperator.LT_SEGMENTATION_OPERATOR;
        } else if (value.equals("<=")) {
            return SegmentationOperator.LE_SEGMENTATION_OPERATOR;
        }
        throw new JsonFormatException("Unknown segmentation operator: " + value);
    }
}
