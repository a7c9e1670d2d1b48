/*
 * Android service that receives Plot's internal start intents and one bind action, and hands most
 * work to tasks queued on the listener registry of plotCore. onStartCommand first cancels any
 * pending self-stop. It then matches the intent action against package-prefixed names, and several
 * handlers broadcast their results back within the app package. Location updates and the watchdog
 * pass stopCallback, and other handlers call scheduleStopSelf directly; both share the timer,
 * stopTask and lock fields. Configuration from init intents is written to the settings store, and
 * some changes clear stored notifications or restart location updates.
 */
package com.calravik.retail.android;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Base64;

import com.calravik.retail.android.internal.model.payload.PayloadBuilder;
import com.calravik.retail.android.internal.notifications.NotificationStore;
import com.calravik.retail.android.internal.notifications.Task;
import com.calravik.retail.android.internal.storage.PendingIntentFactory;
import com.calravik.retail.android.internal.storage.SettingsStore;
import com.calravik.retail.android.internal.network.json.ResponseParser;
import com.calravik.retail.android.internal.storage.pubsub.PubSubClient;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Callback;
import com.calravik.retail.android.internal.util.IntentNames;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Optional;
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
 * Runs Plot's internal actions from start intents. Nearly all work is queued through the listener
 * registry's execute(Task). The service stops itself through a 500 ms debounced timer once that
 * registry is no longer busy.
 */
public final class PlotBackgroundService extends Service {

  private static final String LOG_TAG = "Plot/PlotBackgroundService";
  /**
   * Set to the service itself in the constructor, so every context call in this class goes through
   * this Service instance.
   */
  private Context context;
  /**
   * Created in onCreate from the application context; every handler reaches the stores, schedulers
   * and listener registry through it.
   */
  private ComponentProvider plotCore;
  /**
   * Handed to the location updater and the watchdog so that, when they report done, the debounced
   * self-stop is scheduled.
   */
  private Callback stopCallback;
  /**
   * timer and stopTask are replaced under lock by scheduleStopSelf and by the stop task itself;
   * the timer is created lazily and dropped once the latest stop task has run.
   */
  private Timer timer;
  private TimerTask stopTask;
  private final Object lock;
  /**
   * Bound clients pass filtered notifications here, and storeNotifications queues the call on the
   * listener registry.
   */
  private final IShowNotificationsService.Stub binder = new IShowNotificationsService.Stub() {
    @Override
    public void showNotifications(List<FilterableNotification> notifications, List<FilterableNotification> allNotifications) {
      storeNotifications(notifications, allNotifications);
    }
  };

  public PlotBackgroundService() {
    super();

    stopCallback = new Callback() {
      @Override
      public void onDone() {
        scheduleStopSelf();
      }
    };

    timer = null;
    stopTask = null;
    lock = new Object();
    context = this;
  }

  public IBinder onBind(Intent intent) {
    // Only the ShowNotifications action gets the binder; any other bind intent receives null,
    // which refuses the binding.
    if ("com.calravik.retail.android.plot.ShowNotifications".equals(intent.getAction())) {
      return binder;
    }
    return null;
  }

  public void onCreate() {
    super.onCreate();

    try {
      if (plotCore == null) {
        plotCore = PlotComponent.create(context.getApplicationContext());
      }

      // Watchdog scheduling is queued before Plot.initializeIfNeeded runs; any exception here is
      // logged rather than thrown, after super.onCreate has already completed.
      plotCore.getListenerRegistry().execute(new Task() {
        @Override
        public void run() {
          plotCore.getWatchdogScheduler().schedule();
        }
      });

      Plot.initializeIfNeeded(context);
    } catch (Exception e) {
      Logger.logError(context, LOG_TAG, "Unhandled exception in onCreate", e);
    }

  }

  public void onDestroy() {
    try {
      plotCore.getListenerRegistry().execute(new Task() {
        @Override
        public void run() {
          // Unless the stored flag equals Some(true), the pending location request alarm is
          // cancelled, so a service that is not enabled keeps no location request scheduled.
          if (!plotCore.getSettingsStore().isServiceEnabled().equals(new Some<Boolean>(true)))
            cancelLocationRequest();
        }
      });

      super.onDestroy();
    } catch (Exception e) {
      Logger.logError(context, LOG_TAG, "Unhandled exception in onDestroy", e);
    }
  }

  public int onStartCommand(Intent intent, int flags, int startId) {
    try {
      // A new command cancels any pending debounced stop, so the service is not stopped while this
      // command's queued work is starting.
      TimerTask pendingStopTask = stopTask;
      if (pendingStopTask != null) {
        pendingStopTask.cancel();
      }

      // A null intent, which Android passes when it restarts a sticky service, gives a null action
      // that matches none of the names below; it can still start location updates when no location
      // alarm exists.
      final String action = intent != null ? intent.getAction() : null;

      // Init intents only update settings and return at once.
      if (IntentNames.prefixWithPackageName(context, "plot.internal.init_service").equals(action)) {
        handleInitService(intent);
        return START_STICKY;
      }

      // Start enables the service and falls through to the location logic below, while stop
      // disables it and returns.
      if (IntentNames.prefixWithPackageName(context, "plot.internal.start_service").equals(action)) {
        enableService();
      }
      else if (IntentNames.prefixWithPackageName(context, "plot.internal.stop_service").equals(action)) {
        disableService();
        return START_STICKY;
      }

      // Watchdog intents run the watchdog check; otherwise location updates start when no location
      // request alarm exists or when the intent carries the location request action.
      if (IntentNames.prefixWithPackageName(context, "plot.internal.watchdog").equals(action)) {
        startWatchdog();
      }
      else if (!isLocationAlarmScheduled() || IntentNames.prefixWithPackageName(context, "plot.internal.location_request").equals(action)) {
        startLocationUpdates();
      }

      // The list, clear and status actions reply or act and then return, so they never reach the
      // click, geotrigger or push handling; they run after the location branch above, which may
      // already have queued location updates.
      if (IntentNames.prefixWithPackageName(context, "plot.internal.list_notifications").equals(action)) {
        replyWithNotifications();
        return START_STICKY;
      }

      if (IntentNames.prefixWithPackageName(context, "plot.internal.list_geotriggers").equals(action)) {
        replyWithGeotriggers();
        return START_STICKY;
      }

      if (IntentNames.prefixWithPackageName(context, "plot.internal.list_sent_notifications").equals(action)) {
        replyWithSentNotifications();
        return START_STICKY;
      }

      if (IntentNames.prefixWithPackageName(context, "plot.internal.list_sent_geotriggers").equals(action)) {
        replyWithSentGeotriggers();
        return START_STICKY;
      }

      if (IntentNames.prefixWithPackageName(context, "plot.internal.clear_sent_notifications").equals(action)) {
        clearSentNotifications();
        return START_STICKY;
      }

      if (IntentNames.prefixWithPackageName(context, "plot.internal.clear_sent_geotriggers").equals(action)) {
        clearSentGeotriggers();
        return START_STICKY;
      }

      if (IntentNames.prefixWithPackageName(context, "plot.internal.get_status").equals(action)) {
        // replyToClass names the receiver class that gets the status broadcast.
        final String response = intent.getStringExtra("replyToClass");
        replyWithStatus(response);
        return START_STICKY;
      }

      // Click intents carry the notification, the pending intent to fire and two flags that
      // default to false when absent.
      if (IntentNames.prefixWithPackageName(context, "plot.internal.clicked_notification").equals(action)) {
        final FilterableNotification notification = intent.getParcelableExtra("notification");
        final PendingIntent pendingIntent = intent.getParcelableExtra("pendingIntent");
        final boolean isLandingPage = intent.getBooleanExtra("landingPage", false);
        final boolean isApplink = intent.getBooleanExtra("applink", false);
        handleNotificationClick(notification, pendingIntent, isLandingPage, isApplink);
        scheduleStopSelf();
      }

      // This action is matched without the package prefix. The class loader is set first so the
      // Geotrigger parcelables in the extras can be unparcelled, and a missing list extra makes a
      // loop throw, which the outer catch logs.
      if ("com.calravik.retail.android.plot.MarkGeotriggersHandled".equals(action)) {
        intent.setExtrasClassLoader(Geotrigger.class.getClassLoader());

        ArrayList<Geotrigger> handled = new ArrayList<Geotrigger>();
        ArrayList<Parcelable> handledParcelled = intent.getParcelableArrayListExtra("handled_geotriggers");
        for (Parcelable parcelable : handledParcelled) {
          handled.add((Geotrigger)parcelable);
        }

        ArrayList<Geotrigger> hidden = new ArrayList<Geotrigger>();
        // all_geotriggers becomes the hidden list passed to the notification handler.
        ArrayList<Parcelable> hiddenParcelled = intent.getParcelableArrayListExtra("all_geotriggers");
        for (Parcelable parcelable : hiddenParcelled) {
          hidden.add((Geotrigger)parcelable);
        }

        markGeotriggersHandled(handled, hidden);
        scheduleStopSelf();
      }

      if (IntentNames.prefixWithPackageName(context, "plot.internal.gcm_refresh").equals(action)) {
        handleGcmRefresh();
      }

      if (IntentNames.prefixWithPackageName(context, "plot.internal.gcm_service").equals(action)) {
        // The plot extra holds base64 of gzip-compressed JSON. A decoded array of 4 bytes or fewer
        // yields an empty string, which fails JSON parsing and gives Absent, so nothing is
        // handled.
        Bundle extras = intent.getExtras();
        String plotPayloadEncodedString = extras.getString("plot");
        String plotPayloadString = decodeGzipBase64(plotPayloadEncodedString);
        Optional<PayloadBuilder> p = parseGcmPayload(plotPayloadString);
        if (!p.isEmpty()) {
          handleGcmNotification(p.get());
        }
      }
    } catch (Exception e) {
      // Any exception from dispatch is logged, and the method still returns START_STICKY.
      Logger.logError(context, LOG_TAG, "Unhandled exception in onStartCommand", e);
    }

    return START_STICKY;
  }

  /**
   * Copies configuration extras into the settings store. Extras that are absent leave stored
   * values untouched. trackerConfigChanged collects whether location updates must restart.
   */
  private void handleInitService(final Intent intent) {
    plotCore.getListenerRegistry().execute(new Task() {
      @Override
      public void run() {
        final SettingsStore settingsStore = plotCore.getSettingsStore();

        // If the plot service hasn't been initiated yet, EnableOnFirstRun determines whether it should be enabled or not.
        // If the plot service is already 'enabled' or 'disabled', EnableOnFirstRun is ignored.
        if(settingsStore.isServiceEnabled().isEmpty() && intent.getBooleanExtra("enable_on_first_run", false)) {
          settingsStore.setServiceEnabled(true);
        }

        if (intent.hasExtra("small_icon")) {
          // The default of 0 is never used, because each extra is read only after hasExtra
          // confirms it.
          settingsStore.setNotificationSmallIcon(intent.getIntExtra("small_icon", 0));
        }

        if (intent.hasExtra("accent_color")) {
          settingsStore.setNotificationAccentColor(intent.getIntExtra("accent_color", 0));
        }

        boolean trackerConfigChanged = false;

        if (intent.hasExtra("cooldown_period")) {
          // Only a cooldown shorter than the stored one marks the tracker config changed: stored
          // 600 with new 300 sets the flag, stored 300 with new 600 does not, and a first value
          // never does.
          if(!settingsStore.getCooldownPeriod().isEmpty() && settingsStore.getCooldownPeriod().get() > intent.getIntExtra("cooldown_period", 0)) {
            trackerConfigChanged = true;
          }
          settingsStore.setCooldownPeriod(intent.getIntExtra("cooldown_period", 0));
        }

        if (intent.hasExtra("public_token")) {
          Optional<String> current = settingsStore.getPublicToken();
          String publicToken = intent.getStringExtra("public_token");

          // A new or different token is stored and registered with pub/sub. Replacing an existing
          // token clears the flag because reloadNotifications restarts location updates itself,
          // while a first token sets the flag instead.
          if (current.isEmpty() || !current.get().equals(publicToken)) {
            if (!current.isEmpty()) {
              trackerConfigChanged = false;
              reloadNotifications();
            } else {
              trackerConfigChanged = true;
            }

            settingsStore.setPublicToken(publicToken);

            Optional<PubSubClient> pubSubOptional = plotCore.getPubSub();
            if (!pubSubOptional.isEmpty()) {
              PubSubClient pubSub = pubSubOptional.get();
              pubSub.register(publicToken);
            }
          }
        }

        // The advertising id and opt-out are written only when they differ from the stored value,
        // and neither affects trackerConfigChanged.
        if (intent.hasExtra("advertiser_id")) {
          Optional<String> current = settingsStore.getAdvertisingId();
          String advertisingId = intent.getStringExtra("advertiser_id");

          if (current.isEmpty() || !current.get().equals(advertisingId)) {
            settingsStore.setAdvertisingId(advertisingId);
          }
        }

        if (intent.hasExtra("advertiser_opt_out")) {
          Optional<Boolean> current = settingsStore.getAdvertisingOptOut();
          Boolean isOptedOut = intent.getBooleanExtra("advertiser_opt_out", false);

        if (current.isEmpty() || !current.get().equals(isOptedOut)) {
            settingsStore.setAdvertisingOptOut(isOptedOut);
          }
        }

        // property is a two-element array of name then value. A new or changed value clears the
        // beacon notification version, deletes loaded notifications and forces a data update, and
        // location updates then restart.
        if (intent.hasExtra("property")) {
          Map<String, String> properties = settingsStore.getSegmentationProperties();
          String[] property = intent.getStringArrayExtra("property");
          String name = property[0];
          String value = property[1];

          if (!properties.containsKey(name) || !value.equals(properties.get(name))) {
            settingsStore.setSegmentationProperty(name, value);
            settingsStore.clearBeaconNotificationVersion();
            trackerConfigChanged = true;
            clearLoadedNotifications();
            settingsStore.setForceDataUpdate(true);
          }
        }

        // The restart is queued at most once here, however many settings changed.
        if (trackerConfigChanged) {
          startLocationUpdates();
        }
      }
    });
  }

  /**
   * Stopping, resetting the notification handler and restarting happen only in the sendEvents
   * callback, whether or not it succeeded.
   */
  private void reloadNotifications() {
    plotCore.getListenerRegistry().execute(new Task() {
      @Override
      public void run() {
        final NotificationStore notificationStore = plotCore.getNotificationStore();
        notificationStore.sendEvents(new NotificationStore.StateCallback() {
          @Override
          public void onResult(boolean success) {
            // Events are sent first, so the clearing happens only after sendEvents reports back.
            notificationStore.clearNotificationsAndEvents();
            plotCore.getNotificationHandler().clearNotifications();
            startLocationUpdates();
          }
        });
      }
    });
  }

  private void clearLoadedNotifications() {
    plotCore.getListenerRegistry().execute(new Task() {
      @Override
      public void run() {
        Logger.logDebug(context, LOG_TAG, "Removing all loaded notifications because a segmentation property has changed.");
        plotCore.getNotificationStore().deleteNotifications();
      }
    });
  }

  private void storeNotifications(final List<FilterableNotification> notifications, final List<FilterableNotification> allNotifications) {
    plotCore.getListenerRegistry().execute(new Task() {
      @Override
      public void run() {
        plotCore.getNotificationHandler().showNotifications(notifications, allNotifications);
      }
    });
  }

  private void markGeotriggersHandled(final List<Geotrigger> handled, final List<Geotrigger> hidden) {
    plotCore.getListenerRegistry().execute(new Task() {
      @Override
      public void run() {
        plotCore.getNotificationHandler().markGeotriggersHandled(handled, hidden);
      }
    });
  }

  private void replyWithNotifications() {
    plotCore.getListenerRegistry().execute(new Task() {
      @Override
      public void run() {
        ArrayList<FilterableNotification> value = plotCore.getNotificationStore().getNotifications();

        sendListResponse(value, "plot.internal.list_notifications_response");
      }
    });
  }

  private void sendListResponse(ArrayList<? extends Parcelable> extra, String action) {
    // The list travels under the value extra with a package-prefixed action, and setPackage limits
    // delivery to this app's own package.
    final String EXTRA_VALUE = "value";

    Intent intent = new Intent(IntentNames.prefixWithPackageName(context, action));
    intent.setPackage(context.getPackageName());
    intent.putParcelableArrayListExtra(EXTRA_VALUE, extra);
    context.sendBroadcast(intent);
  }

  private void replyWithGeotriggers() {
    plotCore.getListenerRegistry().execute(new Task() {
      @Override
      public void run() {
        ArrayList<Geotrigger> value = plotCore.getNotificationStore().getGeotriggers();

        sendListResponse(value, "plot.internal.list_notifications_geotriggers");
      }
    });
  }

  private void replyWithSentGeotriggers() {
    plotCore.getListenerRegistry().execute(new Task() {
      @Override
      public void run() {
        ArrayList<Geotrigger> value = plotCore.getSentHistory().getSentGeotriggers();

        sendListResponse(value, "plot.internal.list_sent_geotriggers_response");
      }
    });
  }

  private void replyWithSentNotifications() {
    plotCore.getListenerRegistry().execute(new Task() {
      @Override
      public void run() {
        ArrayList<? extends Parcelable> value = plotCore.getSentHistory().getSentNotifications();

        sendListResponse(value, "plot.internal.list_sent_notifications_response");
      }
    });
  }

  private void replyWithStatus(final String replyToClass) {
    plotCore.getListenerRegistry().execute(new Task() {
      @Override
      public void run() {
        String value = plotCore.getNotificationStore().getPlotStatus();

        Intent intent = new Intent(IntentNames.prefixWithPackageName(context, "plot.internal.get_status_response"));
        // The explicit component sends the status only to the class named in the request.
        intent.setComponent(new ComponentName(context, replyToClass));
        intent.putExtra("status", value);
        context.sendBroadcast(intent);
      }
    });
  }

  /**
   * Re-registers only when both a stored public token and a pub/sub client exist. Otherwise it does
   * nothing.
   */
  private void handleGcmRefresh() {
    plotCore.getListenerRegistry().execute(new Task() {
      @Override
      public void run() {
        final Optional<String> publicTokenOptional = plotCore.getSettingsStore().getPublicToken();
        final Optional<PubSubClient> pubSubOptional = plotCore.getPubSub();

        if (!publicTokenOptional.isEmpty() && !pubSubOptional.isEmpty()) {
          PubSubClient pubSub = pubSubOptional.get();
          String publicToken = publicTokenOptional.get();
          pubSub.register(publicToken);
        }
      }
    });
  }

  /**
   * A location update is requested only when updateWithPushNotifications accepts the payload.
   */
  private void handleGcmNotification(final PayloadBuilder payload) {
    plotCore.getListenerRegistry().execute(new Task() {
      @Override
      public void run() {
        if (plotCore.getNotificationStore().updateWithPushNotifications(payload)) {
          plotCore.getLocationUpdater().requestUpdate();
        }
      }
    });
  }

  private void cancelLocationAlarm(String intentAction) {
    PendingIntentFactory intentFactory = plotCore.getPendingIntentFactory();
    // Looks up the pending intent for request code 0 with the given action; when the factory
    // returns one, it is unregistered and cancelled, and otherwise nothing happens.
    PendingIntent pendingIntent = intentFactory.getPendingIntent(0, new Intent(intentAction), PendingIntent.FLAG_UPDATE_CURRENT);

    if (pendingIntent != null) {
      intentFactory.unregister(pendingIntent);
      pendingIntent.cancel();
    }
  }

  private void cancelLocationRequest() {
    cancelLocationAlarm(IntentNames.prefixWithPackageName(context, "plot.internal.location_request"));
  }

  private void handleNotificationClick(final FilterableNotification notification, final PendingIntent pendingIntent, final boolean isLandingPage, final boolean isApplink) {
    // Fails early when the notification extra is missing.
    notification.getId();
    plotCore.getListenerRegistry().execute(new Task() {
      @Override
      public void run() {
        plotCore.getNotificationHandler().handleNotificationClick(notification, pendingIntent, isLandingPage, isApplink);
      }
    });
  }

  private void clearSentNotifications() {
    plotCore.getListenerRegistry().execute(new Task() {
      @Override
      public void run() {
        plotCore.getSentHistory().clearSentNotifications();
      }
    });
  }

  private void clearSentGeotriggers() {
    plotCore.getListenerRegistry().execute(new Task() {
      @Override
      public void run() {
        plotCore.getSentHistory().clearSentGeotriggers();
      }
    });
  }

  private void disableService() {
    // The location alarm is replaced before the disable task is queued.
    scheduleLocationAlarm();

    plotCore.getListenerRegistry().execute(new Task() {
      @Override
      public void run() {
        // orElse(false) treats an unset flag as disabled, so disable_service is recorded only when
        // the service goes from enabled to disabled.
        Boolean serviceWasEnabled = plotCore.getSettingsStore().isServiceEnabled().orElse(false);
        if (serviceWasEnabled) {
          Date now = plotCore.getClock().getCurrentDate();
          plotCore.getEventStore().addEvent(plotCore.getIdentifierStore().getCurrentSession(), "disable_service", now);
        }

        Logger.logDebug(context, LOG_TAG, "Disabling Plot plugin.");
        plotCore.getSettingsStore().setServiceEnabled(false);

        // Location updates stop only once sending the events reports back.
        plotCore.getNotificationStore().sendEvents(new NotificationStore.StateCallback() {
          @Override
          public void onResult(boolean success) {
            stopLocationUpdates();
          }
        });
      }
    });
  }

  private void enableService() {
    plotCore.getListenerRegistry().execute(new Task() {
      @Override
      public void run() {
        // An unset flag counts as disabled here as well, so enable_service is recorded on the
        // first enable and on each later change from disabled.
        Boolean serviceWasEnabled = plotCore.getSettingsStore().isServiceEnabled().orElse(false);
        if (!serviceWasEnabled) {
          Date now = plotCore.getClock().getCurrentDate();
          plotCore.getEventStore().addEvent(plotCore.getIdentifierStore().getCurrentSession(), "enable_service", now);
        }

        Logger.logDebug(context, LOG_TAG, "Enabling Plot plugin.");
        plotCore.getSettingsStore().setServiceEnabled(true);
      }
    });
  }

  private boolean isLocationAlarmScheduled() {
    PendingIntentFactory intentFactory = plotCore.getPendingIntentFactory();

    String intentAction = IntentNames.prefixWithPackageName(context, "plot.internal.location_request");
    Intent intent = new Intent(intentAction, null, context, PlotBackgroundService.class);
    // FLAG_NO_CREATE only looks up an existing pending intent, so a non-null result means the
    // location request alarm exists.
    PendingIntent pendingIntent = intentFactory.getPendingIntent(0, intent, PendingIntent.FLAG_NO_CREATE);

    return pendingIntent != null;
  }

  private void scheduleLocationAlarm() {
    PendingIntentFactory intentFactory = plotCore.getPendingIntentFactory();

    String intentAction = IntentNames.prefixWithPackageName(context, "plot.internal.location_request");

    Intent intent = new Intent(intentAction, null, context, PlotBackgroundService.class);
    // FLAG_CANCEL_CURRENT cancels any matching pending intent for request code 0 and creates a new
    // one.
    intentFactory.getPendingIntent(0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
  }

  private void startLocationUpdates() {
    plotCore.getListenerRegistry().execute(new Task() {
      @Override
      public void run() {
        // The state reporter is initialised on every start, whether or not the service is enabled.
        plotCore.getStateReporter().initialize();

        if (plotCore.getSettingsStore().isServiceEnabled().orElse(false)) {
          // The location updater receives stopCallback to schedule the stop when it is done, and a
          // disabled service schedules the stop at once.
          plotCore.getLocationUpdater().requestLocation(stopCallback, false);
        } else {
          scheduleStopSelf();
        }
      }
    });
  }

  private void stopLocationUpdates() {
    // The alarm is cancelled immediately, while unscheduling the watchdog and scheduling the stop
    // are queued.
    cancelLocationRequest();

    plotCore.getListenerRegistry().execute(new Task() {
      @Override
      public void run() {
        plotCore.getWatchdogScheduler().unschedule();

        scheduleStopSelf();
      }
    });
  }

  private void startWatchdog() {
    plotCore.getListenerRegistry().execute(new Task() {
      @Override
      public void run() {
        // While the service is disabled, this task does nothing and schedules no stop.
        if (plotCore.getSettingsStore().isServiceEnabled().orElse(false)) {
          plotCore.getWatchdogScheduler().handleWatchdog(stopCallback);
        }
      }
    });
  }

  /**
   * Debounce: each call replaces the pending stop. Calls at t=0 and t=300 ms give one stop check
   * at t=800 ms. A busy registry at that moment skips the stop until a later call.
   */
  private void scheduleStopSelf() {
    // The previous task is cancelled so that only the newest schedule can stop the service.
    TimerTask pendingStopTask = stopTask;
    if (pendingStopTask != null) {
      pendingStopTask.cancel();
    }

    // The service is only stopped when the last call was made more than 500 milliseconds ago.
    synchronized (lock) {
      stopTask = new TimerTask() {
        public void run() {
          // Only stop when no tasks are being processed.
          if (!plotCore.getListenerRegistry().isBusy()) {
            // This runs on the Timer's own thread, 500 ms after the latest call.
            stopSelf();
          }

          synchronized (lock) {
            // A cancelled Timer rejects new tasks, so the field is nulled and the next call
            // creates a fresh Timer. A newer stop task keeps the timer it is scheduled on.
            if (stopTask == this) {
              timer.cancel();
              timer = null;
              stopTask = null;
            }
          }
        }
      };

      // A Timer is created only when none exists, so successive debounced calls share one timer
      // thread.
      if (timer == null) {
        timer = new Timer();
      }

      timer.schedule(stopTask, 500);
    }
  }

  private static Optional<PayloadBuilder> parseGcmPayload(String plotPayloadString) {
    PayloadBuilder payloadBuilder;

    try {
      JSONObject json = new JSONObject(plotPayloadString);
      // Returns Absent on malformed JSON; exceptions from parsePayload other than JSONException
      // propagate to the catch in onStartCommand.
      payloadBuilder = ResponseParser.parsePayload(json);
    } catch (JSONException e) {
      return Absent.instance();
    }

    return new Some<PayloadBuilder>(payloadBuilder);
  }

  private static String decodeGzipBase64(String encoded) throws IOException {
    byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
    // Input of 4 bytes or fewer is not decompressed and yields an empty string.
    if (bytes.length > 4) {
      GZIPInputStream is = new GZIPInputStream(new ByteArrayInputStream(bytes));
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      try {
        int read = 0;
        // Reads one byte at a time until read returns -1 at the end of the stream; finally closes
        // the gzip stream even when decompression throws.
        while (read != -1) {
          read = is.read();
          if (read != -1) {
            os.write(read);
          }
        }
      } finally {
        is.close();
      }
      os.close();
      // The decompressed bytes are decoded as UTF-8.
      return new String(os.toByteArray(), "UTF-8");
    }

    return "";
  }
}
