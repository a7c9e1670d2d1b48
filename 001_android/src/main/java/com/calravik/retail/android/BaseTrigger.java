/*
 * Read-only contract for a trigger's position, firing kind and region type, with the string values
 * that getTrigger and getRegionType return.
 */
package com.calravik.retail.android;

public interface BaseTrigger {

	String getId();

	String getMatchId();

	String getData();

	double getGeofenceLatitude();

	double getGeofenceLongitude();

	String getTrigger();

	int getDwellingMinutes();

	int getMatchRange();

	String getRegionType();

	String TRIGGER_ENTER = "enter";
	String TRIGGER_EXIT = "exit";
	String TRIGGER_DWELLING = "dwelling";
	String REGION_TYPE_GEOFENCE = "geofence";
	String REGION_TYPE_BEACON = "beacon";
}
