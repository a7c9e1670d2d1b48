/*
 * Supplies the current time as a Date or a Calendar, plus an elapsed-realtime counter.
 */
package com.calravik.retail.android.internal.dao;

import java.util.Calendar;
import java.util.Date;

public interface ClockDao {
	Date now();
	Calendar nowAsCalendar();
	long elapsedRealtime();
}
