/*
 * Schedules and cancels wakeup alarms measured from elapsed realtime. Delays are given in seconds
 * and converted to milliseconds against the clock's elapsedRealtime value.
 */
package com.calravik.retail.android.internal.dao.system;

import android.app.AlarmManager;
import android.app.PendingIntent;

import com.calravik.retail.android.internal.dao.ClockDao;
import com.calravik.retail.android.internal.dao.TimerDao;

public final class SystemTimerDao implements TimerDao {
    private final AlarmManager alarmManager;
    private final ClockDao clockDao;

    public SystemTimerDao(AlarmManager alarmManager, ClockDao clockDao) {
        this.alarmManager = alarmManager;
        this.clockDao = clockDao;
    }

    @Override
    public void cancel(PendingIntent pendingIntent) {
        alarmManager.cancel(pendingIntent);
    }

    @Override
    public void schedule(long secondsFromNow, PendingIntent pendingIntent) {
        long nowMillis = clockDao.elapsedRealtime();
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, nowMillis + secondsFromNow * 1000, pendingIntent);
    }

    @Override
    public void scheduleInexactRepeating(long secondsFromNow, PendingIntent pendingIntent) {
        long nowMillis = clockDao.elapsedRealtime();
        alarmManager.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                nowMillis + secondsFromNow * 1000,
                secondsFromNow * 1000,
                pendingIntent);
    }
}
