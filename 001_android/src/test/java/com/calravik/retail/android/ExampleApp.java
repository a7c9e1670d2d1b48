/*
 * Drives the example app end to end and prints each stage instead of asserting. It starts the
 * backend replacement from backend.json, launches ExampleActivity, moves the device to the store's
 * coordinates and fires the location-request alarm. It then prints the loaded triggers, the
 * notifications posted to the NotificationManager shadow and the events the backend received. The
 * backend is stopped only if every step before it completes without throwing.
 */
package com.calravik.retail.android;

import static com.calravik.retail.android.AndroidHost.app;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.calravik.retail.android.example.ExampleActivity;
import com.calravik.retail.backend.BackendReplacement;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the example app under Robolectric against the backend replacement (see README.md):
 * the app starts, the device walks into a geofence of the replacement's data, and what the SDK
 * did is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    @Test
    public void run() throws Exception {
        AndroidHost.newProcess();
        BackendReplacement backend = AndroidHost.startBackend("src/test/resources/backend.json");
        System.out.println("Backend replacement at " + backend.getUrl());

        // setup takes the activity through create, start and resume before AndroidHost.settle and
        // the isEnabled check.
        Robolectric.buildActivity(ExampleActivity.class).setup();
        AndroidHost.settle();
        System.out.println("Plot enabled: " + Plot.isEnabled());

        System.out.println("The device walks into the store at 52.3702,4.8952");
        AndroidHost.moveTo(52.3702, 4.8952);
        // Firing the location-request alarm makes the SDK act on the new position without waiting
        // for its schedule.
        AndroidHost.fireAlarm("plot.internal.location_request");

        for (NotificationTrigger trigger : AndroidHost.offMainThread(Plot::getLoadedNotifications)) {
            System.out.println("Loaded notification " + trigger.getId() + ": " + trigger.getMessage());
        }
        for (Geotrigger trigger : AndroidHost.offMainThread(Plot::getLoadedGeotriggers)) {
            System.out.println("Loaded geotrigger " + trigger.getId() + ": " + trigger.getName());
        }
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            System.out.println("Posted notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        // Each event prints its eventType and its extra object, so the output shows which reports
        // reached the backend.
        for (JSONObject event : backend.getEvents()) {
            System.out.println("Backend received event " + event.getString("eventType") + " " + event.getJSONObject("extra"));
        }
        backend.stop();
    }
}
