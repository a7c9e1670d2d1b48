/*
 * Declares how the next location update time is computed from an optional last known location,
 * plus a minimum update time.
 */
package com.calravik.retail.android.internal.service;

import android.location.Location;

import com.calravik.retail.android.internal.util.Option;

public interface CalculationService
{
	/**
	* Returns when the next location update should take place, given the last known location.
	**/
	public double calculateNextUpdate(Option<Location> lastKnownLocation);

	public double getMinimumUpdateTime();
}
