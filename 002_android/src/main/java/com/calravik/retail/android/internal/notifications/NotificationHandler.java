/*
 * Contract for reacting to fired triggers, for applying added and removed notifications and
 * geotriggers, and for clearing or showing notifications. onTriggerFired receives the location fix
 * together with its triggers, and the change callbacks take separate added and removed lists.
 */
package com.calravik.retail.android.internal.notifications;

import android.app.PendingIntent;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.storage.model.Trigger;

import java.util.List;

/** Handles fired triggers and changes to notifications and geotriggers. */
public interface NotificationHandler {
	void onTriggerFired(LocationFix fix, List<Trigger> triggers);
	void onNotificationsChanged(List<FilterableNotification> added, List<FilterableNotification> removed);
	void onGeotriggersChanged(List<Geotrigger> added, List<Geotrigger> removed);

	void clearNotifications();
	void showNotification(
		FilterableNotification fallbackNotification,
		PendingIntent pendingIntent,
		boolean debugMode,
		boolean alwaysNotify
	);
}
