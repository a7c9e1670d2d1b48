/*
 * Supplies clock values from the platform: milliseconds since boot, the current date, and a
 * calendar holding that date in UTC.
 */
package com.calravik.retail.android.internal.platform;

import android.os.SystemClock;

import com.calravik.retail.android.internal.storage.Clock;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class SystemTimeSource implements Clock {
    @Override
    public long getElapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    @Override
    public Date getCurrentDate() {
        return new Date();
    }

    @Override
    public Calendar getCurrentCalendar() {
        final Calendar calendar = Calendar.getInstance();
        // Fields read from this calendar, such as the hour, are in UTC rather than in the device's
        // zone.
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.setTime(getCurrentDate());
        return calendar;
    }
}
