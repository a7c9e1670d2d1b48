package com.calravik.retail.android.internal.util;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.internal.model.Notification;

/**
 * Builds the public FilterableNotification from an internal Notification plus campaign id and
 * styling.
 */
public interface FilterableNotificationFactory {
    FilterableNotification create(Notification notification, String campaignId, int color, int smallIcon);

    boolean isTestNotification(FilterableNotification notification);
}
