/*
 * Schedules PendingIntent callbacks either at an RTC time or on an inexact repeating period, and
 * cancels them.
 */
package com.calravik.retail.android.internal.dao;

import android.app.PendingIntent;

public interface TimerDao {
	void schedule(long triggerAtRtc, PendingIntent callback);
	void scheduleInexactRepeating(long period, PendingIntent callback);
	void cancel(PendingIntent intent);
}
