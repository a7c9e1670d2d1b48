package com.calravik.retail.android.internal.model;

/**
 * Constants representing the trigger type that caused a notification.
 */
public class NotificationTriggerTypes {
    public static final String ENTER = "enter";
    public static final String EXIT = "exit";
    public static final String DWELLING = "dwelling";

    /**
     * Blocks instantiation; the class holds only constants.
     */
    private NotificationTriggerTypes() {
    }
}
