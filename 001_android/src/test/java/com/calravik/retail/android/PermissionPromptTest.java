/*
 * Checks when starting ExampleActivity, whose onCreate calls Plot.init, leads to a location
 * permission request. Each test starts from AndroidHost.newProcess, then sets up the
 * "_plotSettings" preferences or the granted permissions. It then starts the activity and reads
 * the last permission request Robolectric recorded for it. askedBefore writes the time of an
 * earlier request. start builds and sets up the activity, calls AndroidHost.settle, and returns
 * that request, or null when none was made.
 */
package com.calravik.retail.android;

import static com.calravik.retail.android.AndroidHost.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.res.AssetManager;

import com.calravik.retail.android.example.ExampleActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plot.init(Activity) asks for the location permission when it is due.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionPromptTest {
    /**
     * One day in milliseconds, 24 * 60 * 60 * 1000 = 86,400,000. The long factor keeps the product
     * in long arithmetic.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * An activity that cannot read plotconfig.json, so asking again is never due.
     */
    public static class ActivityWithoutConfig extends ExampleActivity {
        /**
         * An AssetManager made with no asset path added, so no asset can be opened through it,
         * plotconfig.json included.
         */
        private final AssetManager noAssets = new AssetManager();

        @Override
        public AssetManager getAssets() {
            return noAssets;
        }
    }

    @Before
    public void newProcess() throws Exception {
        AndroidHost.newProcess();
    }

    /**
     * Stores the current time minus millisAgo under the key the first test reads back after a
     * request. commit writes synchronously, so the value is in place before the activity starts.
     */
    private static void askedBefore(long millisAgo) {
        app().getSharedPreferences("_plotSettings", Context.MODE_PRIVATE).edit()
                .putLong("PLOT_DATE_LOCATION_SERVICES_REQUESTED", System.currentTimeMillis() - millisAgo).commit();
    }

    private static ShadowActivity.PermissionsRequest start(Class<? extends ExampleActivity> activityClass) {
        ExampleActivity activity = Robolectric.buildActivity(activityClass).setup().get();
        AndroidHost.settle();
        // Null when no permission was requested during setup and settle; the tests below compare
        // against that null.
        return shadowOf(activity).getLastRequestedPermission();
    }

    @Test
    public void asksWhenNeverAskedAndRecordsWhen() {
        ShadowActivity.PermissionsRequest request = start(ExampleActivity.class);

        // Fine and coarse location are expected together in one request, in this order.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
        // The fixed request code this request is expected to carry.
        assertEquals(180009658, request.requestCode);
        long asked = app().getSharedPreferences("_plotSettings", Context.MODE_PRIVATE).getLong("PLOT_DATE_LOCATION_SERVICES_REQUESTED", 0);
        // The stored time must lie within the last minute, which shows it was written by this
        // start and not left from before.
        assertTrue(System.currentTimeMillis() - asked < 60_000);
    }

    @Test
    public void asksAgainWhenTheDaysHavePassed() {
        // With the last request two days back a new one is expected, while half a day back gives
        // none. The allowed wait therefore lies between the two.
        askedBefore(2 * DAY);

        assertEquals(180009658, start(ExampleActivity.class).requestCode);
    }

    @Test
    public void doesNotAskAgainBeforeTheDaysHavePassed() {
        askedBefore(DAY / 2);

        assertNull(start(ExampleActivity.class));
    }

    @Test
    public void neverAsksAgainWhenTheDaysAreNegative() {
        askedBefore(30 * DAY);

        // Thirty days back still gives no request when the activity's assets lack plotconfig.json.
        assertNull(start(ActivityWithoutConfig.class));
    }

    @Test
    public void doesNotAskWhenGranted() {
        // Granting the fine permission alone is enough to suppress the request.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        assertNull(start(ExampleActivity.class));
    }

    @Test
    public void doesNotAskWhenDisabled() {
        // Stored as false before start, PLOT_SERVICE_ENABLED keeps init from asking.
        app().getSharedPreferences("_plotSettings", Context.MODE_PRIVATE).edit().putBoolean("PLOT_SERVICE_ENABLED", false).commit();

        assertNull(start(ExampleActivity.class));
    }
}
