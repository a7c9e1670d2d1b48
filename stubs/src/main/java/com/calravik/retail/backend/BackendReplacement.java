/*
 * Stand-in for the Plot backend (https://backend-dev.vendor.example/v1/client), which cannot be
 * had here: a small HTTP server on 127.0.0.1 that checks the public token of the Basic
 * authorization, stores the events it receives, and answers storeEventsAndLoadNotifications with
 * the notifications of a JSON data file that lie within notificationSearchDistance of the sent
 * location.
 *
 * The data file holds "publicToken" (the token it accepts), "notifications" (geofence
 * notifications as the SDK parses them) and optionally "notificationSearchDistance" (metres,
 * default 100000), "cooldownOverride", "suspendInterval", "storeEvents", and for beacons
 * "beaconUuid", "beaconNotificationVersion" and "beacons".
 *
 * push sends changes to that data to the devices, as the backend does through GCM (here the GCM
 * stand-in): JSON, gzipped, Base64 under the key "plot", to the topic of the public token.
 *
 * Run alone: java ... com.calravik.retail.backend.BackendReplacement <port> <data file>
 */
package com.calravik.retail.backend;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmPubSub;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class BackendReplacement {
    private static final String BASE_PATH = "/v1/client";
    private static final int DEFAULT_SEARCH_DISTANCE = 100000;
    private static final double EARTH_RADIUS = 6378137.0;

    /**
     * One request as received: the endpoint ("storeEvents" or "storeEventsAndLoadNotifications")
     * and its JSON body.
     */
    public static final class Request {
        public final String endpoint;
        public final JSONObject body;

        Request(String endpoint, JSONObject body) {
            this.endpoint = endpoint;
            this.body = body;
        }
    }

    private final JSONObject data;
    private final HttpServer server;
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, JSONObject> events = new LinkedHashMap<>();

    public BackendReplacement(int port, String dataFile) throws IOException, JSONException {
        this.data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext(BASE_PATH + "/", this::handle);
        this.server.start();
    }

    /**
     * The base URL the SDK is pointed at.
     */
    public String getUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + BASE_PATH;
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<Request> getRequests() {
        return new ArrayList<>(requests);
    }

    /**
     * The events stored so far, by their localId, in the order they first arrived.
     */
    public synchronized List<JSONObject> getEvents() {
        return new ArrayList<>(events.values());
    }

    /**
     * Applies the changes to the data and pushes them to the app's devices. The changes hold
     * "geofenceNotifications" and "beaconNotifications" (added or replaced, by id) and
     * "deletedGeofenceNotifications" and "deletedBeaconNotifications" (ids). Returns whether a
     * device was subscribed to the topic.
     */
    public synchronized boolean push(Context context, JSONObject changes) throws JSONException, IOException {
        change("notifications", changes.optJSONArray("geofenceNotifications"), changes.optJSONArray("deletedGeofenceNotifications"));
        change("beacons", changes.optJSONArray("beaconNotifications"), changes.optJSONArray("deletedBeaconNotifications"));

        JSONObject payload = new JSONObject(changes.toString()).put("publicToken", data.getString("publicToken"));
        ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gzipped)) {
            out.write(payload.toString().getBytes(StandardCharsets.UTF_8));
        }
        Bundle message = new Bundle();
        message.putString("plot", Base64.getEncoder().encodeToString(gzipped.toByteArray()));
        return GcmPubSub.getInstance(context).deliver("/topics/" + data.getString("publicToken") + "_android", message);
    }

    private void change(String key, JSONArray added, JSONArray deletedIds) throws JSONException {
        List<String> removed = new ArrayList<>();
        for (int i = 0; deletedIds != null && i < deletedIds.length(); i++) {
            removed.add(deletedIds.getString(i));
        }
        for (int i = 0; added != null && i < added.length(); i++) {
            removed.add(added.getJSONObject(i).getString("id"));
        }
        JSONArray current = data.optJSONArray(key) != null ? data.getJSONArray(key) : new JSONArray();
        JSONArray changed = new JSONArray();
        for (int i = 0; i < current.length(); i++) {
            if (!removed.contains(current.getJSONObject(i).getString("id"))) {
                changed.put(current.getJSONObject(i));
            }
        }
        for (int i = 0; added != null && i < added.length(); i++) {
            changed.put(added.getJSONObject(i));
        }
        data.put(key, changed);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        JSONObject reply;
        try {
            String endpoint = exchange.getRequestURI().getPath().substring(BASE_PATH.length() + 1);
            if (!"PUT".equals(exchange.getRequestMethod())
                    || !(endpoint.equals("storeEvents") || endpoint.equals("storeEventsAndLoadNotifications"))) {
                status = 404;
                reply = error("Unknown endpoint " + exchange.getRequestMethod() + " " + endpoint, "404");
            } else if (!data.getString("publicToken").equals(publicToken(exchange.getRequestHeaders().getFirst("Authorization")))) {
                status = 401;
                reply = error("Invalid token", "401");
            } else {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                status = 200;
                reply = received(endpoint, body);
            }
        } catch (JSONException e) {
            status = 400;
            reply = error("Invalid request: " + e.getMessage(), "400");
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JSONObject received(String endpoint, JSONObject body) throws JSONException {
        requests.add(new Request(endpoint, body));
        JSONArray sentEvents = body.getJSONArray("events");
        for (int i = 0; i < sentEvents.length(); i++) {
            JSONObject event = sentEvents.getJSONObject(i);
            events.put(event.getString("localId"), event);
        }
        JSONObject reply = new JSONObject().put("success", true);
        if (endpoint.equals("storeEventsAndLoadNotifications")) {
            reply.put("result", loadNotifications(body));
        }
        return reply;
    }

    private JSONObject loadNotifications(JSONObject request) throws JSONException {
        JSONObject location = request.getJSONObject("location");
        int searchDistance = data.optInt("notificationSearchDistance", DEFAULT_SEARCH_DISTANCE);
        JSONArray near = new JSONArray();
        JSONArray notifications = data.getJSONArray("notifications");
        for (int i = 0; i < notifications.length(); i++) {
            JSONObject notification = notifications.getJSONObject(i);
            if (distance(location, notification.getJSONObject("location")) <= searchDistance) {
                near.put(notification);
            }
        }
        JSONObject result = new JSONObject().put("notifications", near).put("notificationSearchDistance", searchDistance);
        for (String key : new String[]{"cooldownOverride", "suspendInterval", "storeEvents"}) {
            if (data.has(key)) {
                result.put(key, data.get(key));
            }
        }
        if (data.has("beaconUuid") && hasCapability(request, "beacon")) {
            result.put("beaconUuid", data.getString("beaconUuid"));
            long version = data.optLong("beaconNotificationVersion", 0);
            result.put("beaconNotificationVersion", version);
            // A client that already holds this version keeps its beacons.
            if (!request.has("beaconNotificationVersion") || request.getLong("beaconNotificationVersion") != version) {
                result.put("beacons", data.optJSONArray("beacons") != null ? data.getJSONArray("beacons") : new JSONArray());
            }
        }
        return result;
    }

    private static boolean hasCapability(JSONObject request, String capability) throws JSONException {
        JSONArray capabilities = request.optJSONArray("capabilities");
        for (int i = 0; capabilities != null && i < capabilities.length(); i++) {
            if (capability.equals(capabilities.getString(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Great-circle distance in metres.
     */
    private static double distance(JSONObject from, JSONObject to) throws JSONException {
        double lat1 = Math.toRadians(from.getDouble("latitude"));
        double lat2 = Math.toRadians(to.getDouble("latitude"));
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(to.getDouble("longitude") - from.getDouble("longitude"));
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return EARTH_RADIUS * 2 * Math.asin(Math.sqrt(a));
    }

    /**
     * The password of a Basic authorization header, or null.
     */
    private static String publicToken(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        try {
            String userPass = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
            int colon = userPass.indexOf(':');
            return colon < 0 ? null : userPass.substring(colon + 1);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static JSONObject error(String message, String code) {
        try {
            return new JSONObject().put("success", false).put("errorMessage", message).put("errorCode", code);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: BackendReplacement <port> <data file>");
            System.exit(2);
        }
        BackendReplacement backend = new BackendReplacement(Integer.parseInt(args[0]), args[1]);
        System.out.println("Plot backend replacement at " + backend.getUrl());
    }
}
