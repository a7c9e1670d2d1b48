/*
 * Builds and wires the object graph. The private constructor sets up composite logging and, when
 * asked, the SQLite-backed DAOs. Every other dependency is created lazily by a private getter on
 * first use and cached in a field. Two static factories each wrap a fresh Module in a narrow view:
 * the background-service view opens the database and forwards its accessors to the getters, while
 * the interface view skips the database and only reaches the plot interface. Getters build their
 * dependencies through other getters, so asking for one service can instantiate much of the graph.
 */
package com.calravik.retail.android;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.location.LocationManager;
import android.os.Environment;
import android.util.Log;

import com.calravik.retail.android.internal.dao.BatteryDao;
import com.calravik.retail.android.internal.dao.BeaconDao;
import com.calravik.retail.android.internal.dao.BeaconNotificationDao;
import com.calravik.retail.android.internal.dao.ClockDao;
import com.calravik.retail.android.internal.dao.CompositeLogDao;
import com.calravik.retail.android.internal.dao.CooldownDao;
import com.calravik.retail.android.internal.dao.DeviceIdDao;
import com.calravik.retail.android.internal.dao.EventDao;
import com.calravik.retail.android.internal.dao.GeofenceNotificationDao;
import com.calravik.retail.android.internal.dao.InternalSettingsDao;
import com.calravik.retail.android.internal.dao.LocationDao;
import com.calravik.retail.android.internal.dao.LocationHistoryDao;
import com.calravik.retail.android.internal.dao.LogDao;
import com.calravik.retail.android.internal.dao.NotificationSenderDao;
import com.calravik.retail.android.internal.dao.NotificationUtilDao;
import com.calravik.retail.android.internal.dao.OpenedNotificationDao;
import com.calravik.retail.android.internal.dao.PendingIntentDao;
import com.calravik.retail.android.internal.dao.PhoneStateDao;
import com.calravik.retail.android.internal.dao.PlotBackendDao;
import com.calravik.retail.android.internal.dao.PublicLogDao;
import com.calravik.retail.android.internal.dao.SentTriggersDao;
import com.calravik.retail.android.internal.dao.SharedSettingsDao;
import com.calravik.retail.android.internal.dao.TimerDao;
import com.calravik.retail.android.internal.dao.UUIDDao;
import com.calravik.retail.android.internal.dao.beacon.BasicBeaconDao;
import com.calravik.retail.android.internal.dao.file.FileLogDao;
import com.calravik.retail.android.internal.dao.file.PublicFileLogDao;
import com.calravik.retail.android.internal.dao.gcm.BasicGcmDao;
import com.calravik.retail.android.internal.dao.gcm.GcmDao;
import com.calravik.retail.android.internal.dao.http.BasicHttpDao;
import com.calravik.retail.android.internal.dao.http.HttpDao;
import com.calravik.retail.android.internal.dao.http.HttpPlotBackendDao;
import com.calravik.retail.android.internal.dao.sqlite.SqLiteBeaconNotificationDao;
import com.calravik.retail.android.internal.dao.sqlite.SqLiteConnectionHelper;
import com.calravik.retail.android.internal.dao.sqlite.SqLiteCooldownDao;
import com.calravik.retail.android.internal.dao.sqlite.SqLiteEventDao;
import com.calravik.retail.android.internal.dao.sqlite.SqLiteEventLogDao;
import com.calravik.retail.android.internal.dao.sqlite.SqLiteGeofenceNotificationDao;
import com.calravik.retail.android.internal.dao.sqlite.SqLiteInternalSettingsDao;
import com.calravik.retail.android.internal.dao.sqlite.SqLiteLocationHistoryDao;
import com.calravik.retail.android.internal.dao.sqlite.SqLiteNotificationUtilDao;
import com.calravik.retail.android.internal.dao.sqlite.SqLiteOpenedNotificationDao;
import com.calravik.retail.android.internal.dao.sqlite.SqLiteSentTriggersDao;
import com.calravik.retail.android.internal.dao.system.ApplinkDao;
import com.calravik.retail.android.internal.dao.system.LandingPageDao;
import com.calravik.retail.android.internal.dao.system.SystemApplinkDao;
import com.calravik.retail.android.internal.dao.system.SystemBatteryDao;
import com.calravik.retail.android.internal.dao.system.SystemClockDao;
import com.calravik.retail.android.internal.dao.system.SystemDeviceIdDao;
import com.calravik.retail.android.internal.dao.system.SystemLocationDao;
import com.calravik.retail.android.internal.dao.system.SystemLogDao;
import com.calravik.retail.android.internal.dao.system.SystemNotificationSenderDao;
import com.calravik.retail.android.internal.dao.system.SystemPendingIntentDao;
import com.calravik.retail.android.internal.dao.system.SystemPhoneStateDao;
import com.calravik.retail.android.internal.dao.system.SystemSharedSettingsDao;
import com.calravik.retail.android.internal.dao.system.SystemTimerDao;
import com.calravik.retail.android.internal.dao.system.SystemUUIDDao;
import com.calravik.retail.android.internal.dao.system.activities.StackBuilder;
import com.calravik.retail.android.internal.dao.system.activities.SystemLandingPageDao;
import com.calravik.retail.android.internal.service.BasicCalculationService;
import com.calravik.retail.android.internal.service.BasicDatabaseInitializationService;
import com.calravik.retail.android.internal.service.BasicLocationService;
import com.calravik.retail.android.internal.service.BasicMatchingService;
import com.calravik.retail.android.internal.service.BasicNotificationService;
import com.calravik.retail.android.internal.service.BasicPhoneStateService;
import com.calravik.retail.android.internal.service.BasicPlotService;
import com.calravik.retail.android.internal.service.BasicWatchdogService;
import com.calravik.retail.android.internal.service.CalculationService;
import com.calravik.retail.android.internal.service.DatabaseInitializationCompleteCallback;
import com.calravik.retail.android.internal.service.DatabaseInitializationService;
import com.calravik.retail.android.internal.service.LocationService;
import com.calravik.retail.android.internal.service.MatchingService;
import com.calravik.retail.android.internal.service.NotificationService;
import com.calravik.retail.android.internal.service.PhoneStateService;
import com.calravik.retail.android.internal.service.PlotService;
import com.calravik.retail.android.internal.service.ServiceStatus;
import com.calravik.retail.android.internal.service.WatchdogService;
import com.calravik.retail.android.internal.util.DebugSettingsHelper;
import com.calravik.retail.android.internal.util.FilterableNotificationFactory;
import com.calravik.retail.android.internal.util.GeotriggerFactory;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Only the two static factories below can create an instance, because the constructor is private.
 * Each factory call makes its own Module, so cached objects are not shared between the
 * background-service view and the interface view.
 */
final class Module {

    private final Context context;
    /**
     * Set only by the constructor when the database is initialized. There is no lazy getter for
     * it, so the service getters read this field directly and receive null when initDB was false.
     */
    private InternalSettingsDao internalSettingsDao;
    private BatteryDao batteryDao;
    private CalculationService calculationService;
    private ClockDao clockDao;
    private CooldownDao cooldownDao;
    private DatabaseInitializationService databaseInitializationService;
    private DeviceIdDao deviceIdDao;
    private EventDao eventDao;
    private HttpDao httpDao;
    private PendingIntentDao pendingIntentDao;
    private LocationDao locationDao;
    private BeaconDao beaconDao;
    private LocationHistoryDao locationHistoryDao;
    private LocationService locationService;
    private MatchingService matchingService;
    private GeofenceNotificationDao geofenceNotificationDao;
    private BeaconNotificationDao beaconNotificationDao;
    private NotificationUtilDao notificationUtilDao;
    private NotificationSenderDao notificationSenderDao;
    private NotificationService notificationService;
    private OpenedNotificationDao openedNotificationDao;
    private SentTriggersDao sentTriggersDao;
    private StackBuilder stackBuilder;
    private LandingPageDao landingPageDao;
    private ApplinkDao applinkDao;
    private PhoneStateDao phoneStateDao;
    private PhoneStateService phoneStateService;
    private PublicLogDao publicLogDao;
    /**
     * Holds the backend DAO built by getNotificationUpdateDao. It is passed to the notification
     * service as its update source.
     */
    private PlotBackendDao notificationUpdateDao;
    private PlotInterface plotInterface;
    private PlotService plotService;
    private SharedSettingsDao sharedSettingsDao;
    private TimerDao timerDao;
    private ServiceStatus serviceStatus;
    private UUIDDao uuidDao;
    private WatchdogService watchdogService;
    private GcmDao gcmDao;
    /**
     * Base path in the app's files directory, without the extension. The extension is handed
     * separately to the public file logger.
     */
    private final String logFilePath;

    /**
     * Logging is set up before the initDB check, so both factory variants get the system, file and
     * public loggers. Only the background variant goes on to open the database.
     */
    private Module(final Context context, boolean initDB) {
        this.context = context;

        // The list is declared final because the database callback below captures it and appends
        // to it later. Its initial capacity of three allows for the system log, the file log and
        // the later SQLite event log.
        final Collection<LogDao> loggers = new ArrayList<LogDao>(3);

        final LogDao systemLog = new SystemLogDao();
        loggers.add(systemLog);

        // The private log file goes in the cache directory, with name and extension joined
        // directly. The public log below goes in the files directory instead.
        final LogDao fileLog = new FileLogDao(context.getCacheDir() + File.separator + Config.PLOT_LOGFILE_NAME + Config.PLOT_LOGFILE_EXTENSION);
        loggers.add(fileLog);

        Logger.setLogger(new CompositeLogDao(loggers));

        logFilePath = context.getFilesDir() + File.separator + Config.PLOT_LOGFILE_NAME;

        // getClockDao is safe to call this early because it creates a SystemClockDao on demand and
        // needs no database.
        final PublicFileLogDao publicFileLogDao = new PublicFileLogDao(getClockDao(), context,
            logFilePath, Config.PLOT_LOGFILE_EXTENSION);
        publicLogDao = publicFileLogDao;
        Logger.setPublicLogger(publicFileLogDao);

        // Debug logging is switched on or off from the shared preferences before anything else
        // logs. This call creates the SystemSharedSettingsDao as a side effect.
        Logger.setEnabled(getSharedSettingsDao().isDebugLoggingEnabled());

        // The interface module passes false here. Every DB-backed field below then stays null, and
        // so do the getters that return those fields unchanged.
        if (!initDB) {
            return;
        }

        final SqLiteConnectionHelper database = new SqLiteConnectionHelper(context, Config.PLOT_DATABASE_NAME, Config.PLOT_DATABASE_VERSION, Config.PLOT_DEBUG_THREAD_CHECK);
        // The internal settings DAO is created first because the event DAO on the next line takes
        // it as a constructor argument.
        internalSettingsDao = new SqLiteInternalSettingsDao(database, getSharedSettingsDao(), context, Config.PLOT_SETTINGS_FILENAME);
        eventDao = new SqLiteEventDao(database, Config.PLOT_EVENT_ERROR_LIMIT, Config.PLOT_EVENT_LOCATION_ACQUIRED_LIMIT, internalSettingsDao);
        openedNotificationDao = new SqLiteOpenedNotificationDao(database, Config.PLOT_OPENED_CACHE_INTERVAL);
        // notificationUtilDao must be assigned before the next two lines. getNotificationUtilDao
        // only returns the field, so moving this line down would hand null to the geofence and
        // beacon notification DAOs.
        notificationUtilDao = new SqLiteNotificationUtilDao(getClockDao(), database);
        geofenceNotificationDao = new SqLiteGeofenceNotificationDao(getNotificationUtilDao(), database);
        beaconNotificationDao = new SqLiteBeaconNotificationDao(getNotificationUtilDao(), database);
        locationHistoryDao = new SqLiteLocationHistoryDao(database, Config.PLOT_LOCATION_UPDATES_FOR_AVERAGE_SPEED, Config.PLOT_LOCATION_UPDATES_FOR_STALL_DETECTION);
        sentTriggersDao = new SqLiteSentTriggersDao(database);
        cooldownDao = new SqLiteCooldownDao(database);

        databaseInitializationService = new BasicDatabaseInitializationService(database, context);
        // The callback runs once initialization reports completion. It then appends a
        // SQLite-backed event logger to the shared loggers list. That logger needs eventDao, which
        // the callback reads from the field at that point.
        databaseInitializationService.doWhenInitializedWithoutStarting(new DatabaseInitializationCompleteCallback() {
            @Override
            public void onUpdateComplete() {
                loggers.add(new SqLiteEventLogDao(eventDao, getUUIDDao(), databaseInitializationService, getClockDao()));
            }
        });
    }

    /**
     * Returns the external storage directory with a trailing slash. For example, a path of
     * /storage/emulated/0 becomes /storage/emulated/0/. The literal fallback is used when the path
     * is null or empty, or when the lookup throws. A thrown exception is also logged with the PLOT
     * tag.
     */
    @SuppressLint("SdCardPath")
    private static String getLogFileDir() {
        final String sdCardAlternative = "/sdcard/";
        try {
            final String dirPath = Environment.getExternalStorageDirectory().getPath();

            if (dirPath != null && !"".equals(dirPath)) {
                return dirPath.endsWith("/") ? dirPath : dirPath + "/";
            } else {
                return sdCardAlternative;
            }
        } catch (Exception e) {
            Log.e("PLOT", "Failed to determine external storage directory", e);
            return sdCardAlternative;
        }
    }

    /**
     * The returned object owns a Module built with initDB true, so the database and its DAOs exist
     * before any accessor is called. Each call to this factory opens a new helper and builds a new
     * graph.
     */
    static BackgroundServiceModule getBackgroundServiceModule(final Context context) {
        return new BackgroundServiceModule() {

            private Module module = new Module(context, true);

            @Override
            ClockDao getClockDao() {
                return module.getClockDao();
            }

            @Override
            NotificationService getNotificationService() {
                return module.getNotificationService();
            }

            @Override
            DatabaseInitializationService getDatabaseInitializationService() {
                return module.getDatabaseInitializationService();
            }

            @Override
            EventDao getEventDao() {
                return module.getEventDao();
            }

            @Override
            PendingIntentDao getIntentDao() {
                return module.getPendingIntentDao();
            }

            @Override
            LocationService getLocationService() {
                return module.getLocationService();
            }

            @Override
            MatchingService getMatchingService() {
                return module.getMatchingService();
            }

            @Override
            PhoneStateService getPhoneStateService() {
                return module.getPhoneStateService();
            }

            @Override
            SentTriggersDao getSentTriggersDao() {
                return module.getSentTriggersDao();
            }

            @Override
            UUIDDao getUUIDDao() {
                return module.getUUIDDao();
            }

            @Override
            WatchdogService getWatchdogService() {
                return module.getWatchdogService();
            }

            // This accessor reads the field directly because Module has no private getter for the
            // internal settings DAO.
            @Override
            InternalSettingsDao getInternalSettingsDao() {
                return module.internalSettingsDao;
            }

            @Override
            Option<GcmDao> getGcmDao() {
                return module.getGcmDao();
            }
        };
    }

    /**
     * The Module here skips the database. That is enough because getPlotInterface only reaches the
     * shared settings DAO, the public log DAO and the context, all of which exist without it.
     */
    static InterfaceModule getInterfaceModule(final Context context) {
        return new InterfaceModule() {

            private Module module = new Module(context, false);

            @Override
            PlotInterface getPlotInterface(PlotConfiguration config) {
                return module.getPlotInterface(config);
            }
        };
    }

    private BatteryDao getBatteryDao() {
        if (batteryDao == null) {
            batteryDao = new SystemBatteryDao(context);
        }
        return batteryDao;
    }

    /**
     * The calculation service mixes DB-backed DAOs with lazily built ones. Constructing it before
     * the database fields are set would pass nulls for location history, geofence notifications
     * and cooldowns. The interval, speed and accuracy tuning values all come from Config.
     */
    private CalculationService getCalculationService() {
        if (calculationService == null) {
            calculationService = new BasicCalculationService(getLocationHistoryDao(), getGeofenceNotificationDao(), getBatteryDao(), internalSettingsDao, getCooldownDao(), getClockDao(), Config.PLOT_MIN_UPDATE_INTERVAL, Config.PLOT_MAX_UPDATE_INTERVAL, Config.PLOT_MAX_KM_PER_HOUR, Config.PLOT_MIN_ACCURACY, Config.PLOT_SPEED_FACTOR);
        }
        return calculationService;
    }

    private ClockDao getClockDao() {
        if (clockDao == null) {
            clockDao = new SystemClockDao();
        }
        return clockDao;
    }

    /**
     * Like the other plain field getters below, this returns whatever the constructor stored, and
     * null when initDB was false. Nothing is created on demand.
     */
    private CooldownDao getCooldownDao() {
        return cooldownDao;
    }

    private DatabaseInitializationService getDatabaseInitializationService() {
        return databaseInitializationService;
    }

    /**
     * Creating the device-id DAO also creates the UUID DAO if needed, and it reads the DB-backed
     * internal settings field.
     */
    private DeviceIdDao getDeviceIdDao() {
        if (deviceIdDao == null) {
            deviceIdDao = new SystemDeviceIdDao(getUUIDDao(), internalSettingsDao);
        }
        return deviceIdDao;
    }

    private EventDao getEventDao() {
        return eventDao;
    }

    /**
     * The filterable notification and geotrigger factories are shared static singletons rather
     * than per-Module objects, so they are not cached here.
     */
    private FilterableNotificationFactory getFilterableNotificationFactory() {
        return FilterableNotification.FACTORY;
    }

    private GeotriggerFactory getGeotriggerFactory() {
        return Geotrigger.FACTORY;
    }

    /**
     * Timeouts, version and user agent are fixed from Config when the DAO is first created. Later
     * changes to those values do not reach the cached instance.
     */
    private HttpDao getHttpDao() {
        if (httpDao == null) {
            httpDao = new BasicHttpDao(Config.HTTP_REQUEST_TIMEOUT, Config.HTTP_CONNECTION_TIMEOUT, Config.VERSION, Config.USER_AGENT);
        }
        return httpDao;
    }

    private PendingIntentDao getPendingIntentDao() {
        if (pendingIntentDao == null) {
            pendingIntentDao = new SystemPendingIntentDao(context);
        }
        return pendingIntentDao;
    }

    /**
     * The system LocationManager is looked up only on first use. The emulator and
     * creation-time-check flags are passed through from Config.
     */
    private LocationDao getLocationDao() {
        if (locationDao == null) {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            locationDao = new SystemLocationDao(manager, getClockDao(), context, Config.DISABLE_LOCATION_CREATION_TIME_CHECK, Config.PLOT_EMULATOR);
        }
        return locationDao;
    }

    /**
     * A single ServiceStatus instance is shared by the location and notification services, since
     * both receive it from this getter.
     */
    private ServiceStatus getServiceStatus() {
        if (serviceStatus == null) {
            serviceStatus = new ServiceStatus();
        }
        return serviceStatus;
    }

    private LocationHistoryDao getLocationHistoryDao() {
        return locationHistoryDao;
    }

    /**
     * Uses the application context rather than the context given to the Module, unlike most other
     * system DAOs here.
     */
    private PhoneStateDao getPhoneStateDao() {
        if (phoneStateDao == null) {
            phoneStateDao = new SystemPhoneStateDao(context.getApplicationContext());
        }
        return phoneStateDao;
    }

    private BeaconDao getBeaconDao() {
        if (beaconDao == null) {
            beaconDao = new BasicBeaconDao(context);
        }
        return beaconDao;
    }

    /**
     * This is the widest getter. Its first call pulls in the calculation, notification and
     * matching services and the timer, beacon and location DAOs. The watchdog service reaches this
     * getter too, so whichever caller comes first builds the shared instance.
     */
    private LocationService getLocationService() {
        if (locationService == null) {
            locationService = new BasicLocationService(getLocationDao(), getBeaconDao(), getEventDao(), getUUIDDao(), getClockDao(), getTimerDao(), getPendingIntentDao(), getLocationHistoryDao(), internalSettingsDao, getCalculationService(), getNotificationService(), getMatchingService(), getDatabaseInitializationService(), getServiceStatus(), context);
        }
        return locationService;
    }

    /**
     * The applink DAO and the landing page DAO share one StackBuilder through getStackBuilder.
     */
    private ApplinkDao getApplinkDao() {
        if (applinkDao == null) {
            applinkDao = new SystemApplinkDao(context, getStackBuilder());
        }
        return applinkDao;
    }

    /**
     * Besides the DB-backed notification, opened-notification, sent-trigger and cooldown DAOs, the
     * matching service is given the accuracy threshold from Config. It uses that threshold to
     * decide when matches are always accepted.
     */
    private MatchingService getMatchingService() {
        if (matchingService == null) {
            matchingService = new BasicMatchingService(getUUIDDao(), getGeofenceNotificationDao(), getBeaconNotificationDao(), getNotificationUtilDao(), getOpenedNotificationDao(), getSentTriggersDao(), getLandingPageDao(), getApplinkDao(), getNotificationSenderDao(), getClockDao(), internalSettingsDao, getEventDao(), getPhoneStateDao(), getCooldownDao(), getFilterableNotificationFactory(), getGeotriggerFactory(), Config.PLOT_MIN_ACCURACY_FOR_ALWAYS_ACCEPTING_MATCHES, context);
        }
        return matchingService;
    }

    private StackBuilder getStackBuilder() {
        if (stackBuilder == null) {
            stackBuilder = new StackBuilder(context);
        }
        return stackBuilder;
    }

    private LandingPageDao getLandingPageDao() {
        if (landingPageDao == null) {
            landingPageDao = new SystemLandingPageDao(getStackBuilder(), context);
        }
        return landingPageDao;
    }

    private GeofenceNotificationDao getGeofenceNotificationDao() {
        return geofenceNotificationDao;
    }


    private BeaconNotificationDao getBeaconNotificationDao() {
        return beaconNotificationDao;
    }

    private NotificationUtilDao getNotificationUtilDao() {
        return notificationUtilDao;
    }

    /**
     * The notification sender shares the cached PendingIntentDao with the location and watchdog
     * services, so all of them use the same instance.
     */
    private NotificationSenderDao getNotificationSenderDao() {
        if (notificationSenderDao == null) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationSenderDao = new SystemNotificationSenderDao(context, manager, getPendingIntentDao());
        }
        return notificationSenderDao;
    }

    /**
     * The notification service gets the backend DAO from getNotificationUpdateDao. It also gets
     * the database initialization service, which is null unless the constructor initialized the
     * database. The data-update intervals, the forced minimum, the factor and the event batch size
     * come from Config.
     */
    private NotificationService getNotificationService() {
        if (notificationService == null) {
            notificationService = new BasicNotificationService(getDatabaseInitializationService(), getGeofenceNotificationDao(), getBeaconNotificationDao(), getBeaconDao(), getFilterableNotificationFactory(), getGeotriggerFactory(), getEventDao(), getUUIDDao(), getNotificationUpdateDao(), getServiceStatus(), getClockDao(), internalSettingsDao, Config.PLOT_DATA_UPDATE_MIN_TIME_INTERVAL, Config.PLOT_DATA_UPDATE_MAX_TIME_INTERVAL, Config.PLOT_DATA_UPDATE_MIN_TIME_INTERVAL_FORCED, Config.PLOT_DATA_UPDATE_SLC_FACTOR, Config.PLOT_EVENT_BATCHSIZE, context);
        }
        return notificationService;
    }

    /**
     * The backend URL is taken from the debug settings when one is set there. Otherwise the
     * built-in default is used. The choice is made once, on first creation, and kept for the life
     * of this Module.
     */
    private PlotBackendDao getNotificationUpdateDao() {
        if (notificationUpdateDao == null) {
            String backendUrl = "https://backend-dev.vendor.example/v1/client";
            notificationUpdateDao = new HttpPlotBackendDao(getHttpDao(), getClockDao(), getDeviceIdDao(), DebugSettingsHelper.getBackendUrl(context).getOrElse(backendUrl));
        }
        return notificationUpdateDao;
    }


    /**
     * The Config version string is passed to the phone state service together with the location
     * and phone-state DAOs.
     */
    private PhoneStateService getPhoneStateService() {
        if (phoneStateService == null) {
            phoneStateService = new BasicPhoneStateService(getEventDao(), getLocationDao(), getPhoneStateDao(), internalSettingsDao, getUUIDDao(), getClockDao(), Config.VERSION);
        }
        return phoneStateService;
    }

    private OpenedNotificationDao getOpenedNotificationDao() {
        return openedNotificationDao;
    }

    private SentTriggersDao getSentTriggersDao() {
        return sentTriggersDao;
    }

    /**
     * The configuration only matters on the first call. Later calls return the cached interface,
     * and the config they pass is ignored.
     */
    private PlotInterface getPlotInterface(PlotConfiguration config) {
        if (plotInterface == null) {
            plotInterface = new PlotInterfaceImpl(getPlotService(config));
        }
        return plotInterface;

    }

    /**
     * init(config) runs exactly once, right after construction. A second call with a different
     * config does not re-initialize the cached service.
     */
    private PlotService getPlotService(PlotConfiguration config) {
        if (plotService == null) {
            plotService = new BasicPlotService(getSharedSettingsDao(), getPublicLogDao(), context);
            plotService.init(config);
        }

        return plotService;
    }

    /**
     * The GCM DAO is built only when the GCM pub/sub class can be loaded. If the lookup fails, the
     * field stays null and the lookup is repeated on every later call, logging each time.
     */
    private Option<GcmDao> getGcmDao() {
        if (gcmDao == null) {
            // only create a GcmDao if the Google Cloud Messaging SDK is present (i.e. it is included in the app's dependencies).
            try {
                Class.forName("com.google.android.gms.gcm.GcmPubSub");
                gcmDao = new BasicGcmDao(context, internalSettingsDao);
            } catch (ClassNotFoundException e) {
                Logger.debug("PLOT", "Couldn't find GCM");
            }
        }
        // Wraps the result so callers can test for presence. The result is Some when the DAO
        // exists and the shared None instance otherwise.
        return gcmDao != null ? new Some<>(gcmDao) : None.getInstance();
    }

    /**
     * The DAO was assigned in the constructor together with the public logger, so it is available
     * in both factory variants.
     */
    private PublicLogDao getPublicLogDao() {
        return publicLogDao;
    }

    /**
     * Created on demand, and first reached from the constructor through the debug-logging check.
     * The settings filename given here is also passed to SqLiteInternalSettingsDao.
     */
    private SharedSettingsDao getSharedSettingsDao() {
        if (sharedSettingsDao == null) {
            sharedSettingsDao = new SystemSharedSettingsDao(context, Config.PLOT_SETTINGS_FILENAME);
        }
        return sharedSettingsDao;
    }

    /**
     * The timer DAO takes the system AlarmManager together with the shared clock DAO.
     */
    private TimerDao getTimerDao() {
        if (timerDao == null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            timerDao = new SystemTimerDao(alarmManager, getClockDao());
        }
        return timerDao;
    }

    private UUIDDao getUUIDDao() {
        if (uuidDao == null) {
            uuidDao = new SystemUUIDDao();
        }
        return uuidDao;
    }

    /**
     * Building the watchdog also builds the location service, and with it most of the graph. The
     * threshold and interval come from Config.
     */
    private WatchdogService getWatchdogService() {
        if (watchdogService == null) {
            watchdogService = new BasicWatchdogService(getClockDao(), internalSettingsDao, getPendingIntentDao(), getTimerDao(), getLocationService(), context, Config.WATCHDOG_THRESHOLD, Config.WATCHDOG_INTERVAL);
        }
        return watchdogService;
    }
}
