package com.calravik.retail.android.internal.service;

import com.calravik.retail.android.internal.dao.ClockDao;
import com.calravik.retail.android.internal.dao.InternalSettingsDao;
import com.calravik.retail.android.internal.util.Option;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Answers whether a new in-app match should be held back because the last match was too recent.
 * The cooldown period is in seconds, and zero or less disables it.
 */
class CooldownUtil {
    public static boolean isInAppCooldownPeriod(InternalSettingsDao settingsDao, ClockDao clockDao, int cooldownPeriod) {
        if (cooldownPeriod <= 0) {
            return false;
        }

        Option<Long> maybeLastMatch = settingsDao.getLastMatchTimestamp();
        if (maybeLastMatch.isEmpty()) {
            return false;
        }

        // Calendar.after compares instants, so the UTC zone here does not change the result
        // against a calendar in another zone.
        Calendar lastMatchTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        lastMatchTime.setTimeInMillis(maybeLastMatch.get());

        Calendar now = clockDao.nowAsCalendar();

        // For sanities sake, in case time has changed and last match
        // happened after current time, don't apply in-app cooldown for this request.
        if (lastMatchTime.after(now)) {
            return false;
        }

        // Set to last match time + cooldown time.
        lastMatchTime.add(Calendar.SECOND, cooldownPeriod);

        // after() is strict. With a match at 10:00:00 and a period of 300, this is true up to
        // 10:04:59.999 and false from 10:05:00.
        boolean inCooldownPeriod = lastMatchTime.after(now);
        return inCooldownPeriod;
    }
}
