/*
 * Declares the read-only view of a notification trigger: its message text and a handler type
 * string, which getHandlerType returns as one of the three constants below.
 */
package com.calravik.retail.android;

/**
 * Represents notification triggers in Plot.
 */
public interface NotificationTrigger extends BaseTrigger {
    /**
     * Get the notification message for this trigger.
     *
     * @return The notification message for this trigger.
     */
    String getMessage();

    /**
     * Get the internal handler type for the notification.
     *
     * @return One of the HANDLER_TYPE_ constants.
     */
    String getHandlerType();

    static final String HANDLER_TYPE_REGULAR = "regular";
    static final String HANDLER_TYPE_LANDING_PAGE = "landingPage";
    static final String HANDLER_TYPE_APP_LINK = "appLink";
}
