/*
 * Exercises push delivery end to end. Setup starts the backend from backend.json, places the
 * device at 52.3702, 4.8952 and runs Plot.init. Tests then push through BackendReplacement.push,
 * or start SyncGcmListenerService and SyncInstanceIDListenerService directly with hand-made
 * intents. loaded reads the loaded notification ids through AndroidHost.offMainThread and sorts
 * them in a TreeSet, so the expected strings do not depend on load order. The backend is stopped
 * after every test.
 */
package com.calravik.retail.android;

import static com.calravik.retail.android.AndroidHost.app;
import static com.calravik.retail.android.AndroidHost.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;

import com.calravik.retail.backend.BackendReplacement;
import com.google.android.gms.iid.InstanceID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.TreeSet;
import java.util.zip.GZIPOutputStream;

/**
 * Push ("QuickSync") through the Google Play services stand-ins: registration, receiving, token
 * refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * A geofence notification with id "pushed", 0.001 degrees of latitude north of the position
     * set in start, which is about 111 m at the same longitude.
     */
    private static final String PUSHED = "{\"id\": \"pushed\", \"location\": {\"latitude\": 52.3712, \"longitude\": 4.8952},"
            + " \"message\": \"Just pushed\", \"data\": \"\", \"matchRange\": 100, \"trigger\": \"enter\"}";

    private BackendReplacement backend;

    @Before
    public void start() throws Exception {
        AndroidHost.newProcess();
        backend = AndroidHost.startBackend("src/test/resources/backend.json");
        AndroidHost.moveTo(52.3702, 4.8952);
        Plot.init(app());
        AndroidHost.settle();
    }

    @After
    public void stop() {
        backend.stop();
    }

    private boolean pushNotification() throws Exception {
        // Returns push's result, which is true only when a device is subscribed to the topic built
        // from the data's public token.
        return backend.push(app(), new JSONObject().put("geofenceNotifications", new JSONArray().put(new JSONObject(PUSHED))));
    }

    private static TreeSet<String> loaded() throws Exception {
        TreeSet<String> ids = new TreeSet<>();
        // Plot.getLoadedNotifications is called through AndroidHost.offMainThread, not directly on
        // the test thread.
        for (NotificationTrigger notification : AndroidHost.offMainThread(Plot::getLoadedNotifications)) {
            ids.add(notification.getId());
        }
        return ids;
    }

    @Test
    public void theFirstTokenRegistersForPushOnItsTopic() throws Exception {
        String token = setting("PLOT_GCM_TOKEN");
        // The stored token must equal what InstanceID gives for the same sender string and scope.
        // The push must then reach a subscribed device.
        assertEquals(InstanceID.getInstance(app()).getToken("123456789012", "GCM", null), token);
        assertTrue(pushNotification());
    }

    @Test
    public void aPushAddsAndDeletesTriggersAndBringsTheNextLocationCheckForward() throws Exception {
        JSONObject changes = new JSONObject()
                .put("geofenceNotifications", new JSONArray().put(new JSONObject(PUSHED)))
                .put("deletedGeofenceNotifications", new JSONArray().put("n-2"));
        // Adds "pushed" and deletes "n-2" in one push, so after settling the loaded set should be
        // n-1 plus pushed.
        assertTrue(backend.push(app(), changes));
        AndroidHost.settle();

        assertEquals("[n-1, pushed]", loaded().toString());
        long locationCheck = AndroidHost.pendingAlarm("plot.internal.location_request").triggerAtTime;
        // The location_request alarm must now be due within 30 seconds of the current
        // elapsed-realtime clock.
        assertTrue(locationCheck <= SystemClock.elapsedRealtime() + 30_000);
    }

    @Test
    public void pushesTheCodeRefusesChangeNothing() throws Exception {
        ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gzipped)) {
            // The same gzipped JSON carrying the right public token, Base64-encoded as push does
            // it, so only the envelope differs in the three starts below.
            out.write(("{\"publicToken\": \"test-public-token\", \"geofenceNotifications\": [" + PUSHED + "]}").getBytes("UTF-8"));
        }
        String payload = Base64.getEncoder().encodeToString(gzipped.toByteArray());
        Intent listener = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app(), SyncGcmListenerService.class);
        // Sent from the sender string instead of the public token's topic.
        app().startService(new Intent(listener).putExtra("from", "123456789012").putExtra("plot", payload));
        // Right topic, but the payload is under "data" instead of "plot".
        app().startService(new Intent(listener).putExtra("from", "/topics/test-public-token_android").putExtra("data", payload));
        // Right topic and key, but a plot value that is not the gzipped Base64 JSON.
        app().startService(new Intent(listener).putExtra("from", "/topics/test-public-token_android").putExtra("plot", "AAAA"));
        AndroidHost.settle();

        // Only the notifications loaded during setup remain, so none of the three starts added
        // "pushed".
        assertEquals("[n-1, n-2]", loaded().toString());
    }

    @Test
    public void aRefreshedTokenIsRegisteredAgainInPlaceOfTheOldOne() throws Exception {
        String oldToken = setting("PLOT_GCM_TOKEN");
        // Deleting the instance id makes getToken yield a different token. Starting the listener
        // service should then store and register that new token.
        InstanceID.getInstance(app()).deleteInstanceID();
        app().startService(new Intent("com.google.android.gms.iid.InstanceID").setClass(app(), SyncInstanceIDListenerService.class));
        AndroidHost.settle();

        String newToken = setting("PLOT_GCM_TOKEN");
        assertNotEquals(oldToken, newToken);
        assertEquals(InstanceID.getInstance(app()).getToken("123456789012", "GCM", null), newToken);
    }

    @Test
    public void aChangedPublicTokenMovesTheSubscriptionToTheNewTopic() throws Exception {
        BackendReplacement otherAccount = AndroidHost.startBackend("src/test/resources/backend-other-account.json");
        try {
            // Re-initialising with another public token must leave the old topic without a
            // subscriber, so push returns false. The other account's push to its own topic must
            // reach a device. The extra backend is stopped in finally even when an assertion
            // fails.
            Plot.init(app(), new PlotConfiguration("another-account"));
            AndroidHost.settle();

            assertFalse(pushNotification());
            assertTrue(otherAccount.push(app(), new JSONObject()));
        } finally {
            otherAccount.stop();
        }
    }
}
