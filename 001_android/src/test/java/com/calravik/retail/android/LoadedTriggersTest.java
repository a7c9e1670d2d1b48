/*
 * Checks that after init at a store location the SDK's loaded notifications and geotriggers are
 * exactly those backend.json serves. It reads them through offMainThread and compares sorted sets,
 * so the order they come back in does not matter.
 */
package com.calravik.retail.android;

import static com.calravik.retail.android.AndroidHost.app;
import static org.junit.Assert.assertEquals;

import com.calravik.retail.backend.BackendReplacement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class LoadedTriggersTest {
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
    public void loadedNotificationsAndGeotriggersAreWhatTheBackendServed() throws Exception {
        // The device is placed before init, so the location used at startup is already the
        // store's.
        AndroidHost.moveTo(52.3702, 4.8952);
        Plot.init(app());
        AndroidHost.settle();

        Collection<NotificationTrigger> notifications = AndroidHost.offMainThread(Plot::getLoadedNotifications);
        Collection<Geotrigger> geotriggers = AndroidHost.offMainThread(Plot::getLoadedGeotriggers);

        Set<String> notificationIds = new TreeSet<>();
        for (NotificationTrigger notification : notifications) {
            notificationIds.add(notification.getId() + ": " + notification.getMessage());
        }
        Set<String> geotriggerIds = new TreeSet<>();
        for (Geotrigger geotrigger : geotriggers) {
            // getTrigger gives the enter or exit condition, so each entry pairs an id with its
            // direction, such as g-2 exit.
            geotriggerIds.add(geotrigger.getId() + " " + geotrigger.getTrigger());
        }
        assertEquals("[n-1: Welcome to the store!, n-2: Our new collection]", notificationIds.toString());
        assertEquals("[g-1 enter, g-2 exit]", geotriggerIds.toString());
    }
}
