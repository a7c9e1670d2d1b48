/*
 * Runs background work for an Android Service that is started by intents. onStartCommand reads the
 * intent action, which is namespaced through PlotIntents, and routes it to a private handler. Most
 * handlers hand their work to doWhenInitialized, so it runs once the database initialization
 * service reports completion. They then call DAOs and services taken from the shared
 * BackgroundServiceModule and answer callers with broadcasts. Whether a location-request
 * PendingIntent exists is used as the flag for whether location updates are scheduled. Work ends
 * through stopSelfWhenCompleted, which stops the service after a 500 ms delay unless database work
 * is still pending.
 */
package com.calravik.retail.android;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Base64;

import com.calravik.retail.android.internal.dao.InternalSettingsDao;
import com.calravik.retail.android.internal.dao.PendingIntentDao;
import com.calravik.retail.android.internal.dao.gcm.GcmDao;
import com.calravik.retail.android.internal.dao.http.marshaller.ResponseUnmarshaller;
import com.calravik.retail.android.internal.model.push.PushEvent;
import com.calravik.retail.android.internal.service.DatabaseInitializationCompleteCallback;
import com.calravik.retail.android.internal.service.NotificationService;
import com.calravik.retail.android.internal.util.Callback;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.PlotIntents;
import com.calravik.retail.android.internal.util.Some;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GCM messages are received by this Service.
 */
public final class PlotBackgroundService extends Service {

	private static final String LOG_TAG = "Plot/PlotBackgroundService";

	/**
	 * Source of every DAO and service used here. onCreate creates it only when setModule has not
	 * already supplied one.
	 */
	private BackgroundServiceModule module;
	/**
	 * Starts as the service itself, and setContext can replace it. Namespacing, broadcasts,
	 * PendingIntents and logging all go through this field rather than through this.
	 */
	private Context context = this;

	/**
	 * Handed to the location service and the watchdog as their completion callback. Running it
	 * schedules the delayed stop instead of stopping at once.
	 */
	private final Callback sleep = new Callback() {
		@Override
		public void execute() {
			Logger.debug(LOG_TAG, "Done for now. Stopping service.");
			stopSelfWhenCompleted();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind. They reach the service only through start
		// intents and get replies as broadcasts.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// Keeps a module that setModule injected before onCreate instead of overwriting it.
			if (module == null) {
				module = Module.getBackgroundServiceModule(context.getApplicationContext());
			}

			Logger.debug(LOG_TAG, "Created, SDK version: %d", Build.VERSION.SDK_INT);

			// Make sure the database is initialized before doing the work.
			module.getDatabaseInitializationService().doWhenInitialized(new DatabaseInitializationCompleteCallback() {
				@Override
				public void onUpdateComplete() {
					module.getWatchdogService().start();
				}
			});
		} catch (Exception e) {
			// Exceptions are logged and not rethrown, so a failure here does not escape onCreate.
			Logger.publicErrorWithThrowable(context, LOG_TAG, "Unhandled exception in onCreate", e);
		}
	}

	@Override
	public void onDestroy() {
		try {
			// Make sure the database is initialized before doing the work
			module.getDatabaseInitializationService().doWhenInitialized(new DatabaseInitializationCompleteCallback() {
				@Override
				public void onUpdateComplete() {
					Logger.debug(LOG_TAG, "Destroyed");

					InternalSettingsDao service = module.getInternalSettingsDao();
					// Comparing against Some(true) treats both an unset setting and an explicit
					// false as disabled. Either one cancels the location-request intent; only a
					// stored true keeps it.
					if (!service.isServiceEnabled().equals(new Some<>(true))) {
						cancelIntents();
					}
				}
			});

			// Runs right after the callback is queued, without waiting for it to run.
			super.onDestroy();
		} catch (Exception e) {
			Logger.publicErrorWithThrowable(context, LOG_TAG, "Unhandled exception in onDestroy", e);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// Cancelling the pending stop keeps the service alive for this new command. The field
			// is read once into a local because the timer thread may set it to null between the
			// check and the call.
			TimerTask timerTask = stopTimerTask;
			if (timerTask != null) {
				timerTask.cancel();
			}

			// A sticky restart can deliver a null intent. A null action matches none of the checks
			// below and can only reach the location branch.
			String action = (intent != null) ? intent.getAction() : null;
			Logger.debug(LOG_TAG, "Started with intent action %s", action);
			// Initialization returns at once and skips every later branch, including the implicit
			// location request.
			if (PlotIntents.addNamespace(context, "plot.internal.init_service").equals(action)) {
				initService(intent);
				return START_STICKY;
			}

			// Start does not return, so execution falls through and can reach the location branch.
			// Stop returns early so that no location is requested.
			if (PlotIntents.addNamespace(context, "plot.internal.start_service").equals(action)) {
				enableService();
			}
			else if (PlotIntents.addNamespace(context, "plot.internal.stop_service").equals(action)) {
				disableService();
				return START_STICKY;
			}

			// The watchdog and location branches exclude each other. Any action other than
			// watchdog, including list, status and click actions, calls requestLocation whenever
			// no location-request PendingIntent exists.
			if (PlotIntents.addNamespace(context, "plot.internal.watchdog").equals(action)) {
				startWatchdog();
			}
			else if (!isLocationUpdateSchedulingEnabled() || PlotIntents.addNamespace(context, "plot.internal.location_request").equals(action)) {
				// Request a location when no location updates are scheduled or when explicitly asked for
				Logger.debug(LOG_TAG, "requestLocation()");
				requestLocation();
			}

			// The remaining checks run in order. Branches that return end dispatch at their match;
			// the others fall through to the later checks.
			if (PlotIntents.addNamespace(context, "plot.internal.list_notifications").equals(action)) {
				listNotifications();
				return START_STICKY;
			}

			if (PlotIntents.addNamespace(context, "plot.internal.list_geotriggers").equals(action)) {
				listGeotriggers();
				return START_STICKY;
			}

			if (PlotIntents.addNamespace(context, "plot.internal.list_sent_notifications").equals(action)) {
				listSentNotifications();
				return START_STICKY;
			}

			if (PlotIntents.addNamespace(context, "plot.internal.list_sent_geotriggers").equals(action)) {
				listSentGeotriggers();
				return START_STICKY;
			}

			if (PlotIntents.addNamespace(context, "plot.internal.clear_sent_notifications").equals(action)) {
				clearSentNotifications();
				return START_STICKY;
			}

			if (PlotIntents.addNamespace(context, "plot.internal.clear_sent_geotriggers").equals(action)) {
				clearSentGeotriggers();
				return START_STICKY;
			}

			if (PlotIntents.addNamespace(context, "plot.internal.get_status").equals(action)) {
				// The extra names the receiver class that will be the explicit target of the
				// status broadcast.
				returnStatus(intent.getStringExtra("replyToClass"));
				return START_STICKY;
			}

			if (PlotIntents.addNamespace(context, "plot.internal.clicked_notification").equals(action)) {
				// The extras must hold a FilterableNotification and a PendingIntent, since the
				// casts fail on any other type.
				FilterableNotification notification = (FilterableNotification) intent.getParcelableExtra("notification");
				PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("pendingIntent");
				boolean isLandingPageNotification = intent.getBooleanExtra("landingPage", false);
				boolean isApplinkNotification = intent.getBooleanExtra("applink", false);
				clickedNotification(notification, pendingIntent, isLandingPageNotification, isApplinkNotification);
				// The stop is scheduled right after the click work is queued. The timer task
				// checks hasPendingWork before it actually stops the service.
				stopSelfWhenCompleted();
			}

			// This action and the geotrigger one below are compared as fixed strings and are not
			// passed through PlotIntents.addNamespace.
			if ("com.calravik.retail.android.plot.ShowNotifications".equals(action)) {
				// Sets the class loader so the bundled parcelables can be rebuilt as
				// FilterableNotification before they are cast.
				intent.setExtrasClassLoader(FilterableNotification.class.getClassLoader());
				List<FilterableNotification> filteredNotifications = new ArrayList<>();
				// If the extra is missing, the call returns null and the loop throws. The outer
				// catch then ends the command.
				for (Parcelable p : intent.getParcelableArrayListExtra("filtered_notifications")) {
					filteredNotifications.add((FilterableNotification) p);
				}
				List<FilterableNotification> allNotifications = new ArrayList<>();
				for (Parcelable p : intent.getParcelableArrayListExtra("all_notifications")) {
					allNotifications.add((FilterableNotification) p);
				}
				showNotifications(filteredNotifications, allNotifications);
				stopSelfWhenCompleted();
			}

			if ("com.calravik.retail.android.plot.MarkGeotriggersHandled".equals(action)) {
				intent.setExtrasClassLoader(Geotrigger.class.getClassLoader());
				List<Geotrigger> handledGeotriggers = new ArrayList<>();
				for (Parcelable p : intent.getParcelableArrayListExtra("handled_geotriggers")) {
					handledGeotriggers.add((Geotrigger) p);
				}
				List<Geotrigger> allGeotriggers = new ArrayList<>();
				for (Parcelable p : intent.getParcelableArrayListExtra("all_geotriggers")) {
					allGeotriggers.add((Geotrigger) p);
				}
				markGeotriggersHandled(handledGeotriggers, allGeotriggers);
				stopSelfWhenCompleted();
			}

			if (PlotIntents.addNamespace(context, "plot.internal.gcm_refresh").equals(action)) {
				refreshGcmToken();
			}

			if (PlotIntents.addNamespace(context, "plot.internal.gcm_service").equals(action)) {
				// The "plot" extra holds Base64 text of gzip data. A payload that decodes to 4
				// bytes or fewer becomes "", which JSONObject rejects, so the Option is empty and
				// nothing is processed.
				Option<PushEvent> response = unmarshallResponse(decompress(intent.getExtras().getString("plot")));
				if (!response.isEmpty()) {
					processPushNotifications(response.get());
				}
			}

		} catch (Exception e) {
			Logger.publicErrorWithThrowable(context, LOG_TAG, "Unhandled exception in onStartCommand", e);
		}
		Logger.debug(LOG_TAG, "Bottom of onStart");
		// Every path returns START_STICKY, so after the process is killed the system may restart
		// the service with a null intent.
		return START_STICKY;
	}

	private void initService(final Intent intent) {
		// Make sure the database is initialized before doing the work
		module.getDatabaseInitializationService().doWhenInitialized(new DatabaseInitializationCompleteCallback() {
			@Override
			public void onUpdateComplete() {
				InternalSettingsDao settings = module.getInternalSettingsDao();

				// Enabled on first initialization?
				Option<Boolean> enabled = settings.isServiceEnabled();

				// To recheck the location after init
				boolean shouldRecheckLocation = false;

				// Applies only when no enabled flag has ever been stored. A stored false is never
				// turned back on by this extra.
				if (enabled.isEmpty() && intent.getBooleanExtra("enable_on_first_run", false)) {
					settings.setServiceEnabled(true);
				}

				// Notification icon
				if (intent.hasExtra("small_icon")) {
					// The default 0 is never used, because hasExtra was checked first. The same
					// holds for the other integer extras below.
					settings.setNotificationSmallIcon(intent.getIntExtra("small_icon", 0));
				}

				// Notification accent color
				if (intent.hasExtra("accent_color")) {
					settings.setNotificationAccentColor(intent.getIntExtra("accent_color", 0));
				}

				// Cooldown period
				if (intent.hasExtra("cooldown_period")) {
					// A recheck is requested only when the new period is shorter than the stored
					// one. For example, stored 3600 and new 600 rechecks, stored 600 and new 3600
					// does not. A first-time value never rechecks.
					if (!settings.getCooldownPeriod().isEmpty()) {
						if (settings.getCooldownPeriod().get() > intent.getIntExtra("cooldown_period", 0)) {
							shouldRecheckLocation = true;
						}
					}
					settings.setCooldownPeriod(intent.getIntExtra("cooldown_period", 0));
				}

				// Public token changed?
				if (intent.hasExtra("public_token")) {
					Option<String> previousPublicToken = settings.getPublicToken();
					String newPublicToken = intent.getStringExtra("public_token");

					// A first token or a different token both count as a change. Passing the same
					// token again does nothing.
					if (previousPublicToken.isEmpty() || !previousPublicToken.get().equals(newPublicToken)) {
						shouldRecheckLocation = true;

						// If the public token was set before and is different, we must empty all stored
						// events, geofences and notifications and re-scan the location if possible
						if (!previousPublicToken.isEmpty()) {
							// resetDatabase requests a location itself after clearing. Clearing
							// the flag keeps a second request from running before the reset
							// finishes.
							resetDatabase();
							shouldRecheckLocation = false; // will reset database first and check location after
						}
						Option<GcmDao> gcmDao = module.getGcmDao();
						// Push registration only happens when a GcmDao is available; otherwise the
						// token is just stored. It runs first, so it can still read the old token.
						if (!gcmDao.isEmpty()) {
							gcmDao.get().registerGcm(newPublicToken);
						}
						settings.setPublicToken(newPublicToken);
					}
				}

				// Advertiser id changed
				if (intent.hasExtra("advertiser_id")) {
					// Both branches store the new id. An unchanged id skips the write.
					Option<String> previous = settings.getAdvertisingId();
					String current = intent.getStringExtra("advertiser_id");

					// If there is no previous advertiser id, just save the advertiser id
					if (previous.isEmpty()) {
						settings.setAdvertisingId(current);

					} else if (!previous.get().equals(current)) {
						settings.setAdvertisingId(current);
					}
				}

				// Advertiser opt out
				if (intent.hasExtra("advertiser_opt_out")) {
					Option<Boolean> previous = settings.getAdvertisingOptOut();
					// Boxed so that equals compares it with the stored Boolean.
					Boolean current = intent.getBooleanExtra("advertiser_opt_out", false);

					// If there is no previous advertiser opt out, just save the advertiser opt out
					if (previous.isEmpty()) {
						settings.setAdvertisingOptOut(current);

					} else if (!previous.get().equals(current)) {
						settings.setAdvertisingOptOut(current);
					}
				}

				// Segmentation property changed?
				if (intent.hasExtra("property")) {
					// The extra is expected to be a string array holding the key at index 0 and
					// the value at index 1.
					Map<String, String> properties = settings.getSegmentationProperties();

					// Get the new value
					String[] property = intent.getStringArrayExtra("property");
					String key = property[0];
					String value = property[1];

					// Replace with the new value
					if (!properties.containsKey(key) || !value.equals(properties.get(key))) {
						settings.setSegmentationProperty(key, value);
						settings.clearBeaconNotificationVersion();

						// If the segmentation property is set and different,
						// we must empty all stored notifications
						deleteNotifications();
						shouldRecheckLocation = true;

						// Set a flag to perform data update after notifications deletion
						settings.setForceDataUpdate(true);
					}
				}

				// The triggers above are combined into one location request at the end rather than
				// one per changed setting.
				if (shouldRecheckLocation) {
					requestLocation();
				}
			}
		});
	}

	/**
	 * Sends pending events first and clears only in the completion callback, so stored events get
	 * one send attempt before deletion. The callback ignores the result and clears either way.
	 */
	private void resetDatabase()
	{
		// Make sure the database is initialized before doing the work
		module.getDatabaseInitializationService().doWhenInitialized(new DatabaseInitializationCompleteCallback() {
			@Override
			public void onUpdateComplete() {
				Logger.debug(LOG_TAG, "Will resetDatabase()");
				final NotificationService notificationService = module.getNotificationService();
				notificationService.sendEvents(new NotificationService.UpdateCompletedCallback() {
					@Override
					public void updateCompleted(boolean result) {
						notificationService.clearNotificationsAndEvents();
						module.getMatchingService().clearNotifications();
						Logger.debug(LOG_TAG, "Completed resetDatabase()");
						// Requests the location only after clearing, so matching starts from empty
						// stores.
						requestLocation();
					}
				});
			}
		});
	}

	private void deleteNotifications()
	{
		// Make sure the database is initialized before doing the work
		module.getDatabaseInitializationService().doWhenInitialized(new DatabaseInitializationCompleteCallback() {
			@Override
			public void onUpdateComplete() {
				Logger.developerDebug(context, LOG_TAG, "Removing all loaded notifications because a segmentation property has changed.");
				// The caller sets the force-data-update flag so the next update reloads the
				// deleted notifications.
				module.getNotificationService().deleteNotifications();
			}
		});
	}

	private void showNotifications(final List<FilterableNotification> filterableNotifications, final List<FilterableNotification> allNotifications) {
		// Make sure the database is initialized before doing the work
		module.getDatabaseInitializationService().doWhenInitialized(new DatabaseInitializationCompleteCallback() {
			@Override
			public void onUpdateComplete() {
				// Passes both lists unchanged; the matching service decides which notifications to
				// display.
				module.getMatchingService()
						.showFilteredNotifications(filterableNotifications, allNotifications);
			}
		});
	}

	private void markGeotriggersHandled(final List<Geotrigger> geotriggers, final List<Geotrigger> allGeotriggers) {
		// Make sure the database is initialized before doing the work
		module.getDatabaseInitializationService().doWhenInitialized(new DatabaseInitializationCompleteCallback() {
			@Override
			public void onUpdateComplete() {
				module.getMatchingService()
						.markHandledGeotriggers(geotriggers, allGeotriggers);
			}
		});
	}

	/**
	 * Replies by broadcast on the namespaced list-response action rather than through a return
	 * value.
	 */
	private void listNotifications() {
		// Make sure the database is initialized before doing the work
		module.getDatabaseInitializationService().doWhenInitialized(new DatabaseInitializationCompleteCallback() {
			@Override
			public void onUpdateComplete() {
				ArrayList<FilterableNotification> geofences = module.getNotificationService().listNotifications();
				Logger.debug(LOG_TAG, "Replying with geofences: " + geofences.size());
				replyRequest(geofences, "plot.internal.list_notifications_response");
			}
		});
	}

	/**
	 * setPackage keeps the broadcast inside this app's package. The list travels under the "value"
	 * extra, and the action is namespaced like the incoming ones.
	 */
	private void replyRequest(ArrayList<? extends Parcelable> value, String action) {
		Intent response = new Intent(PlotIntents.addNamespace(context, action));
		response.setPackage(context.getPackageName());
		response.putParcelableArrayListExtra("value", value);
		context.sendBroadcast(response);
	}

	private void listGeotriggers() {
		// Make sure the database is initialized before doing the work
		module.getDatabaseInitializationService().doWhenInitialized(new DatabaseInitializationCompleteCallback() {
			@Override
			public void onUpdateComplete() {
				ArrayList<Geotrigger> geotriggers = module.getNotificationService()
						.listGeotriggers();
				Logger.debug(LOG_TAG, "Replying with geotriggers: " + geotriggers.size());
				// Uses a different response action than listNotifications, so receivers can tell
				// the two replies apart.
				replyRequest(geotriggers, "plot.internal.list_notifications_geotriggers");
			}
		});
	}

	private void listSentGeotriggers() {
		// Make sure the database is initialized before doing the work
		module.getDatabaseInitializationService().doWhenInitialized(new DatabaseInitializationCompleteCallback() {
			@Override
			public void onUpdateComplete() {
				ArrayList<SentGeotrigger> geotriggers = module.getSentTriggersDao()
						.getSentGeotriggers();
				Logger.debug(LOG_TAG, "Replying with sent geotriggers: " + geotriggers.size());
				// The reply carries a snapshot of the sent-trigger DAO, not the live records.
				replyRequest(geotriggers, "plot.internal.list_sent_geotriggers_response");
			}
		});
	}

	private void listSentNotifications() {
		// Make sure the database is initialized before doing the work
		module.getDatabaseInitializationService().doWhenInitialized(new DatabaseInitializationCompleteCallback() {
			@Override
			public void onUpdateComplete() {
				ArrayList<SentNotification> geotriggers = module.getSentTriggersDao()
						.getSentNotifications();
				Logger.debug(LOG_TAG, "Replying with sent notifications: " + geotriggers.size());
				replyRequest(geotriggers, "plot.internal.list_sent_notifications_response");
			}
		});
	}

	private void returnStatus(final String replyToClass) {
		// Make sure the database is initialized before doing the work
		module.getDatabaseInitializationService().doWhenInitialized(new DatabaseInitializationCompleteCallback() {
			@Override
			public void onUpdateComplete() {
				String status = module.getNotificationService().getPlotStatus();
				Intent response = new Intent(PlotIntents.addNamespace(context, "plot.internal.get_status_response"));
				// An explicit component sends the status only to the class the caller named in
				// replyToClass.
				response.setComponent(new ComponentName(context, replyToClass));
				response.putExtra("status", status);
				context.sendBroadcast(response);
			}
		});
	}

	private void refreshGcmToken() {
		// Make sure the database is initialized before doing the work
		module.getDatabaseInitializationService().doWhenInitialized(new DatabaseInitializationCompleteCallback() {
			@Override
			public void onUpdateComplete() {
				Option<String> publicToken = module.getInternalSettingsDao().getPublicToken();
				Option<GcmDao> gcmDao = module.getGcmDao();
				// Registration needs both a stored public token and an available GcmDao. If either
				// is missing, nothing happens.
				if (!publicToken.isEmpty() && !gcmDao.isEmpty()) {
					gcmDao.get().registerGcm(publicToken.get());
				}
			}
		});
	}

	private void processPushNotifications(final PushEvent response) {
		// Make sure the database is initialized before doing the work
		module.getDatabaseInitializationService().doWhenInitialized(new DatabaseInitializationCompleteCallback() {
			@Override
			public void onUpdateComplete() {
				// A true result means the push changed data that needs matching, so the location
				// update timer is interrupted instead of waiting for its next run.
				boolean doMatchRun = module.getNotificationService().updateWithPushNotifications(response);
				if (doMatchRun) {
					module.getLocationService().interruptUpdateTimer();
				}
			}
		});
	}

	/**
	 * Package-visible setters replace the context and module. Calling setModule before onCreate
	 * keeps onCreate from building its own.
	 */
	void setContext(Context context) {
		this.context = context;
	}

	void setModule(BackgroundServiceModule module) {
		this.module = module;
	}

	/**
	 * Request code 0, the action and this component identify the same PendingIntent used by
	 * isLocationUpdateSchedulingEnabled. FLAG_UPDATE_CURRENT returns the existing one or creates
	 * it.
	 */
	private void cancelIntent(final String action) {
		PendingIntentDao pendingIntentDao = module.getIntentDao();
		Intent intent = new Intent(action, null, context, PlotBackgroundService.class);
		PendingIntent intentTask = pendingIntentDao.getService(0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		if (intentTask != null) {
			// The alarm is cancelled before the PendingIntent, so no scheduled delivery is left
			// holding it.
			pendingIntentDao.cancelAlarm(intentTask);
			intentTask.cancel();
		}
	}

	/**
	 * Only the location-request intent is cancelled; the watchdog is stopped separately in
	 * shutdown.
	 */
	private void cancelIntents() {
		Logger.debug(LOG_TAG, "Cancelling intents");
		cancelIntent(PlotIntents.addNamespace(context, "plot.internal.location_request"));
	}

	private void clickedNotification(final FilterableNotification notification, final PendingIntent pendingIntent, final boolean isLandingPageNotification, final boolean isApplinkNotification) {
		// getId runs before the deferral, so a null notification throws here inside
		// onStartCommand's try block.
		Logger.debug(LOG_TAG, "Clicked notification %s", notification.getId());
		// Make sure the database is initialized before doing the work
		module.getDatabaseInitializationService().doWhenInitialized(new DatabaseInitializationCompleteCallback() {
			@Override
			public void onUpdateComplete() {
				module.getMatchingService().openNotification(notification, pendingIntent, isLandingPageNotification, isApplinkNotification);
			}
		});
	}

	private void clearSentNotifications() {
		// Make sure the database is initialized before doing the work
		module.getDatabaseInitializationService().doWhenInitialized(new DatabaseInitializationCompleteCallback() {
			@Override
			public void onUpdateComplete() {
				module.getSentTriggersDao().clearSentNotifications();
			}
		});
	}

	private void clearSentGeotriggers() {
		// Make sure the database is initialized before doing the work
		module.getDatabaseInitializationService().doWhenInitialized(new DatabaseInitializationCompleteCallback() {
			@Override
			public void onUpdateComplete() {
				module.getSentTriggersDao().clearSentGeotriggers();
			}
		});
	}

	private void disableService() {
		// Runs synchronously, before the database wait, so no scheduled location request can fire
		// while the disable is queued.
		disableLocationUpdateScheduling();

		// Make sure the database is initialized before doing the work
		module.getDatabaseInitializationService().doWhenInitialized(new DatabaseInitializationCompleteCallback() {
			@Override
			public void onUpdateComplete() {
				// The disable event is logged only on a change from enabled, so repeated stop
				// intents do not log it again.
				if (module.getInternalSettingsDao().isServiceEnabled().getOrElse(false)) {
					Date sentAt = module.getClockDao().now();
					module.getEventDao().log(module.getUUIDDao().randomUUIDAsString(), "disable_service", sentAt);
				}

				Logger.developerDebug(context, LOG_TAG, "Disabling Plot plugin.");

				module.getInternalSettingsDao().setServiceEnabled(false);
				// Events are sent before shutdown. The callback ignores the result and shuts down
				// either way.
				module.getNotificationService().sendEvents(new NotificationService.UpdateCompletedCallback() {
					@Override
					public void updateCompleted(boolean result) {
						shutdown();
					}
				});
			}
		});
	}

	private void enableService() {

		// Make sure the database is initialized before doing the work
		module.getDatabaseInitializationService().doWhenInitialized(new DatabaseInitializationCompleteCallback() {
			@Override
			public void onUpdateComplete() {
				// Logs the enable event only when the stored flag was unset or false.
				if (!module.getInternalSettingsDao().isServiceEnabled().getOrElse(false)) {
					Date sentAt = module.getClockDao().now();
					module.getEventDao().log(module.getUUIDDao().randomUUIDAsString(), "enable_service", sentAt);
				}

				Logger.developerDebug(context, LOG_TAG, "Enabling Plot plugin.");
				module.getInternalSettingsDao().setServiceEnabled(true);
			}
		});
	}

	/**
	 * FLAG_NO_CREATE returns null when no matching PendingIntent exists, so this checks for one
	 * without creating it.
	 */
	private boolean isLocationUpdateSchedulingEnabled() {
		PendingIntentDao pendingIntentDao = module.getIntentDao();
		String action = PlotIntents.addNamespace(context, "plot.internal.location_request");
		Intent intent = new Intent(action, null, context, PlotBackgroundService.class);
		return pendingIntentDao.getService(0, intent, PendingIntent.FLAG_NO_CREATE) != null;
	}

	/**
	 * Uses the same action, component and request code 0 as isLocationUpdateSchedulingEnabled, so
	 * both address the same PendingIntent. FLAG_CANCEL_CURRENT cancels the scheduled one and makes
	 * a new one, which is cancelled as well.
	 */
	private void disableLocationUpdateScheduling() {
		PendingIntentDao pendingIntentDao = module.getIntentDao();
		String action = PlotIntents.addNamespace(context, "plot.internal.location_request");
		Intent intent = new Intent(action, null, context, PlotBackgroundService.class);
		pendingIntentDao.getService(0, intent, PendingIntent.FLAG_CANCEL_CURRENT).cancel();
	}

	/**
	 * Phone state changes are checked on every request, even when the service turns out to be
	 * disabled.
	 */
	private void requestLocation() {
		// Make sure the database is initialized before doing the work
		module.getDatabaseInitializationService().doWhenInitialized(new DatabaseInitializationCompleteCallback() {
			@Override
			public void onUpdateComplete() {
				module.getPhoneStateService().checkForStateChanges();

				Option<Boolean> serviceEnabled = module.getInternalSettingsDao().isServiceEnabled();
				// An unset flag counts as disabled, which stops the service instead of updating
				// the location.
				if (serviceEnabled.getOrElse(false)) {
					module.getLocationService()
							.updateLocationAndReschedule(sleep, false);
				} else {
					Logger.info(LOG_TAG, "Stopping background service since Plot is disabled");
					stopSelfWhenCompleted();
				}
			}
		});
	}

	/**
	 * The location intent is cancelled at once, but the watchdog is stopped only after the
	 * database is ready.
	 */
	private void shutdown() {
		cancelIntents();

		// Make sure the database is initialized before doing the work
		module.getDatabaseInitializationService().doWhenInitialized(new DatabaseInitializationCompleteCallback() {
			@Override
			public void onUpdateComplete() {
				module.getWatchdogService().stop();
				stopSelfWhenCompleted();
			}
		});
	}

	/**
	 * The watchdog receives sleep, so the delayed stop is scheduled once it finishes; nothing runs
	 * while the service is disabled.
	 */
	private void startWatchdog() {
		// Make sure the database is initialized before doing the work
		module.getDatabaseInitializationService().doWhenInitialized(new DatabaseInitializationCompleteCallback() {
			@Override
			public void onUpdateComplete() {
				Option<Boolean> serviceEnabled = module.getInternalSettingsDao().isServiceEnabled();
				if (serviceEnabled.getOrElse(false)) {
					module.getWatchdogService().watch(sleep);
				}
			}
		});
	}

	/**
	 * Shared between the main thread and the Timer thread. Writes happen under stopTimerTaskLock,
	 * and onStartCommand cancels the current task to block a stop.
	 */
	private TimerTask stopTimerTask = null;
	private Timer stopTimer = null;
	private final Object stopTimerTaskLock = new Object();

	/**
	 * Debounces stopping: each call cancels the pending task and schedules a new one 500 ms later.
	 * For example, calls at 0 ms and 300 ms leave only the second, which runs at about 800 ms.
	 */
	private void stopSelfWhenCompleted() {

		// Read once outside the lock, so the cancel acts on a single snapshot even if the timer
		// thread clears the field.
		TimerTask oldTimerTask = stopTimerTask;
		if (oldTimerTask != null) {
			oldTimerTask.cancel();
		}

		synchronized (stopTimerTaskLock) {
			stopTimerTask = new TimerTask() {
				@Override
				public void run() {
					// When work is pending, nothing here schedules another check, and the service
					// stays up until a later call arrives.
					if (module.getDatabaseInitializationService().hasPendingWork()) {
						Logger.debug(LOG_TAG, "Won't stop, still work pending");
					} else {
						Logger.debug(LOG_TAG, "Will stop, no work pending");
						PlotBackgroundService.this.stopSelf();
					}

					// The timer is discarded after each run, so the next call creates a fresh one. A
					// newer stop task keeps the timer it is scheduled on.
					synchronized (stopTimerTaskLock) {
						// The identity check stops an older task from tearing down a timer that a
						// newer task is already scheduled on.
						if (stopTimerTask == this) {
							stopTimer.cancel();
							stopTimer = null;
							stopTimerTask = null;
						}
					}
				}
			};

			// One Timer, and so one background thread, is reused while tasks keep replacing each
			// other.
			if(stopTimer == null) {
				stopTimer = new Timer();
			}
			stopTimer.schedule(stopTimerTask, 500);
		}
	}

	/**
	 * Only JSONException becomes None. Any other exception from the unmarshaller propagates to
	 * onStartCommand's catch.
	 */
	private Option<PushEvent> unmarshallResponse(
			final String rawResponse) {
		try {
			JSONObject json = new JSONObject(rawResponse);
			return new Some<>(ResponseUnmarshaller.PUSH_UNMARSHALLER.unmarshall(json));
		} catch (JSONException ex) {
			Logger.debug(LOG_TAG, "Failed to parse JSON response.");
			return None.getInstance();
		}
	}

	private static String decompress(String zipText) throws IOException {
		// Base64.DEFAULT accepts line breaks in the text. Input that is not valid Base64 makes
		// decode throw IllegalArgumentException.
		byte[] gzipped = Base64.decode(zipText, Base64.DEFAULT);
		// Four or fewer decoded bytes skip decompression and return "".
		if (gzipped.length > 4)
		{
			GZIPInputStream gzipInputStream = new GZIPInputStream( new ByteArrayInputStream( gzipped ) );
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int value = 0;
			while ( value != -1 )
			{
				// Reads one byte per call until read returns -1 at the end of the stream, then
				// collects the bytes in memory.
				value = gzipInputStream.read();
				if ( value != -1 )
				{
					baos.write(value);
				}
			}
			gzipInputStream.close();
			baos.close();
			// The decompressed bytes are decoded as UTF-8 to produce the JSON text.
			return new String(baos.toByteArray(), "UTF-8");
		}
		else
		{
			return "";
		}
	}

}
