package com.calravik.retail.android.internal.notifications;

import com.calravik.retail.android.internal.storage.Clock;
import com.calravik.retail.android.internal.storage.SettingsStore;
import com.calravik.retail.android.internal.util.Option;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Decides whether the last stored match time lies within the past minInterval seconds of the
 * clock's current time.
 */
class TimeWindowChecker {

    public static boolean isWithinWindow(SettingsStore settings, Clock clock, int minInterval) {
        if (minInterval <= 0) {
            return false;
        }

        Option<Long> optional = settings.getLastMatchTimestamp();
        if (optional.isEmpty()) {
            return false;
        }

        TimeZone utc = TimeZone.getTimeZone("UTC");
        Calendar intervalCalendar = Calendar.getInstance(utc);
        intervalCalendar.setTimeInMillis(optional.get());

        Calendar now = clock.getCurrentCalendar();
        if (intervalCalendar.after(now)) {
            // Interval should be in the past
            return false;
        }

        intervalCalendar.add(Calendar.SECOND, minInterval);

        // The comparison is strict: a last match at 12:00:00 with minInterval 600 gives true at
        // 12:09:59 and false at 12:10:00. A minInterval of 0 or no stored match also gives false.
        return intervalCalendar.after(now);
    }
}
