/*
 * Walks the device along the fences of backend-rules.json, each rule on its own latitude. 52.30 is
 * the enter rule, 52.31 exit, 52.32 dwelling, 52.33 and 52.36 are outside their timespans, 52.34
 * is a cooldown group and 52.35 a geotrigger. Each test starts at 52.29, outside every fence, and
 * reads postedTexts in posting order. One hundredth of a degree of latitude is about 1.1 km, so
 * 0.0005 degree is about 55 m, well within the 100 m range.
 */
package com.calravik.retail.android;

import static com.calravik.retail.android.AndroidHost.app;
import static com.calravik.retail.android.AndroidHost.postedTexts;
import static com.calravik.retail.android.AndroidHost.query;
import static com.calravik.retail.android.AndroidHost.walkTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calravik.retail.backend.BackendReplacement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collection;
import java.util.Date;

/**
 * The rules that decide which loaded notifications are shown, walking the device along the
 * geofences of backend-rules.json (each 0.01 degree, about 1.1 km, apart; match range 100 m).
 */
@RunWith(RobolectricTestRunner.class)
public class MatchingRulesTest {
    private BackendReplacement backend;

    @Before
    public void start() throws Exception {
        AndroidHost.newProcess();
        backend = AndroidHost.startBackend("src/test/resources/backend-rules.json");
        AndroidHost.moveTo(52.29, 4.8952);
        Plot.init(app());
        AndroidHost.settle();
    }

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void anEnterNotificationIsShownOnceUntilTheDeviceLeavesAndComesBack() {
        walkTo(52.30, 4.8952);
        // 52.3005 is about 55 m from the centre and still inside, so the second fix posts nothing
        // new.
        walkTo(52.3005, 4.8952);
        assertEquals("[Entered]", postedTexts().toString());

        // Going back to 52.29 leaves the fence, which re-arms the enter rule for the next arrival.
        walkTo(52.29, 4.8952);
        walkTo(52.30, 4.8952);
        assertEquals("[Entered, Entered]", postedTexts().toString());
    }

    @Test
    public void anExitNotificationIsShownWhenTheDeviceLeavesTheRangeWidenedByTheFixAccuracy() {
        walkTo(52.31, 4.8952);
        assertEquals("[]", postedTexts().toString());
        // 150 m from the centre: outside the 100 m range, but inside it widened by the 80 m accuracy.
        walkTo(52.31135, 4.8952, 80);
        assertEquals("[]", postedTexts().toString());
        // 52.3130 is about 333 m from the centre, beyond the widened 180 m, so the exit
        // notification fires.
        walkTo(52.3130, 4.8952, 80);
        assertEquals("[Left]", postedTexts().toString());
    }

    @Test
    public void aDwellingNotificationIsShownOnlyAfterItsMinutesInside() {
        walkTo(52.32, 4.8952);
        walkTo(52.32, 4.8952);
        assertEquals("[]", postedTexts().toString());

        // Five minutes pass.
        AndroidHost.execute("UPDATE notification_dwelling SET expires = ?", new Date(System.currentTimeMillis() - 1000).toGMTString());
        walkTo(52.32, 4.8952);
        assertEquals("[Stayed]", postedTexts().toString());
    }

    @Test
    public void notificationsOutsideTheirTimespansAreNotShown() {
        walkTo(52.33, 4.8952);
        // Both fences are entered, yet neither notification posts.
        walkTo(52.36, 4.8952);
        assertEquals("[]", postedTexts().toString());
    }

    @Test
    public void oneNotificationOfACooldownGroupIsShownAndTheAppCooldownHoldsBackTheNext() {
        walkTo(52.34, 4.8952);
        // Only one of the group's notifications at 52.34 is posted.
        assertEquals(1, postedTexts().size());

        Plot.setCooldownPeriod(3600);
        AndroidHost.settle();
        // With the app cooldown set to 3600, entering the 52.30 fence, which would otherwise post
        // Entered, adds nothing.
        walkTo(52.30, 4.8952);
        assertEquals(1, postedTexts().size());
    }

    @Test
    public void aGeotriggerWithoutHandlerIsRecordedAsHandledAndNotShown() throws Exception {
        walkTo(52.35, 4.8952);

        assertEquals("[]", postedTexts().toString());
        assertEquals(1, query("SELECT id FROM events WHERE type = 'geotrigger_sent'").size());
        assertEquals(1, query("SELECT id FROM events WHERE type = 'geotrigger_handled'").size());
        Collection<SentGeotrigger> sent = AndroidHost.offMainThread(Plot::getSentGeotriggers);
        SentGeotrigger geotrigger = sent.iterator().next();
        assertEquals("silent", geotrigger.getId());
        // Handled at or after it was sent, because with no handler declared the SDK marks it
        // handled itself.
        assertTrue(geotrigger.getDateHandled() >= geotrigger.getDateSent());

        Plot.clearSentGeotriggers();
        AndroidHost.settle();
        assertTrue(AndroidHost.offMainThread(Plot::getSentGeotriggers).isEmpty());
    }
}
