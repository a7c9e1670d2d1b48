/*
 * Records device state changes as events in the event store. reportState compares a snapshot of
 * app, platform, framework, hardware, SDK version and handler flags stored in settings against
 * current DeviceInfo values. When any part is missing or differs, or the public token changed
 * since the last report, it logs a "phone_state" event and overwrites the snapshot. It then checks
 * the location-services flag the same way and logs a "location_services_state" event with the
 * current and previous values. Calls that find nothing changed log nothing.
 */
package com.calravik.retail.android.internal.notifications;

import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.storage.Clock;
import com.calravik.retail.android.internal.storage.DeviceInfo;
import com.calravik.retail.android.internal.storage.EventStore;
import com.calravik.retail.android.internal.storage.IdentifierStore;
import com.calravik.retail.android.internal.storage.LocationDao;
import com.calravik.retail.android.internal.storage.SettingsStore;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs a "phone_state" event to the event store every time the device state changes,
 * and a "location_services_state" event every time location services are toggled.
 */

public class DeviceStateReporter implements StateReporter {

    private final Clock clock;

    private final IdentifierStore identity;

    private final EventStore eventStore;

    private final SettingsStore preferences;

    private final DeviceInfo deviceInfo;

    private final LocationDao locationServices;

    private final String plotVersion;

    /**
     * Compared against the stored public token on each report; a mismatch forces a "phone_state"
     * event even when the rest of the snapshot matches.
     */
    private Optional<String> lastPublicToken;

    public DeviceStateReporter(
        EventStore eventStore, LocationDao locationServices, DeviceInfo deviceInfo, SettingsStore preferences,
        IdentifierStore identity, Clock clock, String plotVersion
    ) {
        this.eventStore = eventStore;
        this.locationServices = locationServices;
        this.deviceInfo = deviceInfo;
        this.preferences = preferences;
        this.identity = identity;
        this.clock = clock;
        this.plotVersion = plotVersion;
        // Kept in memory only, so a public token change is seen relative to this object's creation
        // or its last report.
        this.lastPublicToken = preferences.getPublicToken();
    }

    /**
     * Each call reads the stored snapshot, reads the current values and logs only the parts that
     * changed. Calling it twice in a row with no change logs nothing the second time.
     */
    @Override
    public final void reportState() {

        Optional<String> originalAppName = this.preferences.getAppName();
        Optional<String> originalAppVersion = this.preferences.getAppVersion();
        Optional<String> originalPlatform = this.preferences.getPlatform();
        Optional<String> originalPlatformVersion = this.preferences.getPlatformVersion();
        Optional<String> originalFramework = this.preferences.getFramework();
        Optional<String> originalFrameworkVersion = this.preferences.getFrameworkVersion();
        Optional<String> originalHardwareManufacturer = this.preferences.getHardwareManufacturer();
        Optional<String> originalHardwareModel = this.preferences.getHardwareModel();
        Optional<String> originalPlotVersion = this.preferences.getPlotVersion();
        Optional<String> publicToken = this.preferences.getPublicToken();
        Optional<Boolean> originalHasNotificationFilter = this.preferences.hasNotificationFilter();
        Optional<Boolean> originalHasCustomNotificationHandler = this.preferences.hasCustomNotificationHandler();
        Optional<Boolean> originalHasCustomGeotriggerHandler = this.preferences.hasCustomGeotriggerHandler();

        String currentAppName = this.deviceInfo.getAppName();
        String currentAppVersion = this.deviceInfo.getAppVersion();
        String currentPlatform = this.deviceInfo.getPlatform();
        String currentPlatformVersion = this.deviceInfo.getPlatformVersion();
        String currentFramework = this.deviceInfo.getFramework();
        String currentFrameworkVersion = this.deviceInfo.getFrameworkVersion();
        String currentHardwareManufacturer = this.deviceInfo.getHardwareManufacturer();
        String currentHardwareModel = this.deviceInfo.getHardwareModel();

        Boolean currentNotificationFilter = this.deviceInfo.hasNotificationFilter();
        Boolean currentCustomNotificationHandler = this.deviceInfo.hasCustomNotificationHandler();
        Boolean currentGeotriggerHandler = this.deviceInfo.hasCustomGeotriggerHandler();

        // Report when no app state is stored yet or the stored state differs from the current one
        if (originalAppName.isEmpty() ||
                originalAppVersion.isEmpty() ||
                originalPlatform.isEmpty() ||
                originalPlatformVersion.isEmpty() ||
                originalHardwareManufacturer.isEmpty() ||
                originalHardwareModel.isEmpty() ||
                originalFramework.isEmpty() ||
                !originalAppName.get().equals(currentAppName) ||
                !originalAppVersion.get().equals(currentAppVersion) ||
                !originalPlatform.get().equals(currentPlatform) ||
                !originalPlatformVersion.get().equals(currentPlatformVersion) ||
                !originalHardwareManufacturer.get().equals(currentHardwareManufacturer) ||
                !originalHardwareModel.get().equals(currentHardwareModel) ||
                originalPlotVersion.isEmpty() ||
                !originalPlotVersion.get().equals(this.plotVersion) ||
                !this.lastPublicToken.equals(publicToken) ||
                !originalFramework.get().equals(currentFramework) ||
                originalFrameworkVersion.isEmpty() ||
                !originalFrameworkVersion.get().equals(currentFrameworkVersion) ||
                originalHasNotificationFilter.isEmpty() || originalHasNotificationFilter.get() != currentNotificationFilter ||
                originalHasCustomNotificationHandler.isEmpty() || originalHasCustomNotificationHandler.get() != currentCustomNotificationHandler ||
                originalHasCustomGeotriggerHandler.isEmpty() || originalHasCustomGeotriggerHandler.get() != currentGeotriggerHandler)
        {
            // Updated before logging, so the same public token does not trigger a second report.
            this.lastPublicToken = publicToken;

            // Log the new phone state
            Map<String, String> data = new HashMap<>(6);
            // The event always carries all twelve current values, not just the ones that changed.
            data.put("app_name", currentAppName);
            data.put("app_version", currentAppVersion);
            data.put("platform", currentPlatform);
            data.put("platform_version", currentPlatformVersion);
            data.put("framework", currentFramework);
            data.put("framework_version", currentFrameworkVersion);
            data.put("plot_version", this.plotVersion);
            data.put("hardware_manufacturer", currentHardwareManufacturer);
            data.put("hardware_model", currentHardwareModel);
            data.put("has_notification_filter", toYesNo(currentNotificationFilter));
            data.put("has_custom_notification_handler", toYesNo(currentCustomNotificationHandler));
            data.put("has_custom_geotrigger_handler", toYesNo(currentGeotriggerHandler));

            // Logged before the snapshot is written, so the snapshot is saved only after the event
            // has been logged.
            this.eventStore.logEvent(this.identity.getIdentifier(), "phone_state", this.clock.getCurrentDate(), data);

            // Store current phoneState as previous phoneState
            this.preferences.setAppName(currentAppName);
            this.preferences.setAppVersion(currentAppVersion);
            this.preferences.setPlatform(currentPlatform);
            this.preferences.setPlatformVersion(currentPlatformVersion);
            this.preferences.setFramework(currentFramework);
            this.preferences.setFrameworkVersion(currentFrameworkVersion);
            this.preferences.setHardwareManufacturer(currentHardwareManufacturer);
            this.preferences.setHardwareModel(currentHardwareModel);
            this.preferences.setPlotVersion(this.plotVersion);
            this.preferences.setNotificationFilter(currentNotificationFilter);
            this.preferences.setCustomNotificationHandler(currentCustomNotificationHandler);
            this.preferences.setCustomGeotriggerHandler(currentGeotriggerHandler);
        }

        // Get previous location services state
        Optional<Boolean> originalLocationServicesEnabled = this.preferences.locationServicesEnabled();

        // Get if location services are enabled
        boolean enabled = this.locationServices.isEnabled();

        // Report when no location services state is stored yet or it differs from the current one
        if (originalLocationServicesEnabled.isEmpty() || originalLocationServicesEnabled.get() != enabled) {

            // Log the new location services state
            Map<String, String> data = new HashMap<>(2);
            // Only the first-ever report uses "unknown" for previous; after that the stored flag
            // always gives "enabled" or "disabled".
            data.put("current", enabled ? "enabled" : "disabled");
            data.put("previous", originalLocationServicesEnabled.isEmpty() ? "unknown" : originalLocationServicesEnabled.get() ? "enabled" : "disabled");

            // Logged separately from "phone_state", so a location-services toggle alone produces
            // just this event.
            this.eventStore.logEvent(this.identity.getIdentifier(), "location_services_state", this.clock.getCurrentDate(), data);

            // Store current location services state as previous state
            this.preferences.setLocationServicesEnabled(enabled);
        }

    }

    /**
     * Turns a flag into "yes" or "no" for event data. The argument must be non-null, since it is
     * unboxed.
     */
    private static String toYesNo(Boolean value)
    {
        return value ? "yes" : "no";
    }

}
