/*
 * Tests what happens to a matched notification from backend-clicks.json. Its fences lie at 52.3702
 * for a URI, 52.3802 for no data, 52.3902 for a landing page and 52.4002 for an app link. Each
 * test walks into one fence, takes the last posted notification and clicks it through
 * AndroidHost.click. It then checks the started activity, the broadcasts, the stored events or the
 * backend's received events. The landing-page test also drives the WebView clients of
 * LandingPageActivity directly, and sent and opened dates are read through offMainThread before
 * Plot.clearSentNotifications empties them.
 */
package com.calravik.retail.android;

import static com.calravik.retail.android.AndroidHost.app;
import static com.calravik.retail.android.AndroidHost.click;
import static com.calravik.retail.android.AndroidHost.postedNotifications;
import static com.calravik.retail.android.AndroidHost.query;
import static com.calravik.retail.android.AndroidHost.walkTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;

import com.calravik.retail.backend.BackendReplacement;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Posting matched notifications, what a click on one does, and the sent history.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private BackendReplacement backend;

    @Before
    public void start() throws Exception {
        AndroidHost.newProcess();
        backend = AndroidHost.startBackend("src/test/resources/backend-clicks.json");
        Plot.init(app());
        AndroidHost.settle();
    }

    @After
    public void stop() {
        backend.stop();
    }

    /**
     * Returns the newest posted notification. With none posted, get(-1) throws
     * IndexOutOfBoundsException.
     */
    private static Notification lastPosted() {
        List<Notification> posted = postedNotifications();
        return posted.get(posted.size() - 1);
    }

    @Test
    public void enteringAGeofencePostsItsNotificationAndReportsIt() throws Exception {
        walkTo(52.3702, 4.8952);

        assertEquals(1, postedNotifications().size());
        Notification posted = lastPosted();
        // The title is the package name and the text is the notification's message. The icon and
        // colour are compared with fixed expected values.
        assertEquals("com.calravik.retail.android", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Our offer", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(android.R.drawable.star_big_on, posted.getSmallIcon().getResId());
        assertEquals(0xFFFF6600, posted.color);

        // Disable uploads the stored events, which is how notification_sent reaches the backend
        // within this test.
        Plot.disable();
        AndroidHost.settle();
        boolean reported = false;
        // ORs over all received events, so one notification_sent event for id "uri" anywhere among
        // them is enough.
        for (JSONObject event : backend.getEvents()) {
            reported |= event.getString("eventType").equals("notification_sent")
                    && event.getJSONObject("extra").getString("notification_id").equals("uri");
        }
        assertTrue(reported);
    }

    @Test
    public void clickOpensTheNotificationsUriOnceRecordedAndBroadcastsSentAndOpened() throws Exception {
        walkTo(52.3702, 4.8952);
        click(lastPosted());
        // The same click delivered again is no second view.
        app().startService(shadowOf(lastPosted().contentIntent).getSavedIntent());
        AndroidHost.settle();

        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/offer", opened.getDataString());
        // Exactly one notification_viewed event, despite the two deliveries.
        assertEquals(1, query("SELECT id FROM events WHERE type = 'notification_viewed'").size());

        List<String> broadcasts = new ArrayList<>();
        // Only broadcasts that carry a SentNotification extra are kept. The sent broadcast comes
        // before the opened one, and only the opened one has an opened date.
        for (Intent broadcast : shadowOf(app()).getBroadcastIntents()) {
            SentNotification sent = broadcast.getParcelableExtra("notification");
            if (sent != null) {
                broadcasts.add(broadcast.getAction() + " " + sent.getId() + " opened " + (sent.getDateOpened() > 0));
            }
        }
        assertEquals("[com.calravik.retail.android.plot.SentNotification uri opened false, "
                + "com.calravik.retail.android.plot.OpenedNotification uri opened true]", broadcasts.toString());
    }

    @Test
    public void clickOnANotificationWithoutDataOpensTheApp() throws Exception {
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Declaring ExampleActivity as MAIN/LAUNCHER gives the package a launch activity for the
        // data-less click to start.
        AndroidHost.declareActivity("com.calravik.retail.android.example.ExampleActivity", launcher);
        walkTo(52.3802, 4.8952);
        click(lastPosted());

        assertEquals("com.calravik.retail.android.example.ExampleActivity",
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void clickOnALandingPageNotificationShowsThePageInLandingPageActivity() throws Exception {
        walkTo(52.3902, 4.8952);
        click(lastPosted());

        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(LandingPageActivity.class.getName(), started.getComponent().getClassName());
        LandingPageActivity page = Robolectric.buildActivity(LandingPageActivity.class, started).setup().get();
        // The WebView is the first child of the layout, which is itself the first child of the
        // content view.
        ViewGroup layout = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        WebView webView = (WebView) layout.getChildAt(0);
        assertEquals("https://example.org/page", shadowOf(webView).getLastLoadedUrl());
        // A navigation that is not a tapped link stays in the page; a tapped link opens outside it.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.org/next"));
        // Setting an anchor hit test result makes the same call count as a tapped link. That call
        // is overridden, and the link is started as an outside activity.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.org/more"));
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.org/more"));
        assertEquals("https://example.org/more", shadowOf(app()).getNextStartedActivity().getDataString());
        // Only the landing page's own origin gets the location.
        final List<String> granted = new ArrayList<>();
        GeolocationPermissions.Callback answer = new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                granted.add(origin + " " + allow);
            }
        };
        // The prompt for the page's origin is allowed, and a prompt for any other origin is
        // denied.
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.org/", answer);
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://tracker.example/", answer);
        assertEquals("[https://example.org/ true, https://tracker.example/ false]", granted.toString());
        // A page that fails to load is replaced by the whole error page; in a data URL a '#' ends the page.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", "https://example.org/page");
        ShadowWebView.LoadData error = shadowOf(webView).getLastLoadData();
        // The error page may arrive base64-encoded or as plain data, so both forms are decoded
        // before its ending is checked.
        String errorPage = "base64".equals(error.encoding)
                ? new String(Base64.decode(error.data, Base64.DEFAULT), StandardCharsets.UTF_8) : error.data.split("#")[0];
        assertTrue(errorPage.endsWith("Open in browser</a></p></body></html>"));
    }

    @Test
    public void clickOnAnApplinkNotificationOpensTheOtherAppsUrl() throws Exception {
        Intent appUrl = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("shop://item/42")).setPackage("com.example.shop");
        ResolveInfo shop = new ResolveInfo();
        shop.activityInfo = new ActivityInfo();
        shop.activityInfo.packageName = "com.example.shop";
        shop.activityInfo.name = "com.example.shop.ItemActivity";
        // Registering a resolve info lets the package manager resolve the app link to
        // com.example.shop, so the click can start it.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(appUrl, shop);
        walkTo(52.4002, 4.8952);
        click(lastPosted());

        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals("shop://item/42", started.getDataString());
        assertEquals("com.example.shop", started.getPackage());
    }

    @Test
    public void withAnOpenNotificationReceiverTheClickIsBroadcastAndOpenUriReceiverOpensTheUri() throws Exception {
        IntentFilter openNotification = new IntentFilter(app().getPackageName() + ".plot.OpenNotification");
        android.content.ComponentName receiver = new android.content.ComponentName(app(), OpenUriReceiver.class);
        // The receiver is declared in the package manager with the OpenNotification filter and is
        // also registered at runtime. The package manager then lists a receiver for the action,
        // and the broadcast reaches a live OpenUriReceiver.
        shadowOf(app().getPackageManager()).addReceiverIfNotPresent(receiver);
        shadowOf(app().getPackageManager()).addIntentFilterForReceiver(receiver, openNotification);
        app().registerReceiver(new OpenUriReceiver(), openNotification);
        walkTo(52.3702, 4.8952);
        click(lastPosted());

        List<Intent> broadcasts = shadowOf(app()).getBroadcastIntents();
        // The click ends in the OpenNotification broadcast rather than a direct start, and
        // OpenUriReceiver then starts the URI.
        assertEquals(app().getPackageName() + ".plot.OpenNotification", broadcasts.get(broadcasts.size() - 1).getAction());
        assertEquals("https://example.org/offer", shadowOf(app()).getNextStartedActivity().getDataString());
    }

    @Test
    public void sentHistoryListsWhatWasSentWithOpenedDatesAndIsCleared() throws Exception {
        walkTo(52.3702, 4.8952);
        click(lastPosted());

        Collection<SentNotification> sent = AndroidHost.offMainThread(Plot::getSentNotifications);
        assertEquals(1, sent.size());
        SentNotification notification = sent.iterator().next();
        assertEquals("uri", notification.getId());
        // Opened at or after sent, because the click comes after posting.
        assertTrue(notification.getDateOpened() >= notification.getDateSent());

        Plot.clearSentNotifications();
        AndroidHost.settle();
        assertTrue(AndroidHost.offMainThread(Plot::getSentNotifications).isEmpty());
    }
}
