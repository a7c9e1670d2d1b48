/*
 * Lets callers reach the underlying platform builder directly and also obtain the finished
 * Notification.
 */
package com.calravik.retail.android.internal.dao.system.compat;

import android.app.Notification;

/**
 * Provides access to a Notification.Builder.
 */
public interface NotificationBuilderWithBuilderAccessor {
    Notification.Builder getBuilder();
    Notification build();
}
