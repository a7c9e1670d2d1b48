/*
 * A client-side facade that turns each public request into an Intent to the background service,
 * sent with Context.startService. Most calls reuse the namespaced "init_service" intent and add
 * extras, or replace its action for list, clear and location requests. The list getters go through
 * CaptureReceiver, which sends the intent and blocks for a reply broadcast. The enabled state is
 * cached locally after enable, disable or a first-run init, and otherwise read from shared
 * settings. Mailing the debug log checks the debug settings, builds a gzip log file and hands it
 * to a mail app through a content provider URI.
 */
package com.calravik.retail.android.internal.service;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.NotificationTrigger;
import com.calravik.retail.android.PlotBackgroundService;
import com.calravik.retail.android.PlotConfiguration;
import com.calravik.retail.android.SentGeotrigger;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.dao.PublicLogDao;
import com.calravik.retail.android.internal.dao.SharedSettingsDao;
import com.calravik.retail.android.internal.dao.system.ResourcesUtil;
import com.calravik.retail.android.internal.util.DebugSettingsHelper;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.PlotIntents;
import com.calravik.retail.android.internal.util.Some;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Used to start the {@link PlotBackgroundService} and send requests to it.
 *
 */
public final class BasicPlotService implements PlotService
{
	private static final String LOG_TAG = "Plot/BasicPlotService";
	
	private final SharedSettingsDao sharedSettingsDao;
	private final Context context;
	private final PublicLogDao publicLogDao;
	/**
	 * Local cache of the enabled state. It stays None until enable, disable or a first-run init
	 * sets it, and serviceEnabled falls back on shared settings while it is None.
	 */
	private Option<Boolean> enabled = None.getInstance();

	private static final String emailSubject = "Debug log PlotPlugin";
	private static final String emailMessage = "Hi,\nThis email contains the debug log from your Android device.\n\nKind Regards,\nExample Vendor";

	/**
	 * All three dependencies are required; a null throws IllegalArgumentException before any field
	 * is set.
	 */
	public BasicPlotService(SharedSettingsDao sharedSettingsDao, PublicLogDao publicLogDao, Context context)
	{
		if (sharedSettingsDao == null || publicLogDao == null || context == null)
		{
			throw new IllegalArgumentException();
		}

		this.sharedSettingsDao = sharedSettingsDao;
		this.publicLogDao = publicLogDao;
		this.context = context;
	}

	/**
	 * The local state is set right after the stop request is sent, without waiting for the service
	 * to act on it.
	 */
	@Override public void disableService()
	{
		// Create Intent and start service:
		String intent = PlotIntents.addNamespace(context, "plot.internal.stop_service");
		Intent i = new Intent(intent, null, context, PlotBackgroundService.class);
		context.startService(i);
		// save our new enabled state locally.
		this.enabled = new Some<Boolean>(false);
	}

	/**
	 * The same as disableService but with the "start_service" action and a cached value of true.
	 */
	@Override public void enableService()
	{
		// Create Intent and start service:
		String intent = PlotIntents.addNamespace(context, "plot.internal.start_service");
		Intent i = new Intent(intent, null, context, PlotBackgroundService.class);
		context.startService(i);
		// save our new enabled state locally.
		this.enabled = new Some<Boolean>(true);
	}

	/**
	 * A null configuration still starts the service, using the bare init intent with no extras.
	 */
	@Override public void init(PlotConfiguration plotConfiguration)
	{
		Logger.debug("Plot","Starting background service from constructor");

		// Create intent
		Intent i = this.getBackgroundServiceIntent();

		/*
		 * Only put extras in the intent when we have a plotConfiguration.
		 */
		if (plotConfiguration != null)
		{
			// Only put the public token in the intent when it is set
			if (plotConfiguration.getPublicToken() != null)
			{
				i.putExtra("public_token", plotConfiguration.getPublicToken());
			}
			
			i.putExtra("enable_on_first_run", plotConfiguration.getEnableOnFirstRun());
			i.putExtra("cooldown_period", plotConfiguration.getCooldownPeriod());
			
			//If no enabled state has been stored yet, enableOnFirstRun becomes our local state.
			if (this.sharedSettingsDao.isServiceEnabled().isEmpty()) {
				// Only when shared settings have no stored enabled flag does enableOnFirstRun set
				// the cache, so a stored choice from an earlier run wins.
				this.enabled = new Some<Boolean>(plotConfiguration.getEnableOnFirstRun());
			}
		}

		// Start service
		context.startService(i);
	}

	// Resolve and create an intent to start the background intent.
	private Intent getBackgroundServiceIntent()
	{
		// Each call builds a new Intent, so extras added by one caller never leak into another
		// request.
		String intent = PlotIntents.addNamespace(context, "plot.internal.init_service");
		return new Intent(intent, null, context, PlotBackgroundService.class);
	}

	/**
	 * Cached Some(false) gives false even if shared settings say true; with no cache and nothing
	 * stored the result is false. The shared-settings lookup runs even when the cache is set,
	 * because the argument is evaluated first.
	 */
	@Override public boolean serviceEnabled()
	{
		/*
		 * Use the locally known enabled state. When there is none, read the
		 * stored state, and fall back on false when that is not defined either.
		 */
		return this.enabled.getOrElse(this.sharedSettingsDao.isServiceEnabled().getOrElse(false));
	}

	/**
	 * No range check is done; the value is passed through as the "cooldown_period" extra.
	 */
	@Override public void setCooldownPeriod(int seconds)
	{
		Intent i = getBackgroundServiceIntent();
		i.putExtra("cooldown_period", seconds);
		context.startService(i);
	}

	/**
	 * A null token is ignored silently, unlike setAdvertisingId, which logs a warning.
	 */
	@Override public void setPublicToken(String publicToken)
	{
		if (publicToken == null)
		{
			return;
		}

		Intent i = getBackgroundServiceIntent();
		i.putExtra("public_token", publicToken);
		context.startService(i);
	}

	/*
	 * Email the public debug log.
	 */
	@Override
	public void mailDebugLog()
	{
		// Both checks show a Toast and return, so no log file is created unless debug mode is on
		// and the provider is declared.
		if (!DebugSettingsHelper.isDebugEnabled(context))
		{
			Toast.makeText(this.context, "This feature is only available when " +
					"debug set on the PlotBackgroundService.", Toast.LENGTH_LONG)
					.show();
			return;
		}

		// The provider is needed because the attachment URI built in sendFileThroughMail uses its
		// authority.
		if(DebugSettingsHelper.isDebugLogProviderDefined(this.context) == false)
		{
			String name = DebugSettingsHelper.getDebugLogProviderAuthorityName(this.context);
			Toast.makeText(this.context, "Missing provider:" + name, Toast.LENGTH_LONG).show();
			return;
		}

		//Try to create the log file.
		File logfile = this.publicLogDao.createLogFile();

		//If there was no log file, tell it to the user and return
		if (logfile == null)
		{
			// A null from createLogFile means no log could be produced; the user gets a Toast
			// instead of a mail.
			Toast toast = Toast.makeText(context, "No log file is available.", Toast.LENGTH_LONG);
			toast.show();
			return;
		}

		// All seems fine, we can send the file via mail
		this.sendFileThroughMail(logfile);
	}

	/*
	 * Send the inputted gzip file through mail.
	 */
	private void sendFileThroughMail(File gzipFile)
	{
		try
		{
			// The authority has to match the one checked in mailDebugLog; otherwise the attachment
			// URI points to no provider.
			String authority = DebugSettingsHelper.getDebugLogProviderAuthorityName(this.context);

			// ACTION_SENDTO with a "mailto" URI whose address is empty offers only mail apps and
			// leaves the recipient for the user to fill in.
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO,
					Uri.fromParts("mailto", "", ""));
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailMessage);

			Uri attachment = Uri.parse("content://" + authority + "/gzip/" + gzipFile.getName());

			emailIntent.putExtra(Intent.EXTRA_STREAM, attachment);
			// This flag is needed to start an activity from a Context that is not an Activity.
			emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(emailIntent);
		}
		catch (ActivityNotFoundException ex)
		{
			Toast toast = Toast.makeText(context, "Found no application to send mail with.", Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * The opt-out flag is sent alongside the id in the same intent, so both arrive together.
	 */
	@Override
	public void setAdvertisingId(String advertisingId, boolean limitAdTrackingEnabled)
	{
		if (advertisingId == null)
		{
			Logger.publicWarn(context, "Plot", "Advertising id cannot be null");
			return;
		}

		Intent i = getBackgroundServiceIntent();
		i.putExtra("advertiser_id", advertisingId);
		i.putExtra("advertiser_opt_out", limitAdTrackingEnabled);
		
		// Start service
		context.startService(i);
	}

	@Override
	public void setSegmentationProperty(String key, String value)
	{
		if (key == null || value == null)
		{
			Logger.publicWarn(context, "Plot", "Segmentation property and/or value is set to null");
			return;
		}

		// Key and value travel as one two-element String array under the "property" extra: index 0
		// is the key, index 1 the value.
		String[] keyValuePair = new String[]{key, value};

		Intent i = getBackgroundServiceIntent();
		i.putExtra("property", keyValuePair);
		
		// Start service
		context.startService(i);
	}

	@Override
	public void setSmallIcon(String icon)
	{
		// Find the resource id of the small icon. 0 is an invalid resource id.
		int iconId = 0;
		// A null name sends resource id 0; findIconByName's result is sent unchanged.
		if (icon != null)
		{
			iconId = ResourcesUtil.findIconByName(context, icon);
		}

		// Create intent and add the extras:
		Intent intent = getBackgroundServiceIntent(); // Intent to start background intent.
		intent.putExtra("small_icon", iconId);

		// Start service
		context.startService(intent);
	}

	@Override
	public void setNotificationAccentColor(String accentColor)
	{
		// 0 is used when no accent color is given or found.
		int colorId = 0;
		if (accentColor != null)
		{
			// The third argument is the value used when no color of that name is found, the same 0
			// used for a null name.
			colorId = ResourcesUtil.findColorByName(this.context, accentColor, 0x00000000);
		}

		// Create intent and add the extras:
		Intent intent = getBackgroundServiceIntent(); // Intent to start background intent.
		intent.putExtra("accent_color", colorId);

		// Start service
		context.startService(intent);
	}

	/*
	 * Retrieve the collection of given Parcel type from the background service,
	 * via inter process communication.
	 * 
	 * @params:
	 * 	action 			= The readable name of the action
	 * 	listIntent 		= The inter process communication intent to start with an namespace to the plot service
	 *	responseIntent	= The expected response intent to listen to the result
	 */
	private <T> Collection<T> getFromService(String action, String listIntent, String responseIntent)
	{
		// A failure in any step, including the IllegalStateException CaptureReceiver throws on the
		// main thread, is logged and turns into an empty list.
		try
		{
			//Resolve listIntent
			listIntent = PlotIntents.addNamespace(context, listIntent);

			//Create intent for communication via IPC
			Intent intent = this.getBackgroundServiceIntent();
			// Replaces the init action with the list action, keeping the component set to
			// PlotBackgroundService.
			intent.setAction(listIntent);

			//Now create a listener for the response intent
			CaptureReceiver captureReceiver = new CaptureReceiver(this.context, PlotIntents.addNamespace(context, responseIntent), intent);

			//Wait for the value, at most 2 seconds.
			return Collections.unmodifiableList((List<T>) captureReceiver.waitForValue());
		}
		catch (Exception ex)
		{
			// The action text is used only in this log message.
			Logger.publicErrorWithThrowable(this.context, "Plot/BasicPlotService","Failed to retrieve " + action, ex);
		}

		//Return no data if it failed
		return Collections.emptyList();
	}

	@Override public Collection<NotificationTrigger>  getLoadedNotifications()
	{
		return this.getFromService("loaded notifications", "plot.internal.list_notifications", "plot.internal.list_notifications_response");
	}

	@Override
	public Collection<Geotrigger> getLoadedGeotriggers()
	{
		return this.getFromService("loaded geotriggers", "plot.internal.list_geotriggers", "plot.internal.list_notifications_geotriggers");
	}

	@Override
	public Collection<SentGeotrigger> getSentGeotriggers()
	{
		return this.getFromService("sent geotriggers", "plot.internal.list_sent_geotriggers", "plot.internal.list_sent_geotriggers_response");
	}

	@Override
	public Collection<SentNotification> getSentNotifications()
	{
		return this.getFromService("sent notifications", "plot.internal.list_sent_notifications", "plot.internal.list_sent_notifications_response");
	}

	@Override
	public void clearSentGeotriggers()
	{
		// Fire-and-forget: the clear request is sent without waiting for confirmation, so a getter
		// called right after may still see old entries.
		Intent i = this.getBackgroundServiceIntent();
		i.setAction(PlotIntents.addNamespace(this.context, "plot.internal.clear_sent_geotriggers"));
		context.startService(i);
	}


	@Override
	public void clearSentNotifications()
	{
		Intent i = this.getBackgroundServiceIntent();
		i.setAction(PlotIntents.addNamespace(this.context, "plot.internal.clear_sent_notifications"));
		context.startService(i);
	}

	@Override
	public Option<Long> getLastDateLocationServicesRequested()
	{
		return this.sharedSettingsDao.getDateLocationServicesRequested();
	}
	
	@Override
	public void setLastDateLocationServicesRequested(long timestamp)
	{
		this.sharedSettingsDao.setDateLocationServicesRequested(timestamp);
	}

	@Override
	public void forceLocationUpdate()
	{
		try
		{
			// Any exception while building or sending the intent is logged and swallowed, so
			// callers never see a failure.
			String intentName = PlotIntents.addNamespace(this.context, "plot.internal.location_request");
			// Create the intent to request a background service.
			Intent actionRequestLocation = this.getBackgroundServiceIntent();
			// Set the intent name
			actionRequestLocation.setAction(intentName);
			// Start the service.
			context.startService(actionRequestLocation);
		}
		catch (Exception ex)
		{
			Logger.publicErrorWithThrowable(this.context, "Plot/BasicPlotService", "Failed to force location update", ex);
		}
	}
}
