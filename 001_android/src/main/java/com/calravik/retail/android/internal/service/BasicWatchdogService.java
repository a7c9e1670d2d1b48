/*
 * A periodic watchdog that keeps location updates alive. start schedules an inexact repeating
 * timer that delivers the "watchdog" intent to the background service. watch, run on each tick,
 * compares the last location update timestamp with now minus a threshold and asks the location
 * service to update and reschedule when the update is too old. stop cancels the same
 * PendingIntent. All three steps build that PendingIntent the same way, so peeking, creating and
 * cancelling refer to one alarm.
 */
package com.calravik.retail.android.internal.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.PlotBackgroundService;
import com.calravik.retail.android.internal.dao.ClockDao;
import com.calravik.retail.android.internal.dao.InternalSettingsDao;
import com.calravik.retail.android.internal.dao.PendingIntentDao;
import com.calravik.retail.android.internal.dao.TimerDao;
import com.calravik.retail.android.internal.util.Callback;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.PlotIntents;

import java.util.Calendar;

public final class BasicWatchdogService implements WatchdogService
{
	private static final String LOG_TAG = "Plot/BasicWatchdogService";
	private final PendingIntentDao pendingIntentDao;
	private final TimerDao timerDao;
	private final LocationService locationService;
	private final ClockDao clockDao;
	private final InternalSettingsDao internalSettingsDao;
	private final Context context;

	/*
	 * Maximum age in seconds of the last location update before the watchdog
	 * restarts location updates.
	 */
	private final int watchdogThreshold;
	
	/*
	 * Interval at which the watchdog checks.
	 */
	private final int watchdogInterval;

	public BasicWatchdogService(ClockDao clockDao, 
			InternalSettingsDao internalSettingsDao,
			PendingIntentDao pendingIntentDao, 
			TimerDao timerDao,
			LocationService locationService, 
			Context context,
			int watchdogThreshold, 
			int watchdogInterval)
	{
		this.clockDao = clockDao;
		this.internalSettingsDao = internalSettingsDao;
		this.pendingIntentDao = pendingIntentDao;
		this.timerDao = timerDao;
		this.locationService = locationService;
		this.context = context;
		this.watchdogThreshold = watchdogThreshold;
		this.watchdogInterval = watchdogInterval;
	}

	/**
	 * isRunning peeks without creating, so repeated calls do not schedule duplicate timers.
	 */
	@Override
	public void start()
	{
		if (!this.isRunning())
		{
			Logger.debug(LOG_TAG, "Starting watchdog");
			PendingIntent pendingIntent = this.getPendingIntent(false);
			this.timerDao.scheduleInexactRepeating(this.watchdogInterval, pendingIntent);
		}
	}

	@Override
	public void watch(Callback whenTriggered)
	{
		// A missing enabled flag counts as disabled, so nothing is restarted until the service has
		// been enabled.
		if (Boolean.FALSE.equals(this.internalSettingsDao.isServiceEnabled().getOrElse(false)))
		{
			Logger.debug(LOG_TAG, "Watchdog approves, Plot disabled");
			return;
		}

		// Calculate oldest accepted timestamp.
		Calendar oldestAcceptedTimestampDate = this.clockDao.nowAsCalendar();
		// Now is captured before the calendar is moved back, so it can be used for the age in the
		// warning.
		long oldestAcceptedTimeStamp = oldestAcceptedTimestampDate.getTimeInMillis();
		// Move back by the threshold in seconds
		oldestAcceptedTimestampDate.add(Calendar.SECOND, -1 * this.getWatchdogThreshold());

		// A missing timestamp becomes 0, which is always older than the threshold, so the first
		// watch on an enabled service restarts updates.
		long lastUpdateTimestamp = this.internalSettingsDao.getUpdateLocationTimestamp().getOrElse(0L);

		// Check is last update timestamp is older then watchdogThreshold(seconds).
		if (lastUpdateTimestamp < oldestAcceptedTimestampDate.getTimeInMillis())
		{
			// Example: threshold 600 s and now 1,000,000 ms give a cutoff of 400,000 ms; a last
			// update at 350,000 ms triggers a restart and logs 650 seconds.
			Logger.publicWarn(this.context, LOG_TAG, "Watchdog restarted location updates since last update was %d seconds ago.",
								Math.round((oldestAcceptedTimeStamp - lastUpdateTimestamp) / 1000L));
			this.locationService.updateLocationAndReschedule(whenTriggered, true);
		}
		else
		{
			Logger.debug(LOG_TAG, "Watchdog approves");
		}
	}

	@Override
	public void stop()
	{
		// The PendingIntent is cancelled as well as the timer, so a later isRunning peek finds
		// none and start can schedule again.
		PendingIntent pendingIntent = this.getPendingIntent(false);
		pendingIntent.cancel();
		this.timerDao.cancel(pendingIntent);
	}

	private boolean isRunning()
	{
		// FLAG_NO_CREATE makes the lookup return null when no matching PendingIntent exists, which
		// is read as not running.
		return this.getPendingIntent(true) != null;
	}

	private PendingIntent getPendingIntent(boolean peek)
	{
		//Set the flag for the semantics we need
		int flag = peek ? PendingIntent.FLAG_NO_CREATE : PendingIntent.FLAG_UPDATE_CURRENT;

		//Create the intent
		String intentText = PlotIntents.addNamespace(this.context, "plot.internal.watchdog");
		Intent i = new Intent(intentText, null, this.context, PlotBackgroundService.class);

		// The request code and intent have to stay the same in peek, create and cancel, or they
		// would address different PendingIntents.
		return this.pendingIntentDao.getService(42, i, flag);
	}

	/*
	 * The threshold is at least the suspend interval.
	 */
	private int getWatchdogThreshold()
	{
		// Example: threshold 300 and stored suspend interval 600 give 600 seconds; with no stored
		// interval, 300.
		return Math.max(this.watchdogThreshold,this.internalSettingsDao.getSuspendInterval().getOrElse(0));
	}
}
