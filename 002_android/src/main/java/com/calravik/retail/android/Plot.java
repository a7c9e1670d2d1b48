/*
 * Static front of the SDK that keeps one DeferredPlotApi and forwards calls to it. The first init
 * call creates the instance at once. A background AsyncTask then loads the configuration from
 * assets or the fallback, configures the instance and may start the background service, and
 * afterwards runs integration checks and may request location permission from an activity. Later
 * init calls only update settings on the existing instance. Public methods check for an instance
 * first; without one they log an error and do nothing, return false or return an empty list.
 */
package com.calravik.retail.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.calravik.retail.android.internal.util.LocationPermissions;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Optional;

import java.util.Collection;
import java.util.Collections;

/**
 * Entry point for the Plot SDK.
 *
 * <p>Most methods only work after one of the init methods has been called.
 */
public final class Plot {
    /**
     * volatile, so the instance written in createInstance is seen by other threads without taking
     * instanceLock; nothing here sets it back to null.
     */
    private static volatile DeferredPlotApi instance = null;
    /**
     * initLock guards configured and the settings applied in the background task; instanceLock
     * guards only the creation in createInstance.
     */
    private static final Object initLock = new Object();
    private static final Object instanceLock = new Object();
    /**
     * Set under initLock by the background task that first applies a configuration; from then on
     * setTarget is not called again.
     */
    private static boolean configured = false;

    private Plot() {
        // It's not possible to construct this class (only use its static
        // methods)
    }

    /**
     * Logs with an IllegalStateException attached, which records the caller's stack, and returns
     * false instead of throwing.
     */
    private static boolean checkInitialized() {
        if (instance != null) {
            return true;
        } else {
            Log.e("PLOT", "Cannot perform requested operation because Plot hasn't been initialized",
                    new IllegalStateException("Plot not initialized"));
            return false;
        }
    }

    /**
     * Initialize the Plot SDK, configuration will be retrieved from a config file in assets.
     *
     * @param context the Context to initialize Plot with.
     */
    public static void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context can not be null");
        }
        // On unsupported devices init returns quietly and creates no instance, so later calls log
        // that Plot is not initialized.
        if (!isDeviceSupported()) {
            Log.d("PLOT", "Cannot initialize Plot because device is not supported");
            return;
        }
        initialize(context, null, false, null, false);
    }

    /**
     * Initialize the Plot SDK, configuration will be retrieved from a config file in assets.
     *
     * <p>When due, the location permission is requested from the given activity.
     *
     * @param activity the Activity to initialize Plot with.
     */
    public static void init(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("activity can not be null");
        }
        if (!isDeviceSupported()) {
            Log.d("PLOT", "Cannot initialize Plot because device is not supported");
            return;
        }
        // The activity serves both as the context and as the activity, so the permission request
        // can be shown from it once setup finishes.
        initialize(activity, null, false, activity, false);
    }

    /** Initialize the Plot SDK with a configuration that is used when no config file is found in assets. */
    @Deprecated
    public static void init(Context context, PlotConfiguration configuration) {
        if (context == null) {
            throw new IllegalArgumentException("context can not be null");
        }
        if (!isDeviceSupported()) {
            Log.d("PLOT", "Cannot initialize Plot because device is not supported");
            return;
        }
        // The given configuration is only a fallback: a plotconfig.json found in assets takes
        // precedence, as initialize logs.
        initialize(context, configuration, false, null, false);
    }

    /**
     * startService true makes the background task start PlotBackgroundService once configured and
     * enabled; syncNow also forces a location update.
     */
    static void initializeWithFlag(final Context context, boolean syncNow) {
        initialize(context, null, true, null, syncNow);
    }

    /**
     * The null check is not atomic, but initialize goes through createInstance, so a caller that
     * loses a race takes the update branch; with no fallback and no syncNow, that branch does
     * nothing.
     */
    static void initializeIfNeeded(final Context context) {
        if (instance == null) {
            initialize(context, null, false, null, false);
        }
    }

    /**
     * Double-checked creation: the unlocked read skips the lock once an instance exists, and the
     * read under instanceLock makes sure only one caller gets true, so only one setup task is
     * launched.
     */
    private static boolean createInstance() {
        if (instance == null) {
            // Only create the instance if it is not yet present.
            synchronized (instanceLock) {
                if (instance != null) {
                    // Instance is already present
                    return false;
                }

                instance = new DeferredPlotApi();
            }
            return true;
        }

        return false;
    }

    private static void initialize(final Context context, final PlotConfiguration fallbackConfiguration, final boolean startService, final Activity activity, final boolean syncNow) {
        // Use the application context rather than the received context.
        final Context appContext = context.getApplicationContext();

        // Create the instance but only if it is not yet present.
        if (createInstance()) {
            // Launch an asynchronous task that will create and configure the Plot instance.
            AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    try {
                        // The assets file is tried first. The fallback is used only when no file
                        // is found, and if both are missing setup stops with false and no target
                        // is set.
                        PlotConfiguration configuration = PlotConfigurationLoader.loadConfiguration(appContext);

                        if ((configuration == null) && (fallbackConfiguration == null)) {
                            Log.w("PLOT", "No config found. Please specify the config for the Plot plugin in the file: plotconfig.json");
                            return false;
                        }

                        if (configuration == null) {
                            configuration = fallbackConfiguration;
                        } else if (fallbackConfiguration != null) {
                            Log.w("PLOT", "Already found plotconfig.json in assets, using this as configuration instead");
                        }

                        boolean returnValue = false;

                        // configured is tested and set under initLock, so the mapper target is set
                        // at most once; token, cooldown, icon and accent colour are applied every
                        // time this block runs.
                        synchronized (initLock) {
                            if (!configured) {
                                configured = true;
                                returnValue = true;

                                ConfigurationMapper mapper = PlotComponent.createForeground(appContext);
                                instance.setTarget(mapper.fromConfiguration(configuration));
                            }

                            instance.setPublicToken(configuration.getPublicToken());
                            instance.setCooldownPeriod(configuration.getCooldownPeriod());

                            // Pass the current advertiser id and device id from the configuration.
                            instance.setSmallIcon(configuration.getNotificationSmallIcon());
                            instance.setAccentColor(configuration.getNotificationAccentColor());

                            if (syncNow) {
                                instance.forceLocationUpdate();
                            }
                        }

                        // isEnabled goes through checkInitialized, which passes because the
                        // instance exists; only initializeWithFlag callers pass startService as
                        // true.
                        if (startService && isEnabled()) {
                            Intent i = new Intent(appContext, PlotBackgroundService.class);
                            appContext.startService(i);
                        }

                        // True only for the task that set the target; onPostExecute uses it to
                        // decide whether to run the integration checks.
                        return returnValue;
                    } catch (Exception e) {
                        Logger.logError(appContext, "PLOT", "Failed to initialize Plot", e);
                        return false;
                    }
                }

                @Override
                protected void onPostExecute(Boolean configured) {
                    try {
                        if (configured) {
                            new PlotIntegrationChecker(appContext).runChecks();
                        }
                    } catch (Exception e) {
                        Logger.logError(appContext, "PLOT", "Failed to run integration test", e);
                    }
                    try {
                        requestPermissionIfDue(activity);
                    } catch (Exception e) {
                        Logger.logError(appContext, "PLOT", "Failed to request permission.", e);
                    }
                }
            };
            asyncTask.execute();
        } else {
            // Instance already present, just make sure its current configuration is updated.
            if (syncNow) {
                instance.forceLocationUpdate();
            }

            if (fallbackConfiguration == null) {
                return;
            }

            PlotConfiguration configuration = fallbackConfiguration;
            instance.setPublicToken(configuration.getPublicToken());
            instance.setCooldownPeriod(configuration.getCooldownPeriod());
        }
    }

    /**
     * The checks run on a background thread because loading the configuration reads assets; the
     * request itself is shown in onPostExecute on the main thread. A null activity, as passed by
     * init(Context), means no request.
     */
    private static void requestPermissionIfDue(final Activity activity) {
        if (activity == null) {
            return;
        }

        // Launch an asynchronous task that will check the permission and request if due.
        AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {

                // No request is made when Plot is disabled or fine location is already granted.
                if (!instance.isEnabled()) {
                    return false;
                }

                if (LocationPermissions.hasFineLocationPermission(activity)) {
                    return false;
                }

                Optional<Long> lastRequestTimeStamp = instance.getLastTimeLocationServicesRequested();
                long currentTimeStamp = System.currentTimeMillis();
                boolean requestDue;
                // Never asked before means the request is due at once. Otherwise the assets
                // configuration decides, and a missing configuration or a negative
                // askPermissionAgainAfterDays means never ask again.
                if (lastRequestTimeStamp.isEmpty()) {
                    requestDue = true;
                } else {

                    PlotConfiguration configuration = PlotConfigurationLoader.loadConfiguration(activity);
                    long interval = -1;

                    if (configuration != null) {
                        interval = configuration.getAskPermissionAgainAfterDays();
                    }
                    if (interval < 0) {
                        requestDue = false;
                    } else {
                        // interval is configured in days
                        interval = interval * 24 * 60 * 60 * 1000;

                        requestDue = currentTimeStamp >= lastRequestTimeStamp.get() + interval;
                    }
                }

                // The time is stored before the dialog is shown, so the next interval counts from
                // this attempt whether or not the user grants the permission.
                if (requestDue) {
                    instance.setLastTimeLocationServicesRequested(currentTimeStamp);
                }
                return requestDue;
            }

            @Override
            protected void onPostExecute(final Boolean permissionDue) {
                if (permissionDue) {
                    LocationPermissions.requestLocationPermission(activity);
                }
            }
        };

        asyncTask.execute();
    }

    private static boolean isDeviceSupported() {
        // SDK level 9 and higher is supported; below it every init returns without creating an
        // instance.
        if (Build.VERSION.SDK_INT >= 9) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Enables Plot.
     */
    public static void enable() {
        if (checkInitialized()) {
            instance.start();
        }
    }

    /**
     * Disables Plot.
     */
    public static void disable() {
        if (checkInitialized()) {
            instance.stop();
        }
    }

    /**
     * Returns whether Plot is currently enabled.
     *
     * @return true if Plot is currently enabled, false when it is disabled or not initialized
     */
    public static boolean isEnabled() {
        if (checkInitialized()) {
            return instance.isEnabled();
        }
        return false;
    }

    /**
     * Returns the current version of the Plot SDK.
     *
     * @return version string of this Plot SDK.
     */
    public static String getVersion() {
        // Read from the generated BuildConfig, so it works without init.
        return BuildConfig.VERSION_NAME;
    }

    /**
     * Sets the cooldown period between notifications.
     */
    public static void setCooldownPeriod(int cooldownPeriod) {
        if (checkInitialized()) {
            instance.setCooldownPeriod(cooldownPeriod);
        }
    }

    /**
     * Mails the debug log.
     */
    public static void mailDebugLog() {
        if (checkInitialized()) {
            instance.sendDebugLog();
        }
    }

    /**
     * Sets the device's advertising id and whether ad tracking is limited.
     */
    public static void setAdvertisingId(String adId, boolean limitAdTracking) {
        if (checkInitialized()) {
            instance.setAdvertiserId(adId, limitAdTracking);
        }
    }

    /**
     * Sets a string segmentation property. A null value is stored as an empty string.
     *
     * @param key The key by which you can reference this property in segmentation rules
     * @param value The value matching the key
     */
    public static void setStringSegmentationProperty(String key, String value) {
        if (checkInitialized()) {
            // Each key gets a one-letter type prefix, and every value is stored as a string; for
            // example, key "tier" with a null value is stored as "s_tier" = "".
            instance.setSegmentationProperty("s_" + key, value != null ? value : "");
        }
    }


    /**
     * Sets a long segmentation property.
     *
     * @param key The key by which you can reference this property in segmentation rules
     * @param value The value matching the key
     */
    public static void setLongSegmentationProperty(String key, long value) {
        if (checkInitialized()) {
            // For example, key "visits" with 42 is stored as "i_visits" = "42".
            instance.setSegmentationProperty("i_" + key, String.valueOf(value));
        }
    }

    /**
     * Sets a double segmentation property.
     *
     * @param key The key by which you can reference this property in segmentation rules
     * @param value The value matching the key
     */
    public static void setDoubleSegmentationProperty(String key, double value) {
        if (checkInitialized()) {
            // String.valueOf gives Java's decimal text for the double, so 1.5 is stored as "1.5"
            // under the f_ key.
            instance.setSegmentationProperty("f_" + key, String.valueOf(value));
        }
    }

    /**
     * Sets a boolean segmentation property.
     *
     * @param key The key by which you can reference this property in segmentation rules
     * @param value The value matching the key
     */
    public static void setBooleanSegmentationProperty(String key, boolean value) {
        if (checkInitialized()) {
            // Stored as the literal string "true" or "false" under the b_ key.
            instance.setSegmentationProperty("b_" + key, value ? "true" : "false");
        }
    }

    /**
     * Sets a date segmentation property.
     *
     * @param key The key by which you can reference this property in segmentation rules.
     *
     * @param value The number of milliseconds of Unix-time for the date.
     */
    public static void setDateSegmentationProperty(String key, long value) {
        if (checkInitialized()) {
            // The milliseconds are stored as a decimal string, the same form as a long property
            // but under the d_ prefix, so the two kinds stay distinct.
            instance.setSegmentationProperty("d_" + key, String.valueOf(value));
        }
    }


    /**
     * Returns the notifications which are currently loaded into Plot.
     *
     * @return the loaded notifications, empty when Plot hasn't been initialized.
     */
    public static Collection<NotificationTrigger> getLoadedNotifications() {
        if (checkInitialized()) {
            return instance.getNotificationTriggers();
        } else {
            // Returns an immutable empty list instead of null, so callers can iterate without a
            // null check.
            return Collections.<NotificationTrigger>emptyList();
        }
    }

    /**
     * Returns the geotriggers which are currently loaded into Plot.
     *
     * @return the loaded geotriggers, empty when Plot hasn't been initialized.
     */
    public static Collection<Geotrigger> getLoadedGeotriggers() {
        if (checkInitialized()) {
            return instance.getGeotriggers();
        } else {
            return Collections.<Geotrigger>emptyList();
        }
    }

    /**
     * Provides the notifications sent on the device, empty when Plot hasn't been initialized.
     */
    public static Collection<SentNotification> getSentNotifications() {
        if (checkInitialized()) {
            return instance.getSentNotifications();
        } else {
            return Collections.<SentNotification>emptyList();
        }
    }

    /**
     * Provides the geotriggers sent on this device, empty when Plot hasn't been initialized.
     *
     * @see #getSentNotifications() for similar functionality for sent notifications.
     */
    public static Collection<SentGeotrigger> getSentGeotriggers() {
        if (checkInitialized()) {
            return instance.getSentGeotriggers();
        } else {
            return Collections.<SentGeotrigger>emptyList();
        }
    }

    /**
     * Clears the list of SentNotifications, provided by {@link #getSentNotifications()}.
     */
    public static void clearSentNotifications() {
        if (checkInitialized()) {
            instance.clearSentNotifications();
        }
    }

    /**
     * Clears the list of SentGeotriggers, provided by {@link #getSentGeotriggers()}.
     */
    public static void clearSentGeotriggers() {
        if (checkInitialized()) {
            instance.clearSentGeotriggers();
        }
    }
}
