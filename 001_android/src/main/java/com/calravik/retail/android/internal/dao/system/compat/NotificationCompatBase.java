package com.calravik.retail.android.internal.dao.system.compat;

/**
 * Base types shared by the notification compat classes.
 */
public class NotificationCompatBase {
    /**
     * A notification action.
     */
    public abstract static class Action {
    }
}
