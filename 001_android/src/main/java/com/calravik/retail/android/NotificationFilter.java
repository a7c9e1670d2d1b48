package com.calravik.retail.android;

import java.util.List;

/**
 * Implemented by the app's service (a subclass of NotificationFilterReceiver) that filters or
 * changes notifications before they are shown.
 */
public interface NotificationFilter {
    /**
     * Returns the notifications that may be shown.
     */
    List<FilterableNotification> filterNotifications(List<FilterableNotification> notifications);
}
