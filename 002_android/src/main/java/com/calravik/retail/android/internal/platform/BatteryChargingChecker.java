/*
 * Reports whether the device is plugged in by reading the last battery-changed broadcast, counting
 * both the charging and the full status as charging.
 */
package com.calravik.retail.android.internal.platform;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.calravik.retail.android.internal.storage.ChargingChecker;

public final class BatteryChargingChecker implements ChargingChecker {
    private final Context context;

    public BatteryChargingChecker(final Context context) {
        this.context = context;
    }

    @Override
    public boolean isCharging() {
        final IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver subscribes to nothing; it only returns the current sticky
        // battery intent, or null when there is none.
        final Intent batteryStatus = context.registerReceiver(null, ifilter);

        if (batteryStatus == null) {
            return false;
        }

        final int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        final boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;

        return isCharging;
    }
}
