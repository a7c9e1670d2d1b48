/*
 * Keeps an inexact repeating alarm that wakes the background service, and on each check restarts
 * location updates when the stored last-update timestamp is too old. ensureScheduled registers the
 * alarm only when no matching broadcast PendingIntent exists, and cancel removes it; both build
 * the same intent, so they address the same alarm. checkLocationUpdates reads the enabled flag,
 * last-update timestamp and suspend interval from SettingsStore and compares them with the Clock.
 */
package com.calravik.retail.android.internal.notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.PlotBackgroundService;
import com.calravik.retail.android.internal.storage.AlarmScheduler;
import com.calravik.retail.android.internal.storage.Clock;
import com.calravik.retail.android.internal.storage.PendingIntentFactory;
import com.calravik.retail.android.internal.storage.SettingsStore;
import com.calravik.retail.android.internal.util.IntentNames;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Request;

import java.util.Calendar;

/**
 * Watchdog to check if location updates are happening when enabled.
 */
public final class LocationWatchdog implements Watchdog {

    private final Clock clock;
    private final SettingsStore settings;
    private final PendingIntentFactory pendingIntentFactory;
    private final AlarmScheduler alarmScheduler;
    private final LocationUpdater locationUpdater;
    private final Context context;

    private final int minIntervalSeconds;
    private final int defaultIntervalSeconds;

    public LocationWatchdog(Clock clock,
                            SettingsStore settings,
                            PendingIntentFactory pendingIntentFactory,
                            AlarmScheduler alarmScheduler,
                            LocationUpdater locationUpdater,
                            Context context) {

        this.clock = clock;
        this.settings = settings;
        this.pendingIntentFactory = pendingIntentFactory;
        this.alarmScheduler = alarmScheduler;
        this.locationUpdater = locationUpdater;
        this.context = context;

        // Both intervals are fixed at 900 seconds; only the suspend interval can raise the
        // effective minimum.
        this.minIntervalSeconds = 900;
        this.defaultIntervalSeconds = 900;
    }

    @Override
    public void ensureScheduled() {
        if (!isScheduled()) {
            PendingIntent pendingIntent = createPendingIntent(false);
            alarmScheduler.scheduleInexactRepeating(defaultIntervalSeconds, pendingIntent);
        }

    }

    @Override
    public void checkLocationUpdates(final Request request) {
        // An absent enabled flag counts as disabled, so no check runs until the flag is stored as
        // true.
        if (Boolean.FALSE.equals(this.settings.isServiceEnabled().orElse(false))) {
            return;
        }

        Calendar time = this.clock.getCurrentCalendar();
        long now = time.getTimeInMillis();

        int minIntervalSeconds = getMinIntervalSeconds();
        time.add(Calendar.SECOND, -1 * minIntervalSeconds);

        long lastUpdate = this.settings.getUpdateLocationTimestamp().orElse(0L);
        // Example: now 10:00:00 and a suspend interval of 1800 give a cutoff of 09:30:00; a last
        // update at 09:20:00 triggers a restart, logged as 2400 seconds. A missing timestamp reads
        // as 0, which falls before the cutoff.
        if (lastUpdate < time.getTimeInMillis()) {
            int timeSinceLastUpdate = Math.round((now - lastUpdate) / 1000L);
            Logger.logWarning(context, "Plot/BasicWatchdogService", "Watchdog restarted location updates since last update was %d seconds ago.", timeSinceLastUpdate);
            this.locationUpdater.restartLocationUpdates(request, true);
        }
    }

    @Override
    public void cancel() {
        // FLAG_UPDATE_CURRENT rather than NO_CREATE, so a PendingIntent object is available both
        // to cancel and to hand to the scheduler.
        PendingIntent pendingIntent = createPendingIntent(false);
        pendingIntent.cancel();
        this.alarmScheduler.cancelIntent(pendingIntent);
    }

    private boolean isScheduled() {
        // A null result from the no-create lookup is taken to mean that no alarm is registered
        // yet.
        return createPendingIntent(true) != null;
    }

    private PendingIntent createPendingIntent(boolean noCreate) {
        int flags;
        if (noCreate) {
            flags = PendingIntent.FLAG_NO_CREATE;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        String watchdogIntentName = IntentNames.prefixWithPackageName(this.context, "plot.internal.watchdog");
        Intent intent = new Intent(watchdogIntentName, null, this.context, PlotBackgroundService.class);

        // The action, target class and request code must stay identical across calls, because the
        // no-create lookup and cancel match only an equivalent broadcast.
        return this.pendingIntentFactory.getBroadcast(42, intent, flags);
    }

    private int getMinIntervalSeconds() {
        // An absent or smaller suspend interval keeps the 900-second floor: 300 gives 900, and
        // 1800 gives 1800.
        int suspendInterval = this.settings.getSuspendInterval().orElse(0);
        return Math.max(this.minIntervalSeconds, suspendInterval);
    }
}
