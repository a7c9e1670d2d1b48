/*
 * Turns delays given in seconds into AlarmManager alarms on the elapsed-realtime clock, read
 * through the injected Clock. ELAPSED_REALTIME_WAKEUP counts from boot, so wall-clock changes do
 * not move the alarm, and it wakes the device when it fires.
 */
package com.calravik.retail.android.internal.platform;

import android.app.AlarmManager;
import android.app.PendingIntent;

import com.calravik.retail.android.internal.storage.AlarmScheduler;
import com.calravik.retail.android.internal.storage.Clock;

public final class SystemAlarmScheduler implements AlarmScheduler {
    private final AlarmManager alarmManager;
    private final Clock clock;

    public SystemAlarmScheduler(final AlarmManager alarmManager, final Clock clock) {
        this.alarmManager = alarmManager;
        this.clock = clock;
    }

    @Override
    public final void cancelIntent(final PendingIntent intent) {
        alarmManager.cancel(intent);
    }

    @Override
    public final void schedule(final long offsetSeconds, final PendingIntent intent) {
        // Seconds become milliseconds and are added to the current elapsed time, for example 10000
        // ms plus 30 s gives 40000 ms.
        long timeAfterDelay = clock.getElapsedRealtime() + offsetSeconds * 1000;
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeAfterDelay, intent);
    }

    @Override
    public final void scheduleInexactRepeating(final long intervalSeconds, final PendingIntent intent) {
        // The first trigger comes one interval from now and then repeats at that same interval;
        // being inexact, the system may shift it to batch alarms.
        long timeAfterDelay = clock.getElapsedRealtime() + intervalSeconds * 1000;
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                timeAfterDelay,
                intervalSeconds * 1000,
                intent);
    }
}
