package com.calravik.retail.android.internal.platform;

import com.calravik.retail.android.internal.storage.DeviceIdentifierSource;
import com.calravik.retail.android.internal.storage.IdentifierStore;
import com.calravik.retail.android.internal.storage.SettingsStore;
import com.calravik.retail.android.internal.util.Optional;

public final class DeviceIdentifierProvider implements DeviceIdentifierSource {

    private final IdentifierStore identifierStore;
    private final SettingsStore settingsStore;

    public DeviceIdentifierProvider(IdentifierStore identifierStore, SettingsStore settingsStore) {
        this.identifierStore = identifierStore;
        this.settingsStore = settingsStore;
    }

    @Override
    public String getDeviceIdentifier() {
        // The first call creates an identifier and saves it through setDeviceId. Every later call
        // returns that stored value, so the identifier stays the same until the setting is
        // cleared.
        Optional<String> deviceId = settingsStore.getDeviceId();
        if (deviceId.isEmpty()) {
            String freshIdentifier = identifierStore.createIdentifier();
            settingsStore.setDeviceId(freshIdentifier);
            return freshIdentifier;
        } else {
            return deviceId.get();
        }
    }
}
