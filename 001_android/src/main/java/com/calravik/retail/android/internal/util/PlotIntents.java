package com.calravik.retail.android.internal.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Action names and extra keys for the SDK's intents. Short plot.* names become per-app actions
 * through addNamespace, as numberOfNotificationHandlerRegistered does for OPEN_NOTIFICATION. Apps
 * register receivers for the public actions such as OPEN_NOTIFICATION, so changing those values
 * breaks existing app manifests.
 */
public final class PlotIntents {
    private PlotIntents() {
    }

    /**
     * Used to create namespaced strings like intent names
     */
    public static String addNamespace(Context context, String string) {
        // Example: package com.example.app with plot.OpenNotification gives
        // com.example.app.plot.OpenNotification. This keeps actions distinct between apps on one
        // device.
        return context.getPackageName() + '.' + string;
    }

    /**
     * Used to verify a OpenNotification event broadcast receiver has been registered in the app.
     */
    public static int numberOfNotificationHandlerRegistered(Context context) {
        // Counts receivers in this app that are registered for the namespaced open-notification
        // action.
        String intentActionName = addNamespace(context, OPEN_NOTIFICATION);

        Intent intent = new Intent(intentActionName);
        // Limits the query to this app's own receivers, so other packages declaring the same
        // action are not counted.
        intent.setPackage(context.getPackageName());

        PackageManager packageManager = context.getPackageManager();

        List<ResolveInfo> packages = packageManager.queryBroadcastReceivers(intent, PackageManager.GET_INTENT_FILTERS);
        // Zero means nothing in the app handles notification clicks.
        return packages.size();
    }

    /**
     * Tells the client to analyze the supplied NotificationTrigger objects and
     * return the subset of notifications that should be delivered back to the Plot Service.
     */
    public static final String LIST_NOTIFICATIONS = "plot.internal.list_notifications";

    /**
     * The client should use this intent to bring back the response on the LIST_NOTIFICATIONS request.
     */
    public static final String LIST_NOTIFICATIONS_RESPONSE = "plot.internal.list_notifications_response";

    /**
     * Tells the client to analyze the supplied Geotrigger objects and
     * return the subset of notifications that should be delivered back to the Plot Service.
     */
    public static final String LIST_GEOTRIGGERS = "plot.internal.list_geotriggers";

    /**
     * The client should use this intent to bring back the response on the LIST_GEOTRIGGERS request.
     */
    public static final String LIST_GEOTRIGGERS_RESPONSE = "plot.internal.list_notifications_geotriggers";

    /**
     * Requests the list of sent notifications.
     */
    public static final String LIST_SENT_NOTIFICATIONS = "plot.internal.list_sent_notifications";
    /**
     * The client should use this intent to bring back the response on a LIST_SENT_NOTIFICATIONS request.
     */
    public static final String LIST_SENT_NOTIFICATIONS_RESPONSE = "plot.internal.list_sent_notifications_response";

    /**
     * Requests the list of sent geotriggers.
     */
    public static final String LIST_SENT_GEOTRIGGERS = "plot.internal.list_sent_geotriggers";
    /**
     * The client should use this intent to bring back the response on a LIST_SENT_GEOTRIGGERS request.
     */
    public static final String LIST_SENT_GEOTRIGGERS_RESPONSE = "plot.internal.list_sent_geotriggers_response";

    /**
     * Instructs the service to clear the list of sent notifications.
     */
    public static final String CLEAR_SENT_NOTIFICATIONS = "plot.internal.clear_sent_notifications";

    /**
     * Instructs the service to clear the list of sent geotriggers.
     */
    public static final String CLEAR_SENT_GEOTRIGGERS = "plot.internal.clear_sent_geotriggers";

    /**
     * Triggers a response with information about the current service status.
     */
    public static final String DEBUG_GET_STATUS = "plot.internal.get_status";

    /**
     * Action carrying the answer to DEBUG_GET_STATUS.
     */
    public static final String DEBUG_GET_STATUS_RESPONSE = "plot.internal.get_status_response";

    /**
     * Triggers an immediate location and beacon request.
     */
    public static final String LOCATION_REQUEST = "plot.internal.location_request";


    /**
     * Will load up configuration and check service state,
     * starting it if needed.
     */
    public static final String START_SERVICE = "plot.internal.start_service";

    /**
     * Loads service configuration, sets up library,
     * and does other environment checks.
     */
    public static final String INIT_SERVICE = "plot.internal.init_service";

    /**
     * Shuts down and stops service.
     */
    public static final String STOP_SERVICE = "plot.internal.stop_service";

    /**
     * This is the intent used to communicate back that a locally generated (geofence/beacon) notification
     * has been clicked.
     */
    public static final String CLICKED_NOTIFICATION = "plot.internal.clicked_notification";

    /**
     * Intent to carry the watchdog messages.
     */
    public static final String WATCHDOG = "plot.internal.watchdog";

    /**
     * Intents used for GCM token refreshes and push messages.
     */
    public static final String GCM_REFRESH_TOKEN = "plot.internal.gcm_refresh";
    public static final String GCM_PUSH = "plot.internal.gcm_service";

    /**
     * Extra keys are used as written, without addNamespace.
     */
    public static final String EXTRA_COOLDOWN_PERIOD = "cooldown_period";

    public static final String EXTRA_PUBLIC_TOKEN = "public_token";
    public static final String EXTRA_ENABLE_ON_FIRST_RUN = "enable_on_first_run";
    public static final String EXTRA_ADVERTISER_ID = "advertiser_id";
    public static final String EXTRA_ADVERTISER_OPT_OUT = "advertiser_opt_out";

    public static final String EXTRA_PROPERTY = "property";

    public static final String EXTRA_SMALL_ICON = "small_icon";
    public static final String EXTRA_ACCENT_COLOR = "accent_color";

    /**
     * Use this intent string to register a broadcast receiver, that will handle a user click on an individual notification.
     */
    public static final String OPEN_NOTIFICATION = "plot.OpenNotification";

    /**
     * Extra key of the intents allowing to access the filterable notifications.
     */
    public static final String FILTERABLE_NOTIFICATIONS = "plot.FilterableNotifications";

    /**
     * Extra key of the intents allowing to access the handleable geotriggers.
     */
    public static final String HANDLEABLE_GEOTRIGGERS = "plot.HandleableGeotriggers";

    /**
     * This intent should be used to notify Plot SDK to display notifications in the tray.
     */
    public static final String SHOW_NOTIFICATIONS = "com.calravik.retail.android.plot.ShowNotifications";

    /**
     * This intent should be used to filter notifications before Plot SDK displays them.
     */
    public static final String FILTER_NOTIFICATIONS = "com.calravik.retail.android.plot.FilterNotifications";

    /**
     * This intent should be used to handle geotriggers.
     */
    public static final String HANDLE_GEOTRIGGERS = "com.calravik.retail.android.plot.HandleGeotriggers";

    /**
     * This intent should be used to tell Plot SDK which geotriggers have been handled.
     */
    public static final String MARK_GEOTRIGGERS_HANDLED = "com.calravik.retail.android.plot.MarkGeotriggersHandled";
}
