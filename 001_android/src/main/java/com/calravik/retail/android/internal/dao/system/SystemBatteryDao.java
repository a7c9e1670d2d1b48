/*
 * Reports whether the battery is charging or full, read from the sticky battery-status broadcast.
 */
package com.calravik.retail.android.internal.dao.system;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.calravik.retail.android.internal.dao.BatteryDao;
import com.calravik.retail.android.internal.util.Logger;

public final class SystemBatteryDao implements BatteryDao {
	private final Context context;

	public SystemBatteryDao(Context context) {
		this.context = context;
	}

	@Override
	public boolean isPlugged() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// With a null receiver nothing is registered; the call only returns the last sticky
		// ACTION_BATTERY_CHANGED intent, or null if there is none.
		Intent batteryStatus = context.registerReceiver(null, filter);
		if (batteryStatus == null) {
			return false;
		}

		// Are we charging / charged?
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		// A missing status extra yields -1, which matches neither state and so reads as unplugged.
		boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
						|| status == BatteryManager.BATTERY_STATUS_FULL;

		Logger.debug("Plot/SystemBatteryDao", "IsPlugged: %b ", isCharging);
		return isCharging;
	}
}
