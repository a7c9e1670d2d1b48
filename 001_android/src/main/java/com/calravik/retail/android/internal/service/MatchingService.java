/*
 * Declares the matching contract. It checks a location and a beacon list for matches, shows
 * notifications and marks geotriggers handled (each call taking two lists), opens a clicked
 * notification with a PendingIntent and flags, and clears notifications.
 */
package com.calravik.retail.android.internal.service;

import android.app.PendingIntent;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.internal.dao.beacon.RangedBeacon;
import com.calravik.retail.android.internal.model.LocationWithAccuracy;

import java.util.List;

public interface MatchingService {
    void checkForMatches(final LocationWithAccuracy location, final List<RangedBeacon> beacons);

    void showFilteredNotifications(List<FilterableNotification> notifications, List<FilterableNotification> filteredNotifications);

    void markHandledGeotriggers(List<Geotrigger> geotriggers, List<Geotrigger> handledGeotriggers);

    void openNotification(FilterableNotification notification, PendingIntent resultPendingIntent, boolean startTargetActivity, boolean conversionTracking);

    void clearNotifications();
}
