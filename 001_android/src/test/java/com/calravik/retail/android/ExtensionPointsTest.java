/*
 * Checks how the SDK uses the app's NotificationFilterReceiver and GeotriggerHandlerReceiver
 * subclasses once AndroidHost.declareService registers them. Each test starts a fresh process with
 * backend-extensions.json, places the device at latitude 52.36 and initialises Plot. The tests
 * then declare services and walk to 52.3702 for the notifications or 52.3802 for the geotriggers.
 * They compare what was posted, what the events table recorded and what Plot lists. Posted texts
 * go into a TreeSet so the comparison ignores order and repeats, and the last test calls the
 * receivers directly through their test intents.
 */
package com.calravik.retail.android;

import static com.calravik.retail.android.AndroidHost.app;
import static com.calravik.retail.android.AndroidHost.postedTexts;
import static com.calravik.retail.android.AndroidHost.query;
import static com.calravik.retail.android.AndroidHost.walkTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.calravik.retail.android.example.ExampleGeotriggerHandler;
import com.calravik.retail.android.example.ExampleNotificationFilter;
import com.calravik.retail.backend.BackendReplacement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/**
 * The app's notification filter and geotrigger handler, declared as services of the app.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtensionPointsTest {
    /**
     * Started in start() and stopped in stop(), so each test gets its own replacement.
     */
    private BackendReplacement backend;

    /**
     * A second filter of the app, which lets every notification through.
     */
    public static class PassAllFilter extends NotificationFilterReceiver {
        /**
         * Returns the list unchanged. Declared beside ExampleNotificationFilter, it makes two
         * filters, and the test expects the SDK then to use neither.
         */
        @Override
        public List<FilterableNotification> filterNotifications(List<FilterableNotification> notifications) {
            return notifications;
        }
    }

    /**
     * A filter that puts notifications of its own making in place of those it was given.
     */
    public static class ReplacingFilter extends NotificationFilterReceiver {
        @Override
        public List<FilterableNotification> filterNotifications(List<FilterableNotification> notifications) {
            // The returned notification has id "made" and was not among those passed in. The test
            // expects it to be dropped rather than posted.
            return Collections.singletonList(new FilterableNotification("made", "m-1", "Made by the app", "", 52.37, 4.89, "enter", 0));
        }
    }

    @Before
    public void start() throws Exception {
        AndroidHost.newProcess();
        backend = AndroidHost.startBackend("src/test/resources/backend-extensions.json");
        // 52.36 is 0.0102 degree, about 1.1 km, south of the 52.3702 fence. The device therefore
        // starts outside it, and walkTo enters it.
        AndroidHost.moveTo(52.36, 4.8952);
        Plot.init(app());
        AndroidHost.settle();
    }

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void onlyWhatTheAppsFilterReturnsIsPostedAndLandingPagesSkipTheFilter() {
        AndroidHost.declareService(ExampleNotificationFilter.class);
        walkTo(52.3702, 4.8952);

        // ExampleNotificationFilter keeps "Keep me" with a prefix and drops "Drop me". The
        // landing-page notification bypasses the filter and appears unchanged.
        assertEquals("[Filtered: Keep me, Landing page]", new TreeSet<>(postedTexts()).toString());
    }

    @Test
    public void withTwoFiltersNoneIsUsed() {
        AndroidHost.declareService(ExampleNotificationFilter.class);
        AndroidHost.declareService(PassAllFilter.class);
        walkTo(52.3702, 4.8952);

        assertEquals("[Drop me, Keep me, Landing page]", new TreeSet<>(postedTexts()).toString());
    }

    @Test
    public void notificationsTheFilterMakesItselfAreNeverShown() {
        AndroidHost.declareService(ReplacingFilter.class);
        walkTo(52.3702, 4.8952);

        assertEquals("[Landing page]", new TreeSet<>(postedTexts()).toString());
    }

    @Test
    public void geotriggersTheAppsHandlerReturnsAreMarkedHandled() throws Exception {
        AndroidHost.declareService(ExampleGeotriggerHandler.class);
        walkTo(52.3802, 4.8952);

        assertEquals("[]", new TreeSet<>(postedTexts()).toString());
        // Both geotriggers at 52.3802 are sent, but only "zone", the one the handler returns, gets
        // a handled event. Only "zone" also has a handled date in getSentGeotriggers.
        assertEquals(2, query("SELECT id FROM events WHERE type = 'geotrigger_sent'").size());
        assertEquals(Arrays.asList("{\"geotrigger_id\":\"zone\""),
                prefixes(query("SELECT extra FROM events WHERE type = 'geotrigger_handled'")));
        List<String> handled = new ArrayList<>();
        for (SentGeotrigger sent : AndroidHost.offMainThread(Plot::getSentGeotriggers)) {
            handled.add(sent.getId() + " " + (sent.getDateHandled() > 0));
        }
        Collections.sort(handled);
        assertEquals("[other false, zone true]", handled.toString());
    }

    /**
     * Cuts each extra at its first comma, so {"geotrigger_id":"zone","k":1} becomes
     * {"geotrigger_id":"zone" and the other fields are ignored. An extra without a comma makes
     * substring throw StringIndexOutOfBoundsException.
     */
    private static List<String> prefixes(List<String> extras) {
        List<String> result = new ArrayList<>();
        for (String extra : extras) {
            result.add(extra.substring(0, extra.indexOf(',')));
        }
        return result;
    }

    @Test
    public void testIntentsReturnTheAppsResultWithoutPostingIt() {
        FilterableNotification keep = new FilterableNotification("t-1", "m-1", "Keep me", "", 52.37, 4.89, "enter", 0);
        FilterableNotification drop = new FilterableNotification("t-2", "m-2", "Drop me", "", 52.37, 4.89, "enter", 0);
        // The test intents carry the inputs, and setClass points each one at the app's service.
        // After settle, the same intent objects are used to read the results back.
        Intent filterIntent = NotificationFilterReceiver.createTestFilterIntent(Arrays.asList(keep, drop));
        Geotrigger zone = new Geotrigger("t-3", "m-3", "Zone", "{\"zone\":1}", 52.37, 4.89, "enter", 0);
        Intent handlerIntent = GeotriggerHandlerReceiver.createTestHandlerIntent(Collections.singletonList(zone));

        app().startService(filterIntent.setClass(app(), ExampleNotificationFilter.class));
        app().startService(handlerIntent.setClass(app(), ExampleGeotriggerHandler.class));
        AndroidHost.settle();

        List<FilterableNotification> filtered = NotificationFilterReceiver.getTestedNotificationsForIntent(filterIntent);
        assertEquals(1, filtered.size());
        assertEquals("Filtered: Keep me", filtered.get(0).getMessage());
        assertEquals("t-3", GeotriggerHandlerReceiver.getTestedGeotriggersForIntent(handlerIntent).get(0).getId());
        // A test run returns its result to the caller only: nothing is posted and no
        // geotrigger_handled event is stored.
        assertTrue(postedTexts().isEmpty());
        assertTrue(query("SELECT id FROM events WHERE type = 'geotrigger_handled'").isEmpty());
    }
}
