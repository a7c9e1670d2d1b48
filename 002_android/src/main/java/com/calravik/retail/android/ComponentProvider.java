package com.calravik.retail.android;

import com.calravik.retail.android.internal.core.AlarmScheduler;
import com.calravik.retail.android.internal.core.DeviceStore;
import com.calravik.retail.android.internal.core.EventQueue;
import com.calravik.retail.android.internal.core.NetworkClient;
import com.calravik.retail.android.internal.storage.SettingsStore;
import com.calravik.retail.android.internal.core.TokenStore;
import com.calravik.retail.android.internal.core.store.TriggerStore;
import com.calravik.retail.android.internal.platform.BeaconScanner;
import com.calravik.retail.android.internal.platform.JobScheduler;
import com.calravik.retail.android.internal.platform.LocationProvider;
import com.calravik.retail.android.internal.platform.NotificationBuilder;
import com.calravik.retail.android.internal.platform.RegionMonitor;
import com.calravik.retail.android.internal.platform.SessionTracker;
import com.calravik.retail.android.internal.util.Optional;

/**
 * Supplies every core and platform component through an abstract getter, so each one can come from
 * a different implementation.
 */
abstract class ComponentProvider {
    abstract AlarmScheduler getAlarmScheduler();
    abstract BeaconScanner getBeaconScanner();
    abstract DeviceStore getDeviceStore();
    abstract EventQueue getEventQueue();
    abstract LocationProvider getLocationProvider();
    abstract RegionMonitor getRegionMonitor();
    abstract NetworkClient getNetworkClient();
    abstract NotificationBuilder getNotificationBuilder();
    abstract SessionTracker getSessionTracker();
    abstract SettingsStore getSettingsStore();
    abstract JobScheduler getJobScheduler();
    /**
     * TriggerStore is the only component wrapped in Optional, so callers must handle it being
     * absent.
     */
    abstract Optional<TriggerStore> getTriggerStore();
    abstract TokenStore getTokenStore();
}
