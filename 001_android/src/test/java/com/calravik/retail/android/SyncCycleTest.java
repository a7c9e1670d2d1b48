/*
 * Drives the location-request cycle against the backend by firing the
 * "plot.internal.location_request" alarm. It then inspects the requests and events the backend
 * received, and the local events and notifications tables through AndroidHost.query. One test
 * follows a full cycle once a location is known. The other checks that a backend refusing the
 * token leaves an error event, no notifications and a DATA_UPDATE_FAILED status. Each test has its
 * own backend, started before and stopped after it.
 */
package com.calravik.retail.android;

import static com.calravik.retail.android.AndroidHost.app;
import static com.calravik.retail.android.AndroidHost.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.calravik.retail.backend.BackendReplacement;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyncCycleTest {
    private BackendReplacement backend;

    @Before
    public void start() throws Exception {
        AndroidHost.newProcess();
        backend = AndroidHost.startBackend("src/test/resources/backend.json");
    }

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void locationRequestLoadsTheNotificationsNearTheDeviceAndSendsTheRestOfTheEventsLater() throws Exception {
        Plot.init(app());
        AndroidHost.settle();
        // Without a location the cycle only logs events; a hundred of them fill the first batch.
        for (int i = 0; i < 100; i++) {
            AndroidHost.fireAlarm("plot.internal.location_request");
        }
        // The number of events stored locally before any location was set.
        int logged = query("SELECT id FROM events").size();

        AndroidHost.moveTo(52.3702, 4.8952);
        // The first cycle that has a location.
        AndroidHost.fireAlarm("plot.internal.location_request");

        List<BackendReplacement.Request> requests = backend.getRequests();
        // The first request carries the location and exactly 100 events; the last request is a
        // storeEvents.
        assertEquals("storeEventsAndLoadNotifications", requests.get(0).endpoint);
        JSONObject location = requests.get(0).body.getJSONObject("location");
        assertEquals(52.3702, location.getDouble("latitude"), 1e-9);
        assertEquals(100, requests.get(0).body.getJSONArray("events").length());
        assertEquals("storeEvents", requests.get(requests.size() - 1).endpoint);
        // The backend holds more events than were stored locally before the move, so the later
        // requests carried the remaining events.
        assertTrue(backend.getEvents().size() > logged);
        // All four notification ids of backend.json are stored, sorted by remote_id.
        assertEquals(Arrays.asList("g-1", "g-2", "n-1", "n-2"), query("SELECT remote_id FROM notifications ORDER BY remote_id"));
        // The next cycle is scheduled.
        AndroidHost.fireAlarm("plot.internal.location_request");
    }

    @Test
    public void aRefusedTokenIsRecordedAsAFailedUpdateAndLoadsNothing() throws Exception {
        BackendReplacement otherAccount = AndroidHost.startBackend("src/test/resources/backend-other-account.json");
        try {
            AndroidHost.moveTo(52.3702, 4.8952);
            Plot.init(app());
            AndroidHost.settle();

            // The backend records only requests whose token matched, so zero here means none were
            // accepted.
            assertEquals(0, otherAccount.getRequests().size());
            // Exactly one error event whose extra has domain dataupdate and the backend's refusal
            // text with code 401.
            assertEquals(1, query("SELECT id FROM events WHERE type = 'error' AND extra LIKE ? AND extra LIKE ?",
                    "%\"domain\":\"dataupdate\"%", "%Invalid token<401>%").size());
            assertTrue(query("SELECT id FROM notifications").isEmpty());
            // The status action is prefixed with the package name, and the reply is asked for
            // under replyToClass. The status is then read from the last broadcast.
            Intent status = new Intent(app().getPackageName() + ".plot.internal.get_status", null, app(), PlotBackgroundService.class);
            app().startService(status.putExtra("replyToClass", "com.example.StatusReceiver"));
            AndroidHost.settle();
            assertEquals("DATA_UPDATE_FAILED", lastBroadcast().getStringExtra("status"));
        } finally {
            otherAccount.stop();
        }
    }

    private static Intent lastBroadcast() {
        // Broadcasts come back in the order they were sent. With none sent, get(-1) throws
        // IndexOutOfBoundsException.
        List<Intent> broadcasts = shadowOf(app()).getBroadcastIntents();
        return broadcasts.get(broadcasts.size() - 1);
    }
}
