/*
 * Declares a single boolean query, isPlugged, for whether the device is plugged in.
 */
package com.calravik.retail.android.internal.dao;

public interface BatteryDao {
	boolean isPlugged();
}
