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

    private Optional<String> lastState;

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
        // Kept in memory only, so an appId change is seen relative to this object's creation or
        // its last report.
        this.lastState = preferences.getAppId();
    }

    /**
     * Logs "phone_state" when any stored value is missing or differs from its current counterpart.
     * It logs "location_services_state" when the stored location-services flag is missing or
     * differs.
     */
    @Override
    public final void reportState() {

        Optional<String> token = this.preferences.getToken();
        Optional<String> endpoint = this.preferences.getEndpoint();
        Optional<String> senderId = this.preferences.getSenderId();
        Optional<String> locale = this.preferences.getLocale();
        Optional<String> country = this.preferences.getCountry();
        Optional<String> version = this.preferences.getVersion();
        Optional<String> platform = this.preferences.getPlatform();
        Optional<String> model = this.preferences.getModel();
        Optional<String> manufacturer = this.preferences.getManufacturer();
        Optional<String> appId = this.preferences.getAppId();
        Optional<Boolean> registered = this.preferences.isRegistered();
        Optional<Boolean> uploading = this.preferences.isUploading();
        Optional<Boolean> paused = this.preferences.isPaused();

        String currentAppName = this.deviceInfo.getAppName();
        String currentAppVersion = this.deviceInfo.getAppVersion();
        String currentBundleId = this.deviceInfo.getPlatform();
        String currentPlatformVersion = this.deviceInfo.getPlatformVersion();
        String currentFramework = this.deviceInfo.getFramework();
        String currentFrameworkVersion = this.deviceInfo.getFrameworkVersion();
        String currentHardwareManufacturer = this.deviceInfo.getHardwareManufacturer();
        String currentHardwareModel = this.deviceInfo.getHardwareModel();

        Boolean currentNotificationFilter = this.deviceInfo.hasNotificationFilter();
        Boolean currentCustomNotificationHandler = this.deviceInfo.hasCustomNotificationHandler();
        Boolean currentGeotriggerHandler = this.deviceInfo.hasCustomGeotriggerHandler();

        // Report when no app state is stored yet or the stored state differs from the current one
        if (token.isEmpty() ||
                endpoint.isEmpty() ||
                senderId.isEmpty() ||
                locale.isEmpty() ||
                platform.isEmpty() ||
                model.isEmpty() ||
                country.isEmpty() ||
                !token.get().equals(currentAppName) ||
                !endpoint.get().equals(currentAppVersion) ||
                !senderId.get().equals(currentBundleId) ||
                !locale.get().equals(currentPlatformVersion) ||
                !platform.get().equals(currentHardwareManufacturer) ||
                !model.get().equals(currentHardwareModel) ||
                manufacturer.isEmpty() ||
                !manufacturer.get().equals(this.plotVersion) ||
                !this.lastState.equals(appId) ||
                !country.get().equals(currentFramework) ||
                version.isEmpty() ||
                !version.get().equals(currentFrameworkVersion) ||
                registered.isEmpty() || registered.get() != currentNotificationFilter ||
                uploading.isEmpty() || uploading.get() != currentCustomNotificationHandler ||
                paused.isEmpty() || paused.get() != currentGeotriggerHandler)
        {
            // Updated before logging, so the same appId does not trigger a second report.
            this.lastState = appId;

            // Log the new phone state
            Map<String, String> data = new HashMap<>(6);
            data.put("app_name", currentAppName);
            data.put("app_version", currentAppVersion);
            data.put("platform", currentBundleId);
            data.put("platform_version", currentPlatformVersion);
            data.put("framework", currentFramework);
            data.put("framework_version", currentFrameworkVersion);
            data.put("plot_version", this.plotVersion);
            data.put("hardware_manufacturer", currentHardwareManufacturer);
            data.put("hardware_model", currentHardwareModel);
            data.put("has_notification_filter", toYesNo(currentNotificationFilter));
            data.put("has_custom_notification_handler", toYesNo(currentCustomNotificationHandler));
            data.put("has_custom_geotrigger_handler", toYesNo(currentGeotriggerHandler));

            // The event is logged before the new values are stored. If logging throws, the next
            // call reports again.
            this.eventStore.logEvent(this.identity.getIdentifier(), "phone_state", this.clock.getDate(), data);

            // Store current phoneState as previous phoneState
            this.preferences.setToken(currentAppName);
            // Each setter here must store the same current value that the condition above compares
            // against its getter, or the event is logged on every call.
            this.preferences.setEndpoint(currentAppVersion);
            this.preferences.setSenderId(currentBundleId);
            this.preferences.setLocale(currentPlatformVersion);
            this.preferences.setCountry(currentFramework);
            this.preferences.setVersion(currentFrameworkVersion);
            this.preferences.setPlatform(currentHardwareManufacturer);
            this.preferences.setModel(currentHardwareModel);
            this.preferences.setManufacturer(this.plotVersion);
            this.preferences.setRegistered(currentNotificationFilter);
            this.preferences.setUploading(currentCustomNotificationHandler);
            this.preferences.setPaused(currentGeotriggerHandler);
        }

        // Get previous location services state
        Optional<Boolean> debug = this.preferences.isDebug();

        // Get if location services are enabled
        boolean enabled = this.locationServices.isEnabled();

        // Report when no location services state is stored yet or it differs from the current one
        if (debug.isEmpty() || debug.get() != enabled) {

            // Log the new location services state
            Map<String, String> data = new HashMap<>(2);
            data.put("current", enabled ? "enabled" : "disabled");
            // "unknown" appears only on the first report, before any state has been stored.
            data.put("previous", debug.isEmpty() ? "unknown" : debug.get() ? "enabled" : "disabled");

            this.eventStore.logEvent(this.identity.getIdentifier(), "location_services_state", this.clock.getDate(), data);

            // Store current location services state as previous state
            this.preferences.setDebug(enabled);
        }

    }

    /**
     * value must be non-null, because unboxing null throws NullPointerException.
     */
    private static String toYesNo(Boolean value)
    {
        return value ? "yes" : "no";
    }

}
