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

/**
 * Hand-built dependency container. Most getters build their object on first call and cache it in a
 * field, and they take no lock. The database-backed stores are different: they are assigned only
 * in the constructor when "full" is true, and their getters just return the field, which stays
 * null otherwise.
 */
final class PlotComponent {

/* Note there is a getter method for each object that "PlotComponent" contains.
 *
 * Most of these methods create the object on first use and simply return the cached reference on repeated calls.
 *
 * This allows for a minimal implementation of a Dependency Injection framework.
 */
    
	private final String storagePath;
	private final Context context;
	
	//fields for caches objects of the singleton model
	private FileCallback logger;
	/**
	 * Field names do not match their types, for example databaseHelper holds an IdProvider. Go by
	 * the type, not the name.
	 */
	private IdProvider databaseHelper;
	private DeviceInfo alarmHelper;
	private LocationDao locationProvider;
	private AppInfo appInfo;
	private SyncCallbacks httpClient;
	private TimestampStore serviceRegistry;
	private LinkOpener fileHandler;
	private LocationUpdater syncManager;
	private SyncStatus tagStore;
	private ListenerRegistry eventTracker;
	private AppLinkHandler fileCleaner;
	private TriggerStore geofenceStore;
	private IdentifierStore idStore;
	private SentHistory apiClient;
	private ThrottleStore apiStore;
	private DeviceIdentifierSource settingsStore;
	private Clock clock;
	private NotificationHandler triggerEngine;
	private ChargingChecker storage;
	private NotificationStore messageSender;
	private PendingIntentFactory deviceInfo;
	private ActivityLauncher fileStore;
	private LocationHistory beaconScanner;
	private ServiceApi target;
	private NotificationListener notificationHelper;
	private PlaceStore networkMonitor;
	private BackgroundService manager;
	private EventStore sessionStore;
	private FlagStore settings;
	private DatabaseStore connectivityHelper;
	private StateReporter reporter;
	private SettingsStore pluginConfig;
	private WatchdogScheduler uploader;
	private AlarmScheduler alarmStore;
	private PubSubClient pubSub;

	//single constructor; "full" also sets up the database backed stores
	private PlotComponent(Context context, boolean full){
		//store the context
		this.context = context;       
		
		//sets up a "composite" log sink
		SystemLogSink systemLogSink = new SystemLogSink();
		// The listener registered below captures this list and appends a database log sink to it
		// later, so it must stay a mutable list.
		Collection sinks = new ArrayList<>(3);
		sinks.add(systemLogSink);
		LogManager.setDeveloperLogSink(new CompositeLogSink(sinks));

		//store path of where logging-file goes in a string.
		this.storagePath = context.getFilesDir() + File.separator + "plot";

		//creates file logging and assign it to local logger field.
		this.logger = new FileLogDao(getClock(), getTimeSource(), getLocationProvider(), context, storagePath, ".log");

		//add the file logger to the logger
		LogManager.setLogSink(this.logger);

		//debug logging follows the flag from the settings store
		LogManager.setDebugEnabled(getSettingsStoreFactory().isReady());

		// With full == false, pluginConfig, sessionStore, eventTracker and the other
		// database-backed fields stay null. Only the createTarget path may be used then.
		if(full){
			//opens the plot database
			final DatabaseHelper dbHelper = new DatabaseHelper(context, "_plot");

			//creates and embeds a SqliteSettings from repo
			this.pluginConfig = new SqliteSettings(dbHelper, this.getSettingsStoreFactory(), context, "_plotSettings");

			//creates and embeds an EventStore from a repo using the above plugin
			this.sessionStore = new SqliteEventStore(dbHelper, pluginConfig);

			//More of the same
			this.apiStore = new NotificationOpenedStore(dbHelper);
			// Must be assigned before the next two lines, because getConnectivityHelper() only
			// returns this field and would pass null if they were reordered.
			this.connectivityHelper = new SqliteDatabaseStore(getClock(),dbHelper);
			this.networkMonitor = new SqlitePlaceStore(getConnectivityHelper(),dbHelper);
			this.geofenceStore = new SqliteTriggerStore(getConnectivityHelper(), dbHelper);
			this.beaconScanner = new LocationHistoryStore(dbHelper);
			this.apiClient = new SentStore(dbHelper);
			this.serviceRegistry = new SqliteTimestampStore(dbHelper);
			// eventTracker must exist before the registration below, and the listener also reads
			// it.
			this.eventTracker = new ListenerRegistryImpl(dbHelper, context);
			
			//adds a database backed log sink once the listener is called
			this.eventTracker.addListener(new StartListener() {
				@Override
				public void onStart() {
					sinks.add( new SqliteLogSink(sessionStore, getTagStoreInstance(), eventTracker, getClock()) );
				}
			});			
		}
	}
	
	/**
	 * Builds one full component per provider. Each provider method forwards to a component getter
	 * whose name may differ from the provider method's name.
	 */
	static ComponentProvider create(final Context context) {
		return new ComponentProvider() {
			private PlotComponent component = new PlotComponent(context, true);

			@Override
			Clock getDeviceStore() {
				return component.getClock();
			}

			@Override
			NotificationStore getBeaconScanner() {
				return component.getMessageSender();
			}

			@Override
			ListenerRegistry getSettingsStore() {
				return component.getEventTracker();
			}

			@Override
			EventStore getTokenStore() {
				return component.getSessionStore();
			}

			@Override
			PendingIntentFactory getEventQueue() {
				return component.getDeviceInfo();
			}

			@Override
			LocationUpdater getLocationProvider() {
				return component.getSyncManager();
			}

			@Override
			NotificationHandler getRegionMonitor() {
				return component.getTriggerEngine();
			}

			@Override
			StateReporter getNotificationBuilder() {
				return component.getPlotApiFactory();
			}

			@Override
			SentHistory getNetworkClient() {
				return component.getApiDelegateStore();
			}

			@Override
			IdentifierStore getSessionTracker() {
				return component.getTagStoreInstance();
			}

			@Override
			WatchdogScheduler getAlarmScheduler() {
				return component.getUploader();
			}

			@Override
			SettingsStore getJobScheduler() {
				// Reads the field directly; it is non-null here because this component is always
				// built with full == true.
				return component.pluginConfig;
			}

			@Override
			Optional<PubSubClient> getTriggerStore() {
				// Empty when the GCM pub/sub class is not on the classpath.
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
				return component.createTarget(configuration);
			}

		};
	}

	private ChargingChecker getStorage(){
		if (storage == null){
			storage = new BatteryChargingChecker(context);
		}
		return storage;
	}
	
	/**
	 * Reads pluginConfig directly, so this needs a component built with full == true.
	 */
	private BackgroundService getManager(){
		if (manager == null){
			manager = new BackgroundServiceImpl(
					getBeaconStore(), 
					getNetworkMonitor(), 
					getStorage(), 
					pluginConfig, 
					getServiceRegistry(), 
					getClock());
		}
		return manager;
	}
					
	private Clock getClock(){
		if (clock == null){
			clock = new SystemTimeSource();
		}
		return clock;
	}
	
	private TimestampStore getServiceRegistry(){
		return serviceRegistry;
	}
	
	private ListenerRegistry getEventTracker(){
		return eventTracker;
	}
	
	/**
	 * Reads pluginConfig directly, so this needs a component built with full == true.
	 */
	private DeviceIdentifierSource getSettingsStore(){
		if (settingsStore == null){
			settingsStore = new DeviceIdentifierProvider(getTagStoreInstance(), pluginConfig);
		}
		return settingsStore;
	}
	
	private EventStore getSessionStore(){
		return sessionStore;
	}
	
	private static NotificationFactory getDeviceChecker(){
		return FilterableNotification.factory;
	}
	
	private static GeotriggerFactory getGeoChecker(){
		return Geotrigger.factory;
	}
	
	/**
	 * Keep this version string in step with the one passed to DeviceStateReporter.
	 */
	private AppInfo getAppInfo(){
		if (appInfo == null){
			appInfo = new DefaultAppInfo("1.15.2-beta", "Plot for Android");
		}
		
		return appInfo;
	}
	
	private PendingIntentFactory getDeviceInfo() {
		if(deviceInfo == null){
			deviceInfo = new SystemPendingIntentFactory(context);
        }
		return deviceInfo;
	}
	
	private LocationDao getLocationProvider(){
		if (locationProvider == null){
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            locationProvider = new SystemLocationDao(locationManager, getClock(), context);
        }
		return locationProvider;
	}
	
	private SyncStatus getTagStore(){
		if (tagStore == null){
			tagStore = new SyncStatus();
		}
		return tagStore;
	}
	
	private LocationHistory getBeaconStore(){
		return beaconScanner;
	}
	
	private DeviceInfo getTimeSource(){
		if (alarmHelper == null){
			// Uses the application context rather than the stored context.
			alarmHelper = new SystemDeviceInfo(context.getApplicationContext());
		}
		return alarmHelper;
	}
	
	private IdProvider getDatabaseHelper(){
		if (databaseHelper == null){
			databaseHelper = new DeviceIdProvider(context);
		}
		return databaseHelper;
	}
	
	/**
	 * First call builds most of the graph, including the manager, message sender and trigger
	 * engine, all of which read database-backed fields.
	 */
	private LocationUpdater getSyncManager(){
		if (syncManager == null){
			syncManager = new LocationUpdaterImpl(
					getLocationProvider(),
					getDatabaseHelper(),
					getSessionStore(),
					getTagStoreInstance(),
					getClock(),
					getAlarmStore(),
					getDeviceInfo(),
					getBeaconStore(),
					pluginConfig,
					getManager(),
					getMessageSender(),
					getTriggerEngine(),
					getEventTracker(),
					getTagStore(),
					context);
		}
		return syncManager;
	}

	private AppLinkHandler getReporterStore(){
		if (fileCleaner == null){
			fileCleaner = new SystemAppLinkHandler(context, getFileStore()); 
		}
		return fileCleaner;
	}
	
	private NotificationHandler getTriggerEngine(){
		if (triggerEngine == null){
			triggerEngine = new BasicMatchingService(
					getTagStoreInstance(),
					getNetworkMonitor(),
					getGeofenceStore(),
					getConnectivityHelper(),
					getApiStore(),
					getApiDelegateStore(),
					getNotificationHelper(),
					getReporterStore(),
					getNotificationSender(),
					getClock(),
					pluginConfig,
					getSessionStore(),
					getTimeSource(),
					getServiceRegistry(),
					getDeviceChecker(),
					getGeoChecker(),
					context
					);
		}
		return triggerEngine;
	}
	
	private ActivityLauncher getFileStore(){
		if (fileStore == null){
			fileStore = new ActivityLauncher(context);
		}
		return fileStore;
	}
	
	private LinkOpener getNotificationHelper(){
		if (fileHandler == null){
			fileHandler = new ActivityLinkOpener(getFileStore(), context);
       }
		return fileHandler;
	}
	
	private PlaceStore getNetworkMonitor(){
		return networkMonitor;
	}
	
	private TriggerStore getGeofenceStore(){
		return geofenceStore;
	}
	
	private DatabaseStore getConnectivityHelper(){
		return connectivityHelper;
	}
	
	private NotificationListener getNotificationSender(){
		if (notificationHelper == null){
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationHelper = new SystemNotificationDisplay(context, notificationManager, getDeviceInfo());
		}
		return notificationHelper;
	}
	
	private NotificationStore getMessageSender(){
		if (messageSender == null){
			messageSender = new BasicNotificationService(
					getEventTracker(),
					getNetworkMonitor(),
					getGeofenceStore(),
					getDatabaseHelper(),
					getDeviceChecker(),
					getGeoChecker(),
					getSessionStore(),
					getTagStoreInstance(),
					getApiClientFactory(),
					getTagStore(),
					getClock(),
					pluginConfig,
					context);
		}
		return messageSender;
    }

	
	private SyncCallbacks getApiClientFactory(){
		if (httpClient == null){
			// The HTTP client takes its identifiers from DeviceIdentifierProvider, which reads
			// pluginConfig.
			httpClient = new HttpClientImpl(getAppInfo(), getClock(), getSettingsStore(), "https://client-api.sdk.example/v1/client");
		}
		return httpClient;
	}
	
	private StateReporter getPlotApiFactory(){
		if (reporter == null){
			reporter = new DeviceStateReporter(
					getSessionStore(),
					getLocationProvider(),
					getTimeSource(),
					pluginConfig,
					getTagStoreInstance(),
					getClock(),
					"1.15.2-beta"
					);
       }
		return reporter;
	}

	private ThrottleStore getApiStore(){
		return apiStore;
	}
	
	private SentHistory getApiDelegateStore(){
		return apiClient;
	}

	private PlotApi pubSubWrapper;
	/**
	 * The configuration is used only on the first call. Later calls return the cached delegate
	 * even when given a different configuration.
	 */
	private PlotApi createTarget(PlotConfiguration configuration) {
		//again, check whether instance exists, if not, create instance
        if (pubSubWrapper == null) {
            //instance creation
        	pubSubWrapper = new ApiDelegate(createTargetWrapper(configuration));
        }
        return pubSubWrapper;
	}
	
	//this method also uses the "check for cache and return"; the service client is configured once when it is created
	private ServiceApi createTargetWrapper(PlotConfiguration configuration) {
		if (target == null){
			target = new ServiceClient(getSettingsStoreFactory(), getFileCallback(), context);
			// Called only once, right after creation, because the cached instance is returned
			// before reaching this line on later calls.
			target.initialize(configuration);
		}
		return target;
	}

	//this method uses the gcmPubSub class and must determine whether that class exists by checking for it's name amid all  
	//dependencies. If it does exist, create and return the instance otherwise return absent optional.
	private Optional<PubSubClient> getPubSub() {
		if (pubSub == null) {
			try {
	            // Throws ClassNotFoundException when the class is absent. Only that exception is
	            // caught; other loading errors propagate.
	            Class.forName("com.google.android.gms.gcm.GcmPubSub");
				pubSub = new GcmPubSubClient(context, pluginConfig);
				return new Some<PubSubClient>(pubSub);
			} catch (ClassNotFoundException ignored) {
				//GCM is not available, so no pub/sub client is created.
			}
		}
		if (pubSub != null) {
			return new Some<PubSubClient>(pubSub);
		} else {
			return None.instance();
		}
	}
	
	private FileCallback getFileCallback(){
		return logger;
	}
	
	/**
	 * The same "_plotSettings" name is passed to SqliteSettings in the constructor.
	 */
	private FlagStore getSettingsStoreFactory(){
		if (settings == null){
			settings = new SharedPreferencesSettings(context, "_plotSettings");
		}
		return settings;
	}
	
	private AlarmScheduler getAlarmStore(){
		if (alarmStore == null){
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmStore = new SystemAlarmScheduler(alarmManager, getClock());
		}
		return alarmStore;

	}
	
	private IdentifierStore getTagStoreInstance(){
		if (idStore == null){
			idStore = new SystemIdentifierStore();
		}
		return idStore;
	}
	
	private WatchdogScheduler getUploader(){
		if (uploader == null){
			// Building this also builds the sync manager, so it needs a full component.
			uploader = new LocationWatchdog(
					getClock(),
					pluginConfig,
					getDeviceInfo(),
					getAlarmStore(),
					getSyncManager(),
					context
			);
		}
		return uploader;
	}
}
