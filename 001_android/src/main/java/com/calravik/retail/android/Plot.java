package com.calravik.retail.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.RequestPermission;

import java.util.Collection;
import java.util.Collections;

/**
 * Public entry point of Plot.
 * Calls are forwarded to a {@link PlotInterfaceProxy}.
 *
 */
public final class Plot {
    /**
     * Created once by tryCreateProxy and never reset. Public methods check it through
     * assertPlotInitialized.
     */
    private static volatile PlotInterfaceProxy plot = null;
    /**
     * INIT_LOCK guards initializationComplete and the copying of configuration values. PROXY_LOCK
     * guards only the creation of the proxy.
     */
    private static final Object INIT_LOCK = new Object();
    private static final Object PROXY_LOCK = new Object();
    private static boolean initializationComplete = false;

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int. Multiplying it by int days is
     * done in long.
     */
    private final static long MILLISECONDS_PER_DAY = 1000 * 60 * 60 * 24;

    private Plot() {
    }

    /**
     * Logs with a stack trace instead of throwing. Calls made before init therefore do nothing and
     * return defaults.
     */
    private static boolean assertPlotInitialized() {
        if (plot == null) {
            Log.e("PLOT", "Cannot perform requested operation because Plot hasn't been initialized", new IllegalStateException("Plot not initialized"));

            return false;
        }

        return true;
    }

    /**
     * Initialize plot with the config from plotconfig.json in the assets.
     * <p/>
     * Initializing an already initialized service does nothing.
     *
     * @param context Context for initializing the service.
     */
    public static void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context can not be null");
        }

        if (!isDeviceSupported()) {
            Log.d("PLOT", "Cannot initialize Plot because device is not supported");

            return;
        }

        // With no activity, this path never prompts for location permission.
        performInitialization(context, null, false, null, false);
    }

    /**
     * Initialize plot with the config from plotconfig.json in the assets.
     * <p>
     * Also request permissions if the user hasn't granted them yet.
     * <p/>
     * Initializing an already initialized service does nothing.
     *
     * @param activity Activity for initializing the service.
     */
    public static void init(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("activity can not be null");
        }

        if (!isDeviceSupported()) {
            Log.d("PLOT", "Cannot initialize Plot because device is not supported");

            return;
        }

        // The activity supplies the application context and also hosts the permission prompt once
        // initialization finishes.
        performInitialization(activity, null, false, activity, false);
    }

    /**
     * Initialize plot with the given configuration.
     * <p/>
     * A plotconfig.json in the assets takes precedence over the given configuration.
     * Initializing an already initialized service updates configuration values in the service.
     *
     * @param context Context for initializing the service.
     * @deprecated Use {@link Plot#init(Context)} instead.
     */
    @Deprecated
    public static void init(Context context, PlotConfiguration plotConfiguration) {
        if (context == null) {
            throw new IllegalArgumentException("context can not be null");
        }

        if (!isDeviceSupported()) {
            Log.d("PLOT", "Cannot initialize Plot because device is not supported");

            return;
        }

        performInitialization(context, plotConfiguration, false, null, false);
    }

    /**
     * Start Plot if it's enabled.
     *
     * @param context Context for starting the service.
     */
    static void initAndStartWhenEnabled(Context context, boolean requestLocationUpdate) {
        // Starts PlotBackgroundService only when Plot reports itself enabled after configuration.
        performInitialization(context, null, true, null, requestLocationUpdate);
    }

    /**
     * Returns true only to the caller that creates the proxy, so only one async initialization
     * runs. The second null check inside the lock stops two threads from both creating it.
     */
    private static boolean tryCreateProxy() {
        if (plot == null) {
            synchronized (PROXY_LOCK) {
                if (plot == null) {
                    plot = new PlotInterfaceProxy();

                    return true;
                }
            }
        }

        return false;
    }

    private static void performInitialization(final Context specificContext, final PlotConfiguration passedConfiguration, final boolean startPlot, final Activity activity, final boolean forceLocationUpdate) {
        // Only the application context is kept by the background task and the self test.
        final Context context = specificContext.getApplicationContext();

        if (tryCreateProxy()) {
            // First static initialization, load implementation and set this implementation as target
            AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    try {
                        PlotConfiguration foundConfiguration = ConfigurationReader.getConfiguration(context);

                        // Without any configuration, the proxy exists but no target is attached.
                        // Later init calls take the else branch and do not retry this load.
                        if (foundConfiguration == null && passedConfiguration == null) {
                            Log.w("PLOT", "No config found. Please specify the config for the Plot plugin in the file: plotconfig.json");
                            return false;
                        }

                        // Find out which configuration we should use
                        PlotConfiguration configuration;
                        // plotconfig.json in the assets wins over a passed configuration.
                        if (foundConfiguration == null) {
                            configuration = passedConfiguration;
                        } else {
                            configuration = foundConfiguration;
                            if (passedConfiguration != null) {
                                Log.w("PLOT", "Already found plotconfig.json in assets, using this as configuration instead");
                            }
                        }

                        boolean performSelfTest = false;

                        // Copy application configuration to the interface
                        synchronized (INIT_LOCK) {
                            // The target is attached once; the values below are copied on every
                            // pass through this block.
                            if (!initializationComplete) {
                                initializationComplete = true;
                                performSelfTest = true;

                                InterfaceModule mod = Module.getInterfaceModule(context);

                                plot.setTarget(mod.getPlotInterface(configuration));
                            }

                            plot.setPublicToken(configuration.getPublicToken());
                            plot.setCooldownPeriod(configuration.getCooldownPeriod());

                            plot.setNotificationSmallIcon(configuration.getNotificationSmallIcon());
                            plot.setNotificationAccentColor(configuration.getNotificationAccentColor());

                            // Issued after the target is set, so the proxy has somewhere to
                            // forward it.
                            if (forceLocationUpdate) {
                                plot.forceLocationUpdate();
                            }
                        }

                        if (startPlot) {
                            // Plot.isEnabled goes through the proxy, whose target was attached
                            // above.
                            if (Plot.isEnabled()) {
                                Intent serviceIntent = new Intent(context, PlotBackgroundService.class);
                                context.startService(serviceIntent);
                            }
                        }

                        return performSelfTest;
                    } catch (Exception ex) {
                        Logger.publicErrorWithThrowable(context, "PLOT", "Failed to initialize Plot", ex);
                    }

                    return false;
                }

                @Override
                protected void onPostExecute(Boolean performSelfTest) {
                    try {
                        // Runs on the main thread. The self test and the permission request each
                        // have their own try, so a failing self test still lets the permission
                        // request run.
                        if (performSelfTest) {
                            IntegrationTest integrationTest = new IntegrationTest(context);

                            integrationTest.performSelfTest();
                        }
                    } catch (Exception ex) {
                        Logger.publicErrorWithThrowable(context, "PLOT", "Failed to run integration test", ex);
                    }

                    try {
                        requestPermissions(activity);
                    } catch (Exception ex) {
                        Logger.publicErrorWithThrowable(context, "PLOT", "Failed to request permission.", ex);
                    }
                }
            };

            asyncTask.execute();

        } else {
            // The proxy already exists here, so this runs on the calling thread. Only the token
            // and cooldown of a passed configuration are pushed; icon and accent color are not.
            if(forceLocationUpdate) {
                plot.forceLocationUpdate();
            }

            // Update configuration
            if (passedConfiguration == null) {
                return;
            }
            plot.setPublicToken(passedConfiguration.getPublicToken());
            plot.setCooldownPeriod(passedConfiguration.getCooldownPeriod());
        }
    }

    /**
     * A null activity, as from init(Context) or the boot receiver, means no prompt.
     */
    private static void requestPermissions(final Activity hostingActivity) {
        if (hostingActivity == null) {
            return;
        }

        final Activity activity = hostingActivity;

        AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... objects) {
                // A disabled Plot never prompts.
                if (!plot.isEnabled()) {
                    return false;
                }

                if (RequestPermission.hasPermissionForLocationServices(activity)) {
                    return false;
                }

                Option<Long> lastTimeRequested = plot.getLastTimeLocationServicesRequested();
                long currentTime = System.currentTimeMillis();
                boolean shouldRequestPermissions;

                // Check if first time
                if (lastTimeRequested.isEmpty()) {
                    // Never asked before, so ask now.
                    shouldRequestPermissions = true;
                } else {
                    PlotConfiguration configuration = ConfigurationReader.getConfiguration(activity);
                    // Without a configuration, -1 applies, meaning never ask again.
                    int days = -1;
                    if (configuration != null) {
                        days = configuration.getAskPermissionAgainAfterDays();
                    }

                    // Check whether negative
                    if (days < 0) {
                        shouldRequestPermissions = false;
                    } else {
                        // Check for due date
                        long deadLine = lastTimeRequested.get() + days * MILLISECONDS_PER_DAY;
                        shouldRequestPermissions = currentTime >= deadLine;
                    }
                }

                if (shouldRequestPermissions) {
                    // Recorded before the prompt is shown, so the next interval counts from this
                    // request.
                    plot.setLastTimeLocationServicesRequested(currentTime);
                }

                return shouldRequestPermissions;
            }

            @Override
            protected void onPostExecute(Boolean requestPermissions) {
                // onPostExecute runs on the main thread, where the permission dialog is requested.
                if (requestPermissions) {
                    RequestPermission.requestPermissions(activity);
                }
            }
        };

        asyncTask.execute();
    }

    private static boolean isDeviceSupported() {
        // Check minimal supported API Level
        return (Build.VERSION.SDK_INT >= Config.MIN_SDK_SUPPORTED);
    }

    /**
     * Enable Plot tracking
     */
    public static void enable() {
        if (assertPlotInitialized()) {
            plot.enable();
        }
    }

    /**
     * Disable Plot tracking.
     */
    public static void disable() {
        if (assertPlotInitialized()) {
            plot.disable();
        }
    }

    /**
     * Test whether Plot tracking is enabled.
     *
     * @return true if Plot tracking is enabled, false if it's disabled
     */
    public static boolean isEnabled() {
        if (assertPlotInitialized()) {
            return plot.isEnabled();
        }

        return false;
    }

    /**
     * Get Plot SDK version.
     *
     * @return Plot version
     */
    public static String getVersion() {
        return Config.VERSION;
    }

    /**
     * Set cool down period for notifications.
     *
     * @param seconds The period in seconds that Plot should apply to repeat notifications for the same event
     */
    public static void setCooldownPeriod(int seconds) {
        if (assertPlotInitialized()) {
            plot.setCooldownPeriod(seconds);
        }
    }

    /**
     * Send Plot log as an e-mail.
     */
    public static void mailDebugLog() {
        if (assertPlotInitialized()) {
            plot.mailDebugLog();
        }
    }

    /**
     * Set advertising id and whether ad tracking is limited.
     *
     * @param advertisingId    Advertising identifier.
     * @param limitAdTracking Whether to limit ad tracking
     */
    public static void setAdvertisingId(String advertisingId, boolean limitAdTracking) {
        if (assertPlotInitialized()) {
            plot.setAdvertisingId(advertisingId, limitAdTracking);
        }
    }

    /**
     * Set string segmentation property.
     *
     * @param key    The name of the property
     * @param value  The value of the property
     */
    public static void setStringSegmentationProperty(String key, String value) {
        if (assertPlotInitialized()) {
            if (value == null) {
                // A null value is stored as the empty string.
                value = "";
            }

            // The type prefix keeps same-named keys of different types apart. For example, "age"
            // becomes "s_age" here and "i_age" as a long.
            key = "s_" + key;

            plot.setSegmentationProperty(key, value);
        }
    }

    /**
     * Set boolean segmentation property.
     *
     * @param key    The name of the property
     * @param value  The value of the property
     */
    public static void setBooleanSegmentationProperty(String key, boolean value) {
        if (assertPlotInitialized()) {
            String valueString;

            if (value == true) {
                valueString = "true";
            } else {
                valueString = "false";
            }

            key = "b_" + key;

            plot.setSegmentationProperty(key, valueString);
        }
    }

    /**
     * Set long segmentation property.
     *
     * @param key    The name of the property
     * @param value  The value of the property
     */
    public static void setLongSegmentationProperty(String key, long value) {
        if (assertPlotInitialized()) {
            // Stored as a decimal string, e.g. 42 gives "42".
            String valueString = "" + value;

            key = "i_" + key;

            plot.setSegmentationProperty(key, valueString);
        }
    }

    /**
     * Set double segmentation property.
     *
     * @param key    The name of the property
     * @param value  The value of the property
     */
    public static void setDoubleSegmentationProperty(String key, double value) {
        if (assertPlotInitialized()) {
            // Uses Java's double formatting, e.g. 1.5 gives "1.5" and 1e10 gives "1.0E10".
            String valueString = "" + value;

            key = "f_" + key;

            plot.setSegmentationProperty(key, valueString);
        }
    }

    /**
     * Set date segmentation property.
     *
     * @param key           The name of the property
     * @param millisSinceUnixEpoch The value of the property
     */
    public static void setDateSegmentationProperty(String key, long millisSinceUnixEpoch) {
        if (assertPlotInitialized()) {
            // The date is stored as decimal epoch milliseconds.
            String valueString = "" + millisSinceUnixEpoch;

            key = "d_" + key;

            plot.setSegmentationProperty(key, valueString);
        }
    }

    /**
     * Get all currently loaded notification triggers from the local storage
     *
     * @return The loaded triggers
     */
    public static Collection<NotificationTrigger> getLoadedNotifications() {
        if (assertPlotInitialized()) {
            return plot.getLoadedNotifications();
        }

        // When not initialized, the result is an empty, immutable list.
        return Collections.emptyList();
    }

    /**
     * Get all currently loaded geofence triggers from the local storage
     *
     * @return The loaded triggers
     */
    public static Collection<Geotrigger> getLoadedGeotriggers() {
        if (assertPlotInitialized()) {
            return plot.getLoadedGeotriggers();
        }

        return Collections.emptyList();
    }

    /**
     * Get all currently loaded notifications that are sent to the user from local storage
     *
     * @return The sent notifications
     */
    public static Collection<SentNotification> getSentNotifications() {
        if (assertPlotInitialized()) {
            return plot.getSentNotifications();
        }

        return Collections.emptyList();
    }

    /**
     * Get all geofence triggers that have been sent from local storage
     *
     * @return The sent geotriggers
     */
    public static Collection<SentGeotrigger> getSentGeotriggers() {
        if (assertPlotInitialized()) {
            return plot.getSentGeotriggers();
        }

        return Collections.emptyList();
    }

    /**
     * Clear all sent notifications.
     */
    public static void clearSentNotifications() {
        if (assertPlotInitialized()) {
            plot.clearSentNotifications();
        }
    }

    /**
     * Clear all sent geofence triggers.
     */
    public static void clearSentGeotriggers() {
        if (assertPlotInitialized()) {
            plot.clearSentGeotriggers();
        }
    }
}
