package com.calravik.retail.android.internal.util;

import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.internal.model.Notification;

/**
 * Geotrigger counterpart of FilterableNotificationFactory, without styling parameters.
 */
public interface GeotriggerFactory {
    Geotrigger create(Notification notification, String campaignId);

    boolean isTestNotification(Geotrigger notification);
}
