/*
 * Covers the SDK's lifecycle: each test starts a new process against backend.json and initialises
 * Plot, which schedules the location-request alarm. State is observed through the settings and
 * events tables, pending alarms, delivered actions and the backend's received events. The boot
 * helper simulates a restart by starting a fresh process and delivering one system broadcast to
 * the app package. Enable and disable go through Plot and are persisted in the
 * PLOT_SERVICE_ENABLED setting. One test changes that setting directly to see what the service
 * does with it.
 */
package com.calravik.retail.android;

import static com.calravik.retail.android.AndroidHost.app;
import static com.calravik.retail.android.AndroidHost.deliveredActions;
import static com.calravik.retail.android.AndroidHost.query;
import static com.calravik.retail.android.AndroidHost.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Enabling and disabling, restarts, the watchdog, the status query and phone-state reporting.
 */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    private BackendReplacement backend;

    @Before
    public void start() throws Exception {
        AndroidHost.newProcess();
        backend = AndroidHost.startBackend("src/test/resources/backend.json");
        Plot.init(app());
        AndroidHost.settle();
    }

    @After
    public void stop() {
        backend.stop();
    }

    /**
     * Collects the eventType of each event the backend replacement has received, in arrival order,
     * for contains checks.
     */
    private List<String> receivedEventTypes() throws Exception {
        List<String> types = new ArrayList<>();
        for (JSONObject event : backend.getEvents()) {
            types.add(event.getString("eventType"));
        }
        return types;
    }

    /**
     * Starts a new process first, so the broadcast arrives as it would in a freshly started app.
     * The broadcast is limited to the app's package, the main looper is idled to deliver it, and
     * then whatever the receiver started is settled.
     */
    private static void boot(Intent broadcast) throws Exception {
        AndroidHost.newProcess();
        app().sendBroadcast(broadcast.setPackage(app().getPackageName()));
        ShadowLooper.idleMainLooper();
        AndroidHost.settle();
    }

    @Test
    public void disableStopsTrackingAndUploadsTheEventsAndEnableStartsItAgain() throws Exception {
        // Init has already scheduled the location-request alarm, which is the baseline for disable
        // to cancel.
        assertTrue(AndroidHost.pendingAlarm("plot.internal.location_request") != null);

        Plot.disable();
        AndroidHost.settle();
        Thread.sleep(700);

        assertFalse(Plot.isEnabled());
        assertEquals("false", setting("PLOT_SERVICE_ENABLED"));
        assertFalse(AndroidHost.pendingAlarm("plot.internal.location_request") != null);
        // After disable, the stored events are expected at the backend, including disable_service,
        // and gone from the local table.
        assertTrue(receivedEventTypes().contains("disable_service"));
        assertTrue(query("SELECT id FROM events").isEmpty());
        // The background service stops itself when it is disabled.
        assertTrue(shadowOf(AndroidHost.service(PlotBackgroundService.class)).isStoppedBySelf());

        Plot.enable();
        AndroidHost.settle();

        assertTrue(Plot.isEnabled());
        assertEquals("true", setting("PLOT_SERVICE_ENABLED"));
        // Enable records exactly one enable_service event. It is counted in the local table, which
        // disable emptied.
        assertEquals(1, query("SELECT id FROM events WHERE type = 'enable_service'").size());
        assertTrue(AndroidHost.pendingAlarm("plot.internal.location_request") != null);
    }

    @Test
    public void aServiceDestroyedWhileDisabledCancelsTheLocationAlarm() {
        // Writing the setting directly leaves the alarm in place, so only onDestroy can cancel it.
        AndroidHost.execute("UPDATE settings SET value = 'false' WHERE key = 'PLOT_SERVICE_ENABLED'");
        AndroidHost.service(PlotBackgroundService.class).onDestroy();
        AndroidHost.settle();

        assertNull(AndroidHost.pendingAlarm("plot.internal.location_request"));
    }

    @Test
    public void bootStartsTheServiceOnlyWhenEnabled() throws Exception {
        boot(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Delivery of the "none" action shows that the boot receiver started the service. With
        // PLOT_SERVICE_ENABLED false, the same boot delivers no such action.
        assertTrue(deliveredActions().contains("none"));

        Plot.disable();
        AndroidHost.settle();
        boot(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertFalse(deliveredActions().contains("none"));
    }

    @Test
    public void airplaneModeOffForcesALocationUpdateAndOnDoesNothing() throws Exception {
        boot(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        // With airplane mode turned on, no action is delivered at all.
        assertEquals("[]", deliveredActions().toString());

        boot(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", false));
        assertTrue(deliveredActions().contains("plot.internal.location_request"));
    }

    @Test
    public void theWatchdogRestartsOnlyALocationLoopThatStopped() throws Exception {
        // Baseline count: a watchdog run right after init finds the loop recent and starts no
        // cycle.
        int cycles = query("SELECT id FROM events WHERE type = 'location_acquired'").size();
        AndroidHost.fireAlarm("plot.internal.watchdog");
        assertEquals(cycles, query("SELECT id FROM events WHERE type = 'location_acquired'").size());

        // Sixteen minutes pass without a location cycle; the threshold is fifteen.
        AndroidHost.execute("UPDATE settings SET value = ? WHERE key = 'PLOT_LOCATION_TIMESTAMP'",
                Long.toString(System.currentTimeMillis() - 16 * 60 * 1000));
        // The timestamp is now minus 960000 ms, so this run restarts the loop and adds exactly one
        // location_acquired event.
        AndroidHost.fireAlarm("plot.internal.watchdog");
        assertEquals(cycles + 1, query("SELECT id FROM events WHERE type = 'location_acquired'").size());
    }

    @Test
    public void theStatusIsSentToTheNamedReceiver() {
        AndroidHost.walkTo(52.3702, 4.8952);
        // The action is the package name plus .plot.internal.get_status. replyToClass names the
        // component the reply must be addressed to.
        Intent request = new Intent(app().getPackageName() + ".plot.internal.get_status", null, app(), PlotBackgroundService.class);
        app().startService(request.putExtra("replyToClass", "com.example.StatusReceiver"));
        AndroidHost.settle();

        List<Intent> broadcasts = shadowOf(app()).getBroadcastIntents();
        // The reply is taken as the most recent broadcast, addressed by component to the named
        // class.
        Intent reply = broadcasts.get(broadcasts.size() - 1);
        assertEquals(app().getPackageName() + ".plot.internal.get_status_response", reply.getAction());
        assertEquals("com.example.StatusReceiver", reply.getComponent().getClassName());
        assertEquals("OK", reply.getStringExtra("status"));
    }

    @Test
    public void phoneAndLocationServicesStateAreReportedWhenTheyChange() throws Exception {
        AndroidHost.fireAlarm("plot.internal.location_request");
        AndroidHost.walkTo(52.3702, 4.8952);

        List<String> states = new ArrayList<>();
        for (JSONObject event : backend.getEvents()) {
            if (event.getString("eventType").equals("location_services_state")) {
                states.add(event.getJSONObject("extra").getString("previous") + " -> " + event.getJSONObject("extra").getString("current"));
            } else if (event.getString("eventType").equals("phone_state")) {
                states.add("phone " + event.getJSONObject("extra").getString("platform") + " " + event.getJSONObject("extra").getString("plot_version"));
            }
        }
        Collections.sort(states);
        // Sorted, so arrival order does not matter. Location services go from unknown to disabled
        // and then to enabled, and one phone_state reports the platform and SDK version.
        assertEquals("[disabled -> enabled, phone Android 1.13.1-beta-25-DEBUG, unknown -> disabled]", states.toString());
    }

    @Test
    public void aStoredPhoneStateWithoutAFrameworkVersionIsStoredAgain() {
        // Once the stored framework version is removed, the next location cycle writes the phone
        // state again, which stores the key anew with an empty value.
        AndroidHost.execute("DELETE FROM settings WHERE key = 'PLOT_FRAMEWORK_VERSION'");
        AndroidHost.fireAlarm("plot.internal.location_request");

        assertEquals("", setting("PLOT_FRAMEWORK_VERSION"));
    }

    @Test
    public void versionIsTheSdks() {
        assertEquals("1.13.1-beta-25-DEBUG", Plot.getVersion());
    }
}
