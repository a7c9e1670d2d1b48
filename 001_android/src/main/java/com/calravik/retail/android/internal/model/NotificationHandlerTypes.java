package com.calravik.retail.android.internal.model;

/**
 * String tags for notification handlers. The private constructor blocks instantiation.
 */
public class NotificationHandlerTypes {
    /** The given notification is a Landing Page notification. */
    public static final String LANDINGPAGE = "landingPage";

    /** The given notification is a Geotrigger notification. */
    public static final String GEOTRIGGER = "geotrigger";

    /** The given notification is a Applink notification. */
    public static final String APPLINK = "applink";

    private NotificationHandlerTypes() {
    }
}
