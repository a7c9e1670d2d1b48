/*
 * Implements the service control calls by sending intents to the background service class through
 * Context.startService, with each setting carried as an extra. Most calls reuse the init_service
 * action and only add extras, while the clear, list and location-request calls replace the action.
 * List queries block on a ServiceResultReceiver until the service broadcasts a response or the
 * wait times out. The only local state is a cached running flag, set by start, stop and first-run
 * initialize, which isEnabled prefers over the flag persisted in FlagStore.
 */
package com.calravik.retail.android.internal.notifications;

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
import com.calravik.retail.android.internal.storage.FlagStore;
import com.calravik.retail.android.internal.storage.LogFileProvider;
import com.calravik.retail.android.internal.platform.ResourceResolver;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.DebugSettings;
import com.calravik.retail.android.internal.util.IntentNames;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class ServiceClient implements ServiceApi {
	private final FlagStore preferences;
	private final LogFileProvider logFileProvider;
	private final Context context;
	/**
	 * Absent until this instance starts, stops or first-run-initializes the service; while it is
	 * absent, isEnabled falls back to the stored flag.
	 */
	private Option<Boolean> serviceRunning = Absent.empty();

	public ServiceClient(FlagStore preferences, LogFileProvider logFileProvider, Context context) {
		// All three dependencies are required, so a null fails at construction rather than on a
		// later call.
		if(preferences == null || logFileProvider == null || context == null) {
			throw new IllegalArgumentException();
		}
		this.preferences = preferences;
		this.logFileProvider = logFileProvider;
		this.context = context;
	}

	@Override
	public void stop() {
		Intent stopIntent = new Intent(IntentNames.prefixWithPackageName(context, "plot.internal.stop_service"), null, context, PlotBackgroundService.class);
		context.startService(stopIntent);
		// Records the intended state immediately, before the service has handled the intent.
		serviceRunning = new Some<>(false);
	}

	@Override
	public void start() {
		Intent startIntent = new Intent(IntentNames.prefixWithPackageName(context, "plot.internal.start_service"), null, context, PlotBackgroundService.class);
		context.startService(startIntent);
		serviceRunning = new Some<>(true);
	}

	@Override
	public void initialize(PlotConfiguration configuration) {
		Intent initIntent = createServiceIntent();

		// A null configuration still sends a bare init intent with no extras.
		if (configuration != null) {
			String publicToken = configuration.getPublicToken();

			if (publicToken != null) {
				initIntent.putExtra("public_token", publicToken);
			}

			initIntent.putExtra("enable_on_first_run", configuration.getEnableOnFirstRun());
			initIntent.putExtra("cooldown_period", configuration.getCooldownPeriod());

			// The running state is taken from enableOnFirstRun only when no enabled flag has been
			// persisted; after that, the stored flag governs.
			if (preferences.isServiceEnabled().isEmpty()) {
				serviceRunning = new Some<>(configuration.getEnableOnFirstRun());
			}
		}

		context.startService(initIntent);
	}

	private Intent createServiceIntent() {
		return new Intent(IntentNames.prefixWithPackageName(context, "plot.internal.init_service"), null, context, PlotBackgroundService.class);
	}

	@Override
	public boolean isEnabled() {
		// Precedence is the cached state from this instance, then the persisted flag, then false.
		// For example, after stop() this returns false even if the stored flag still reads true.
		return serviceRunning.orElse(preferences.isServiceEnabled().orElse(false));
	}

	@Override
	public void setCooldownPeriod(int cooldownPeriod) {
		Intent intent = createServiceIntent();
		intent.putExtra("cooldown_period", cooldownPeriod);
		context.startService(intent);
	}

	@Override
	public void setPublicToken(String publicToken) {
		// A null token is dropped without sending any intent.
		if (publicToken == null) {
			return;
		}

		Intent intent = createServiceIntent();
		intent.putExtra("public_token", publicToken);
		context.startService(intent);
	}

	@Override
	public void sendDebugLog() {
		// Three preconditions are checked in turn, each ending in a toast and an early return: a
		// debug build, an exported log provider, and an existing log file.
		if(!DebugSettings.isDebugBuild(context)) {
			Toast.makeText(context, "This feature is only available when debug set on the PlotBackgroundService.", Toast.LENGTH_LONG).show();
			return;
		}

		if(!DebugSettings.isDebugLogProviderExported(context)) {
			String missingProviderUri = DebugSettings.getDebugLogProviderName(context);
			Toast.makeText(context, "Missing provider:" + missingProviderUri, Toast.LENGTH_LONG).show();
			return;
		}

		File logFile = logFileProvider.getLogFile();
		if(logFile == null) {
			Toast.makeText(context, "No log file is available.", Toast.LENGTH_LONG).show();
			return;
		}

		sendLogEmail(logFile);
	}

	private void sendLogEmail(File zipFile) {
		try {
			String debugLogProvider = DebugSettings.getDebugLogProviderName(context);

			Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", ""));
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Debug log PlotPlugin");
			sendIntent.putExtra(Intent.EXTRA_TEXT, "Hi,\nThis email contains the debug log from your Android device.\n\nKind Regards,\nExample Labs");

			Uri fileUri = Uri.parse(
					"content://" + debugLogProvider + "/gzip/" +
							zipFile.getName()
			);
			sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
			// Needed because the context may be an application or service context rather than an
			// Activity.
			sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			context.startActivity(sendIntent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, "Found no application to send mail with.", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void setAdvertiserId(String advertiserId, boolean optOut) {
		if(advertiserId == null) {
			Logger.logWarning(context, "Plot", "Advertising id cannot be null");
			return;
		}

		Intent intent = createServiceIntent();
		intent.putExtra("advertiser_id", advertiserId);
		intent.putExtra("advertiser_opt_out", optOut);
		context.startService(intent);
	}

	@Override
	public void setSegmentationProperty(String key, String value) {
		if(key == null || value == null) {
			Logger.logWarning(context, "Plot", "Segmentation property and/or value is set to null");
			return;
		}

		// Key and value travel as a two-element array, key first, under a single extra.
		String[] property = new String[2];
		property[0] = key;
		property[1] = value;
		Intent intent = createServiceIntent();
		intent.putExtra("property", property);
		context.startService(intent);
	}

	@Override
	public void setSmallIcon(String imageName) {
		Intent intent;
		// A null name sends id 0; otherwise whatever id the resolver returns is sent unchanged.
		int id = 0;
		if(imageName != null) {
			id = ResourceResolver.getDrawableId(context,imageName);
		}
		intent = createServiceIntent();
		intent.putExtra("small_icon", id);
		context.startService(intent);
	}

	@Override
	public void setAccentColor(String accentColorName) {
		// Same scheme as setSmallIcon, using a colour resource id and 0 for null.
		int id = 0;
		if(accentColorName != null) {
			id = ResourceResolver.getColorId(context, accentColorName);
		}
		Intent intent = createServiceIntent();
		intent.putExtra("accent_color", id);
		context.startService(intent);
	}

	@SuppressWarnings("unchecked")
	private <T> Collection<T> queryService(String desc, String action, String responseAction) {
		try {
			action = IntentNames.prefixWithPackageName(context, action);
			Intent intent = createServiceIntent();
			intent.setAction(action);

			responseAction = IntentNames.prefixWithPackageName(context, responseAction);
			ServiceResultReceiver receiver = new ServiceResultReceiver(context, responseAction, intent);
			List<T> result = (List<T>) receiver.requestAndWait();
			// Wrapped read-only so callers cannot alter the list returned by the receiver.
			return Collections.unmodifiableList(result);
		} catch(Exception ex) {
			Logger.logError(context, "Plot/BasicPlotService", "Failed to retrieve " + desc, ex);
			return Collections.emptyList();
		}
	}

	@Override
	public Collection<NotificationTrigger> getNotificationTriggers() {
		return queryService("loaded notifications", "plot.internal.list_notifications", "plot.internal.list_notifications_response");
	}

	@Override
	public Collection<Geotrigger> getGeotriggers() {
		return queryService("loaded geotriggers", "plot.internal.list_geotriggers", "plot.internal.list_notifications_geotriggers");
	}

	@Override
	public Collection<SentGeotrigger> getSentGeotriggers() {
		return queryService("sent geotriggers", "plot.internal.list_sent_geotriggers", "plot.internal.list_sent_geotriggers_response");
	}

	@Override
	public Collection<SentNotification> getSentNotifications() {
		return queryService("sent notifications", "plot.internal.list_sent_notifications", "plot.internal.list_sent_notifications_response");
	}

	@Override
	public void clearSentGeotriggers() {
		Intent intent = createServiceIntent();
		intent.setAction(IntentNames.prefixWithPackageName(context, "plot.internal.clear_sent_geotriggers"));
		context.startService(intent);
	}

	@Override
	public void clearSentNotifications() {
		Intent intent = createServiceIntent();
		intent.setAction(IntentNames.prefixWithPackageName(context, "plot.internal.clear_sent_notifications"));
		context.startService(intent);
	}

	@Override
	public Option<Long> getLastTimeLocationServicesRequested() {
		// Read straight from FlagStore, with no round trip to the service.
		return preferences.getDateLocationServicesRequested();
	}

	@Override
	public void setLastTimeLocationServicesRequested(long time) {
		preferences.setDateLocationServicesRequested(time);
	}

	@Override
	public void forceLocationUpdate() {
		// Failures to start the service are logged and swallowed, so the caller gets no signal
		// that the request was not delivered.
		try {
			String fullAction = IntentNames.prefixWithPackageName(context, "plot.internal.location_request");
			Intent intent = createServiceIntent();
			intent.setAction(fullAction);
			context.startService(intent);
		} catch(Exception ex) {
			Logger.logError(context, "Plot/BasicPlotService", "Failed to force location update", ex);
			return;
		}
	}
}
