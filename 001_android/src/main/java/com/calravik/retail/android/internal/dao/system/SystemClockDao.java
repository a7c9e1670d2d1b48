/*
 * Supplies the device's time sources: uptime since boot for intervals, and wall-clock time as a
 * Date or a UTC Calendar.
 */
package com.calravik.retail.android.internal.dao.system;

import android.os.SystemClock;

import com.calravik.retail.android.internal.dao.ClockDao;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class SystemClockDao implements ClockDao {

	@Override
	public long elapsedRealtime() {
		return SystemClock.elapsedRealtime();
	}

	@Override
	public Date now() {
		return new Date();
	}

	@Override
	public Calendar nowAsCalendar() {
		Calendar result = Calendar.getInstance();
		// The zone only affects field reads such as HOUR; the instant set from now() is unchanged.
		result.setTimeZone(TimeZone.getTimeZone("UTC"));
		result.setTime(now());
		return result;
	}
}
