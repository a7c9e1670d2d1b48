/*
 * Wires together the objects that run location tracking, trigger matching, notifications, logging
 * and sync. The constructor always sets up developer and file logging and the flag store; when
 * full is true it also opens one database and fills the database-backed store fields, whose
 * getters return them as is without creating anything. Lazy getters pass these fields on, so
 * building the location updater, notification store or watchdog requires a full component. create
 * wraps a full component in a ComponentProvider; createForeground wraps a reduced one in a
 * ConfigurationMapper that only builds the PlotApi through createTarget.
 */
package com.calravik.retail.android;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.location.LocationManager;

import com.calravik.retail.android.internal.storage.ChargingChecker;
import com.calravik.retail.android.internal.storage.IdProvider;
import com.calravik.retail.android.internal.storage.TriggerStore;
import com.calravik.retail.android.internal.storage.Clock;
import com.calravik.retail.android.internal.storage.CompositeLogSink;
import com.calravik.retail.android.internal.storage.TimestampStore;
import com.calravik.retail.android.internal.storage.SettingsStore;
import com.calravik.retail.android.internal.storage.LocationDao;
import com.calravik.retail.android.internal.storage.LocationHistory;
import com.calravik.retail.android.internal.storage.NotificationListener;
import com.calravik.retail.android.internal.storage.PendingIntentFactory;
import com.calravik.retail.android.internal.storage.DeviceInfo;
import com.calravik.retail.android.internal.storage.SyncCallbacks;
import com.calravik.retail.android.internal.storage.FileCallback;
import com.calravik.retail.android.internal.storage.SentHistory;
import com.calravik.retail.android.internal.storage.FlagStore;
import com.calravik.retail.android.internal.storage.AlarmScheduler;
import com.calravik.retail.android.internal.storage.IdentifierStore;
import com.calravik.retail.android.internal.storage.DeviceIdentifierSource;
import com.calravik.retail.android.internal.storage.EventStore;
import com.calravik.retail.android.internal.storage.PlaceStore;
import com.calravik.retail.android.internal.storage.DatabaseStore;
import com.calravik.retail.android.internal.storage.ThrottleStore;
import com.calravik.retail.android.internal.storage.device.DeviceIdProvider;
import com.calravik.retail.android.internal.storage.filelog.FileLogDao;
import com.calravik.retail.android.internal.storage.pubsub.GcmPubSubClient;
import com.calravik.retail.android.internal.storage.pubsub.PubSubClient;
import com.calravik.retail.android.internal.storage.http.AppInfo;
import com.calravik.retail.android.internal.storage.http.DefaultAppInfo;
import com.calravik.retail.android.internal.storage.http.HttpClientImpl;
import com.calravik.retail.android.internal.storage2.DatabaseHelper;
import com.calravik.retail.android.internal.storage2.SqliteSettings;
import com.calravik.retail.android.internal.storage.sqlite.SqliteEventStore;
import com.calravik.retail.android.internal.storage2.NotificationOpenedStore;
import com.calravik.retail.android.internal.storage.sqlite.SqliteDatabaseStore;
import com.calravik.retail.android.internal.storage.sqlite.SqlitePlaceStore;
import com.calravik.retail.android.internal.storage.sqlite.SqliteTriggerStore;
import com.calravik.retail.android.internal.storage2.LocationHistoryStore;
import com.calravik.retail.android.internal.storage2.SentStore;
import com.calravik.retail.android.internal.storage.sqlite.SqliteTimestampStore;
import com.calravik.retail.android.internal.storage.sqlite.SqliteLogSink;
import com.calravik.retail.android.internal.storage.platform.AppLinkHandler;
import com.calravik.retail.android.internal.storage.platform.LinkOpener;
import com.calravik.retail.android.internal.platform.BatteryChargingChecker;
import com.calravik.retail.android.internal.platform.SystemTimeSource;
import com.calravik.retail.android.internal.platform.DeviceIdentifierProvider;
import com.calravik.retail.android.internal.platform.SystemLocationDao;
import com.calravik.retail.android.internal.storage.platform.SystemLogSink;
import com.calravik.retail.android.internal.platform.SystemNotificationDisplay;
import com.calravik.retail.android.internal.storage.platform.SystemPendingIntentFactory;
import com.calravik.retail.android.internal.platform.SystemDeviceInfo;
import com.calravik.retail.android.internal.platform.SharedPreferencesSettings;
import com.calravik.retail.android.internal.platform.SystemAlarmScheduler;
import com.calravik.retail.android.internal.storage.platform.SystemIdentifierStore;
import com.calravik.retail.android.internal.platform.SystemAppLinkHandler;
import com.calravik.retail.android.internal.storage.platform.activity.ActivityLauncher;
import com.calravik.retail.android.internal.storage.platform.activity.ActivityLinkOpener;
import com.calravik.retail.android.internal.notifications.BackgroundService;
import com.calravik.retail.android.internal.notifications.ListenerRegistry;
import com.calravik.retail.android.internal.notifications.LocationUpdater;
import com.calravik.retail.android.internal.notifications.NotificationHandler;
import com.calravik.retail.android.internal.notifications.NotificationStore;
import com.calravik.retail.android.internal.notifications.StateReporter;
import com.calravik.retail.android.internal.notifications.ServiceApi;
import com.calravik.retail.android.internal.notifications.SyncStatus;
import com.calravik.retail.android.internal.notifications.WatchdogScheduler;
import com.calravik.retail.android.internal.notifications.StartListener;
import com.calravik.retail.android.internal.notifications.BackgroundServiceImpl;
import com.calravik.retail.android.internal.notifications.ListenerRegistryImpl;
import com.calravik.retail.android.internal.notifications.LocationUpdaterImpl;
import com.calravik.retail.android.internal.notifications.BasicMatchingService;
import com.calravik.retail.android.internal.notifications.BasicNotificationService;
import com.calravik.retail.android.internal.notifications.DeviceStateReporter;
import com.calravik.retail.android.internal.notifications.ServiceClient;
import com.calravik.retail.android.internal.notifications.LocationWatchdog;
import com.calravik.retail.android.internal.util.LogManager;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Some;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.NotificationFactory;
import com.calravik.retail.android.internal.util.GeotriggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

final class PlotComponent {

/* Note there is a getter method for each object that "PlotComponent" contains.
 *
 * Most of these methods create the object on first use and simply return the cached reference on repeated calls.
 *
 * This allows for a minimal implementation of a Dependency Injection framework.
 */
    
	private final String storagePath;
	/**
	 * Kept exactly as passed; only getDeviceInfo switches to the application context, and every
	 * other platform object receives this one.
	 */
	private final Context context;
	
	//fields for caches objects of the singleton model
	private FileCallback fileCallback;
	private IdProvider idProvider;
	private DeviceInfo deviceInfo;
	private LocationDao locationDao;
	private AppInfo appInfo;
	private SyncCallbacks syncCallbacks;
	private TimestampStore timestampStore;
	private LinkOpener linkOpener;
	private LocationUpdater locationUpdater;
	private SyncStatus syncStatus;
	private ListenerRegistry listenerRegistry;
	private AppLinkHandler appLinkHandler;
	private TriggerStore triggerStore;
	private IdentifierStore identifierStore;
	private SentHistory sentHistory;
	private ThrottleStore throttleStore;
	private DeviceIdentifierSource deviceIdentifierSource;
	private Clock clock;
	private NotificationHandler notificationHandler;
	private ChargingChecker chargingChecker;
	private NotificationStore notificationStore;
	private PendingIntentFactory pendingIntentFactory;
	private ActivityLauncher activityLauncher;
	private LocationHistory locationHistory;
	/**
	 * The initialized ServiceClient built by createTargetWrapper; plotApi holds the ApiDelegate
	 * that wraps it, so both are made once per component.
	 */
	private ServiceApi target;
	private NotificationListener notificationListener;
	private PlaceStore placeStore;
	private BackgroundService backgroundService;
	private EventStore eventStore;
	private FlagStore flagStore;
	private DatabaseStore databaseStore;
	private StateReporter stateReporter;
	private SettingsStore settingsStore;
	private WatchdogScheduler watchdogScheduler;
	private AlarmScheduler alarmScheduler;
	/**
	 * Stays null when the GcmPubSub class cannot be loaded, which makes getPubSub repeat the class
	 * lookup on every call.
	 */
	private PubSubClient pubSub;

	//single constructor; "full" also sets up the database backed stores
	private PlotComponent(Context context, boolean full){
		//store the context
		this.context = context;       
		
		//sets up a "composite" log sink
		SystemLogSink systemLogSink = new SystemLogSink();
		// The same list object goes to CompositeLogSink and is later appended to by the
		// StartListener below; three is only the initial capacity.
		Collection sinks = new ArrayList<>(3);
		sinks.add(systemLogSink);
		// Right after this the constructor creates a FileLogDao given the files directory's plot
		// path and the .log suffix and makes it the log sink; that call runs getClock,
		// getDeviceInfo and getLocationDao, so those objects exist even in a reduced component,
		// and getFlagStore runs for the debug flag.
		LogManager.setDeveloperLogSink(new CompositeLogSink(sinks));

		//store path of where logging-file goes in a string.
		this.storagePath = context.getFilesDir() + File.separator + "plot";

		//creates file logging and assign it to local fileCallback field.
		this.fileCallback = new FileLogDao(getClock(), getDeviceInfo(), getLocationDao(), context, storagePath, ".log");

		//add the file logger to the logger
		LogManager.setLogSink(this.fileCallback);

		//debug logging follows the flag from the flag store
		LogManager.setDebugEnabled(getFlagStore().isDebugLoggingEnabled());

		// With full == false, settingsStore, eventStore, listenerRegistry and the other
		// database-backed fields stay null. Only the createTarget path may be used then.
		if(full){
			//opens the plot database
			final DatabaseHelper dbHelper = new DatabaseHelper(context, "_plot");

			//creates and embeds a SqliteSettings from repo
			this.settingsStore = new SqliteSettings(dbHelper, this.getFlagStore(), context, "_plotSettings");

			//creates and embeds an EventStore from a repo using the above settings store
			this.eventStore = new SqliteEventStore(dbHelper, settingsStore);

			//More of the same
			this.throttleStore = new NotificationOpenedStore(dbHelper);
			// Must be assigned before the next two lines, because getDatabaseStore() only
			// returns this field and would pass null if they were reordered.
			this.databaseStore = new SqliteDatabaseStore(getClock(),dbHelper);
			// Both stores receive the SqliteDatabaseStore and the one DatabaseHelper opened under
			// the name _plot, which every store in this block shares.
			this.placeStore = new SqlitePlaceStore(getDatabaseStore(),dbHelper);
			this.triggerStore = new SqliteTriggerStore(getDatabaseStore(), dbHelper);
			// These three have no lazy fallback: in a reduced component getLocationHistory,
			// getSentHistory and getTimestampStore return null.
			this.locationHistory = new LocationHistoryStore(dbHelper);
			this.sentHistory = new SentStore(dbHelper);
			this.timestampStore = new SqliteTimestampStore(dbHelper);
			// listenerRegistry must exist before the registration below, and the listener also reads
			// it.
			this.listenerRegistry = new ListenerRegistryImpl(dbHelper, context);
			
			//adds a database backed log sink once the listener is called
			this.listenerRegistry.addListener(new StartListener() {
				// Each onStart invocation appends one more SqliteLogSink to the shared sinks list.
				@Override
				public void onStart() {
					// eventStore and listenerRegistry are read from the fields when onStart runs,
					// by which time the constructor has set both; getIdentifierStore creates the
					// SystemIdentifierStore on demand.
					sinks.add( new SqliteLogSink(eventStore, getIdentifierStore(), listenerRegistry, getClock()) );
				}
			});			
		}
	}
	
	/**
	 * Builds one full component per provider. Each provider method forwards to the component getter
	 * of the same name.
	 */
	static ComponentProvider create(final Context context) {
		// Initialized when the provider is created, so each create call builds a separate full
		// component with its own database helper and caches, and resets LogManager's sinks.
		return new ComponentProvider() {
			private PlotComponent component = new PlotComponent(context, true);

			@Override
			Clock getClock() {
				return component.getClock();
			}

			@Override
			NotificationStore getNotificationStore() {
				return component.getNotificationStore();
			}

			@Override
			ListenerRegistry getListenerRegistry() {
				return component.getListenerRegistry();
			}

			@Override
			EventStore getEventStore() {
				return component.getEventStore();
			}

			@Override
			PendingIntentFactory getPendingIntentFactory() {
				return component.getPendingIntentFactory();
			}

			@Override
			LocationUpdater getLocationUpdater() {
				return component.getLocationUpdater();
			}

			@Override
			NotificationHandler getNotificationHandler() {
				return component.getNotificationHandler();
			}

			@Override
			StateReporter getStateReporter() {
				return component.getStateReporter();
			}

			@Override
			SentHistory getSentHistory() {
				return component.getSentHistory();
			}

			@Override
			IdentifierStore getIdentifierStore() {
				return component.getIdentifierStore();
			}

			@Override
			WatchdogScheduler getWatchdogScheduler() {
				return component.getWatchdogScheduler();
			}

			@Override
			SettingsStore getSettingsStore() {
				// Reads the field directly because the component has no getSettingsStore method;
				// the value is the SqliteSettings made in the constructor.
				return component.settingsStore;
			}

			@Override
			Optional<PubSubClient> getPubSub() {
				return component.getPubSub();
			}
		};
	}

	//creates a PlotApi for a configuration without the database backed stores
	static ConfigurationMapper createForeground(final Context context) {
		return new ConfigurationMapper() {
			private PlotComponent component = new PlotComponent(context, false);

			@Override
			PlotApi fromConfiguration(PlotConfiguration configuration) {
				// Each mapper owns one reduced component, so repeated calls share its cached
				// PlotApi.
				return component.createTarget(configuration);
			}

		};
	}

	private ChargingChecker getChargingChecker(){
		if (chargingChecker == null){
			// Used only by getBackgroundService.
			chargingChecker = new BatteryChargingChecker(context);
		}
		return chargingChecker;
	}
	
	/**
	 * Reads settingsStore directly, so this needs a component built with full == true.
	 */
	private BackgroundService getBackgroundService(){
		// getLocationHistory, getPlaceStore and getTimestampStore only return constructor fields,
		// so in a reduced component they pass null.
		if (backgroundService == null){
			backgroundService = new BackgroundServiceImpl(
					getLocationHistory(), 
					getPlaceStore(), 
					getChargingChecker(), 
					settingsStore, 
					getTimestampStore(), 
					getClock());
		}
		return backgroundService;
	}
					
	private Clock getClock(){
		if (clock == null){
			clock = new SystemTimeSource();
		}
		return clock;
	}
	
	/**
	 * Plain field getter with no lazy creation, like the others for the database-backed stores: it
	 * returns what the full constructor set, or null.
	 */
	private TimestampStore getTimestampStore(){
		return timestampStore;
	}
	
	private ListenerRegistry getListenerRegistry(){
		return listenerRegistry;
	}
	
	/**
	 * Reads settingsStore directly, so this needs a component built with full == true.
	 */
	private DeviceIdentifierSource getDeviceIdentifierSource(){
		if (deviceIdentifierSource == null){
			// Needs settingsStore from the full constructor; the identifier store passed in is the
			// same instance the other services get.
			deviceIdentifierSource = new DeviceIdentifierProvider(getIdentifierStore(), settingsStore);
		}
		return deviceIdentifierSource;
	}
	
	private EventStore getEventStore(){
		return eventStore;
	}
	
	private static NotificationFactory getNotificationFactory(){
		// Static and not cached per component: both factories are shared objects held by
		// FilterableNotification and Geotrigger and passed to the matching and notification
		// services.
		return FilterableNotification.factory;
	}
	
	private static GeotriggerFactory getGeotriggerFactory(){
		return Geotrigger.factory;
	}
	
	private AppInfo getAppInfo(){
		if (appInfo == null){
			// Combines BuildConfig.VERSION_NAME with a fixed name; used only by the HTTP client in
			// getSyncCallbacks.
			appInfo = new DefaultAppInfo(BuildConfig.VERSION_NAME, "Plot for Android");
		}
		
		return appInfo;
	}
	
	private PendingIntentFactory getPendingIntentFactory() {
		if(pendingIntentFactory == null){
			// One factory shared by the notification display, the location updater and the
			// watchdog.
			pendingIntentFactory = new SystemPendingIntentFactory(context);
        }
		return pendingIntentFactory;
	}
	
	private LocationDao getLocationDao(){
		if (locationDao == null){
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Obtains the LocationManager from the stored context; the constructor already calls
            // this for FileLogDao, so the instance exists in both modes.
            locationDao = new SystemLocationDao(locationManager, getClock(), context);
        }
		return locationDao;
	}
	
	private SyncStatus getSyncStatus(){
		if (syncStatus == null){
			// The single SyncStatus is passed to both the location updater and the notification
			// store, so they see the same sync state.
			syncStatus = new SyncStatus();
		}
		return syncStatus;
	}
	
	private LocationHistory getLocationHistory(){
		return locationHistory;
	}
	
	private DeviceInfo getDeviceInfo(){
		if (deviceInfo == null){
			deviceInfo = new SystemDeviceInfo(context.getApplicationContext());
		}
		return deviceInfo;
	}
	
	private IdProvider getIdProvider(){
		if (idProvider == null){
			idProvider = new DeviceIdProvider(context);
		}
		return idProvider;
	}
	
	/**
	 * First call builds most of the graph, including the background service, notification store and
	 * notification handler, all of which read database-backed fields.
	 */
	private LocationUpdater getLocationUpdater(){
		if (locationUpdater == null){
			// Java evaluates arguments left to right, so on first use the background service,
			// notification store and notification handler are built in that order, each through
			// its own cached getter.
			locationUpdater = new LocationUpdaterImpl(
					getLocationDao(),
					getIdProvider(),
					getEventStore(),
					getIdentifierStore(),
					getClock(),
					getAlarmScheduler(),
					getPendingIntentFactory(),
					getLocationHistory(),
					settingsStore,
					getBackgroundService(),
					getNotificationStore(),
					getNotificationHandler(),
					getListenerRegistry(),
					getSyncStatus(),
					context);
		}
		return locationUpdater;
	}

	private AppLinkHandler getAppLinkHandler(){
		if (appLinkHandler == null){
			// appLinkHandler and linkOpener share the one ActivityLauncher from
			// getActivityLauncher.
			appLinkHandler = new SystemAppLinkHandler(context, getActivityLauncher()); 
		}
		return appLinkHandler;
	}
	
	private NotificationHandler getNotificationHandler(){
		if (notificationHandler == null){
			// Receives the database-backed stores through the plain field getters, so this needs a
			// full component.
			notificationHandler = new BasicMatchingService(
					getIdentifierStore(),
					getPlaceStore(),
					getTriggerStore(),
					getDatabaseStore(),
					getThrottleStore(),
					getSentHistory(),
					getLinkOpener(),
					getAppLinkHandler(),
					getNotificationListener(),
					getClock(),
					settingsStore,
					getEventStore(),
					getDeviceInfo(),
					getTimestampStore(),
					getNotificationFactory(),
					getGeotriggerFactory(),
					context
					);
		}
		return notificationHandler;
	}
	
	private ActivityLauncher getActivityLauncher(){
		if (activityLauncher == null){
			activityLauncher = new ActivityLauncher(context);
		}
		return activityLauncher;
	}
	
	private LinkOpener getLinkOpener(){
		if (linkOpener == null){
			linkOpener = new ActivityLinkOpener(getActivityLauncher(), context);
       }
		return linkOpener;
	}
	
	private PlaceStore getPlaceStore(){
		return placeStore;
	}
	
	private TriggerStore getTriggerStore(){
		return triggerStore;
	}
	
	private DatabaseStore getDatabaseStore(){
		return databaseStore;
	}
	
	private NotificationListener getNotificationListener(){
		if (notificationListener == null){
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationListener = new SystemNotificationDisplay(context, notificationManager, getPendingIntentFactory());
		}
		return notificationListener;
	}
	
	private NotificationStore getNotificationStore(){
		if (notificationStore == null){
			// First call also builds the HTTP client through getSyncCallbacks; the listener
			// registry, place, trigger and event stores come from constructor fields.
			notificationStore = new BasicNotificationService(
					getListenerRegistry(),
					getPlaceStore(),
					getTriggerStore(),
					getIdProvider(),
					getNotificationFactory(),
					getGeotriggerFactory(),
					getEventStore(),
					getIdentifierStore(),
					getSyncCallbacks(),
					getSyncStatus(),
					getClock(),
					settingsStore,
					context);
		}
		return notificationStore;
    }

	
	private SyncCallbacks getSyncCallbacks(){
		if (syncCallbacks == null){
			// The HTTP client takes its identifiers from DeviceIdentifierProvider, which reads
			// settingsStore.
			syncCallbacks = new HttpClientImpl(getAppInfo(), getClock(), getDeviceIdentifierSource(), "https://client-api.sdk.example/v1/client");
		}
		return syncCallbacks;
	}
	
	private StateReporter getStateReporter(){
		if (stateReporter == null){
			// Receives the same BuildConfig.VERSION_NAME string that getAppInfo uses.
			stateReporter = new DeviceStateReporter(
					getEventStore(),
					getLocationDao(),
					getDeviceInfo(),
					settingsStore,
					getIdentifierStore(),
					getClock(),
					BuildConfig.VERSION_NAME
					);
       }
		return stateReporter;
	}

	private ThrottleStore getThrottleStore(){
		return throttleStore;
	}
	
	private SentHistory getSentHistory(){
		return sentHistory;
	}

	/**
	 * Cache for createTarget; stays null until the first fromConfiguration call.
	 */
	private PlotApi plotApi;
	/**
	 * Creates at most one ApiDelegate per component, so only the first configuration counts:
	 * fromConfiguration(a) then fromConfiguration(b) returns the same PlotApi built from a.
	 */
	private PlotApi createTarget(PlotConfiguration configuration) {
		//again, check whether instance exists, if not, create instance
        if (plotApi == null) {
            //instance creation
        	plotApi = new ApiDelegate(createTargetWrapper(configuration));
        }
        return plotApi;
	}
	
	//this method also uses the "check for cache and return"; the service client is configured once when it is created
	private ServiceApi createTargetWrapper(PlotConfiguration configuration) {
		// initialize runs once, with the first configuration, before the client is returned or
		// wrapped, so the ApiDelegate is never given an uninitialized client.
		if (target == null){
			// The client receives the flag store and the FileLogDao made in the constructor, both
			// present in a reduced component.
			target = new ServiceClient(getFlagStore(), getFileCallback(), context);
			target.initialize(configuration);
		}
		return target;
	}

	//this method uses the gcmPubSub class and must determine whether that class exists by checking for it's name amid all  
	//dependencies. If it does exist, create and return the instance otherwise return absent optional.
	private Optional<PubSubClient> getPubSub() {
		if (pubSub == null) {
			try {
	            // Only whether the class loads matters; the loaded Class object is discarded. This
	            // method is reached only through the ComponentProvider, whose component is full,
	            // so settingsStore is set here.
	            Class.forName("com.google.android.gms.gcm.GcmPubSub");
				pubSub = new GcmPubSubClient(context, settingsStore);
				return new Some<PubSubClient>(pubSub);
			} catch (ClassNotFoundException ignored) {
				//GCM is not available, so no pub/sub client is created.
			}
		}
		if (pubSub != null) {
			return new Some<PubSubClient>(pubSub);
		} else {
			// When the class is missing pubSub stays null, so every call repeats the lookup and
			// returns None; with it present, later calls reuse the cached client through the
			// branch above.
			return None.instance();
		}
	}
	
	/**
	 * Returns the FileLogDao the constructor created.
	 */
	private FileCallback getFileCallback(){
		return fileCallback;
	}
	
	private FlagStore getFlagStore(){
		if (flagStore == null){
			// Built in the constructor for the debug flag, so it exists in both modes; the
			// preferences name matches the one SqliteSettings receives.
			flagStore = new SharedPreferencesSettings(context, "_plotSettings");
		}
		return flagStore;
	}
	
	private AlarmScheduler getAlarmScheduler(){
		if (alarmScheduler == null){
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// One scheduler shared by the location updater and the watchdog.
			alarmScheduler = new SystemAlarmScheduler(alarmManager, getClock());
		}
		return alarmScheduler;

	}
	
	private IdentifierStore getIdentifierStore(){
		if (identifierStore == null){
			// Shared by most services here and created on first use, including from the
			// StartListener callback.
			identifierStore = new SystemIdentifierStore();
		}
		return identifierStore;
	}
	
	private WatchdogScheduler getWatchdogScheduler(){
		if (watchdogScheduler == null){
			// Building this also builds the location updater, so it needs a full component.
			watchdogScheduler = new LocationWatchdog(
					getClock(),
					settingsStore,
					getPendingIntentFactory(),
					getAlarmScheduler(),
					getLocationUpdater(),
					context
			);
		}
		return watchdogScheduler;
	}
}
