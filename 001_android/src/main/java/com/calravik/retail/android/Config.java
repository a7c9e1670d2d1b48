/*
 * Holds the library's tunable values as static final constants: debug switches, the version
 * string, server endpoints, network timeouts, location-filter thresholds, data-refresh and cache
 * intervals, event limits, database and settings names, the watchdog period and the keys read from
 * plotconfig.json. Derived values such as VERSION and PLOT_BASE_URL are computed from the other
 * constants, so changing a base constant changes them too.
 */
package com.calravik.retail.android;

final class Config {
    /**
     * Counts of seconds, so values built from them are in seconds too; for example, 10 * MINUTE
     * gives 600 for PLOT_MAX_UPDATE_INTERVAL.
     */
    private static final int MINUTE = 60;
    private static final int HOUR = 3600;

    // used to set the app in debug mode
    public static final boolean PLOT_DEBUG = true;
    public static final boolean PLOT_DEBUG_THREAD_CHECK = false;
    public static final boolean PLOT_EMULATOR = false;
    public static final String PLOT_LOGFILE_NAME = "plot";
    public static final String PLOT_LOGFILE_EXTENSION = ".log";

    public static final boolean DISABLE_LOCATION_CREATION_TIME_CHECK = false;

    public static final int MIN_SDK_SUPPORTED = 9; // android-2.3 / API 9

    private static final String BASE_VERSION = "1.13.1-beta";
    private static final String VERSION_DEBUG_SUFFIX = "-DEBUG";
    private static final String VERSION_BUILD_NUMBER = "-25";

    /**
     * Joins base version, build number and debug suffix in that order, giving
     * "1.13.1-beta-25-DEBUG".
     */
    public static final String VERSION = BASE_VERSION + VERSION_BUILD_NUMBER + VERSION_DEBUG_SUFFIX;

    // Network request timeout
    public static final int HTTP_CONNECTION_TIMEOUT = 30;
    public static final int HTTP_REQUEST_TIMEOUT = 30;

    public static final String USER_AGENT = "Plot for Android";

    public static final String PLOT_PRODUCTION_URL = "https://client-api.calravik.com/v1/client";
    public static final String PLOT_DEVELOPMENT_URL = "https://backend-dev.calravik.com/v1/client";
    /**
     * PLOT_DEBUG is true, so this resolves to the development endpoint; setting it to false
     * selects the production one.
     */
    public static final String PLOT_BASE_URL = PLOT_DEBUG ? PLOT_DEVELOPMENT_URL : PLOT_PRODUCTION_URL;

    // Location update accuracy defines
    public static final int PLOT_MIN_UPDATE_INTERVAL = 30;                    // 30 sec
    public static final int PLOT_MAX_UPDATE_INTERVAL = 10 * MINUTE;           // 10 min

    public static final int PLOT_MAX_KM_PER_HOUR = 50; // Thresholds to filter bad locations based on speed / hour
    public static final int PLOT_MIN_ACCURACY = 2000;
    public static final float PLOT_MIN_ACCURACY_FOR_ALWAYS_ACCEPTING_MATCHES = 200;
    public static final float PLOT_SPEED_FACTOR = 1.5f;
    public static final int PLOT_LOCATION_UPDATES_FOR_AVERAGE_SPEED = 5;
    public static final int PLOT_LOCATION_UPDATES_FOR_STALL_DETECTION = 10;

    /**
     * 2 * 3600 = 7200 seconds, which is two hours.
     */
    public static final int PLOT_DATA_UPDATE_MAX_TIME_INTERVAL = 3600 * 2;
    public static final int PLOT_DATA_UPDATE_MIN_TIME_INTERVAL = 600; // for normal events
    public static final int PLOT_DATA_UPDATE_MIN_TIME_INTERVAL_FORCED = 300; // for forced updates
    public static final float PLOT_DATA_UPDATE_SLC_FACTOR = .75f;

    // database cache refreshing
    public static final int PLOT_OPENED_CACHE_INTERVAL = HOUR / 6;

    public static final int PLOT_EVENT_BATCHSIZE = 100;
    public static final int PLOT_EVENT_ERROR_LIMIT = 30;
    public static final int PLOT_EVENT_LOCATION_ACQUIRED_LIMIT = 200;

    public static final String PLOT_DATABASE_NAME = "_plot";
    public static final String PLOT_SETTINGS_FILENAME = "_plotSettings";
    // Database version, increment this when the database structure changes
    public static final int PLOT_DATABASE_VERSION = 14;

    public static final int WATCHDOG_INTERVAL = 900; // estimated wakeup interval for watchdog
    /**
     * Tied to WATCHDOG_INTERVAL, so both are 900 seconds (15 minutes), and changing the interval
     * moves the threshold with it.
     */
    public static final int WATCHDOG_THRESHOLD = WATCHDOG_INTERVAL; // failure threshold (in seconds) for watchdog

    /**
     * The file name and JSON keys that ConfigurationReader looks up; renaming one changes what
     * existing configuration files must contain.
     */
    public static final String CONFIGURATION_FILENAME = "plotconfig.json";
    public static final String CONFIGURATION_ENABLE_ON_FIRST_RUN = "enableOnFirstRun";
    public static final String CONFIGURATION_PUBLIC_TOKEN = "publicToken";
    public static final String CONFIGURATION_NOTIFICATION_SMALL_ICON = "notificationSmallIcon";
    public static final String CONFIGURATION_NOTIFICATION_ACCENT_COLOR = "notificationAccentColor";
    public static final String CONFIGURATION_NOTIFICATION_ASK_PERMISSION_AFTER_DAYS = "askPermissionAgainAfterDays";

    /**
     * Private constructor, so the class cannot be instantiated from outside.
     */
    private Config() {}
}
