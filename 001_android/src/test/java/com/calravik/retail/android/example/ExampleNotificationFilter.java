/*
 * Keeps, in input order, the notifications whose message does not start with "Drop" and prefixes
 * each kept message with "Filtered: ". For example, "Drop this" is removed and "Sale" comes back
 * as "Filtered: Sale".
 */
package com.calravik.retail.android.example;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.NotificationFilterReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * The example app's notification filter: drops what starts with "Drop" and marks what it keeps.
 */
public class ExampleNotificationFilter extends NotificationFilterReceiver {
    @Override
    public List<FilterableNotification> filterNotifications(List<FilterableNotification> notifications) {
        List<FilterableNotification> kept = new ArrayList<>();
        for (FilterableNotification notification : notifications) {
            if (!notification.getMessage().startsWith("Drop")) {
                // setMessage changes the object that was passed in, so the caller's notification
                // carries the prefix too.
                notification.setMessage("Filtered: " + notification.getMessage());
                kept.add(notification);
            }
        }
        return kept;
    }
}
