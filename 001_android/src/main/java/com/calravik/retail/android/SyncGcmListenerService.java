/*
 * Receives GCM messages and forwards only Plot topic pushes to PlotBackgroundService as an
 * explicit intent that carries the message's extras; any other message is only logged.
 */
package com.calravik.retail.android;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.PlotIntents;

/**
 * Listener to retrieve GcmListenerService messages and hand them off to the Plot background
 * service.
 *
 */
public class SyncGcmListenerService extends GcmListenerService {

    private static final String LOG_TAG = "Plot/GcmListenerDao";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        if (isPlotPushNotification(from, data)) {
            Logger.debug(LOG_TAG, "Received QuickSync notifications.");
            // The action string comes from PlotIntents.addNamespace with this context, and the
            // same value is given to the constructor and to setAction.
            String intentAction = PlotIntents.addNamespace(this, "plot.internal.gcm_service");
            Intent pushReceived = new Intent(intentAction, null, this, PlotBackgroundService.class);
            pushReceived.setAction(intentAction);
            // Copies the whole GCM bundle, including the "plot" key checked below, so the
            // background service receives the original payload.
            pushReceived.putExtras(data);
            startService(pushReceived);
        } else {
            Logger.debug(LOG_TAG, "Non-topic GCM message received from: " + from);
        }
    }

    /**
     * True only if the sender starts with "/topics/" and the bundle has a "plot" key; for example
     * "/topics/x" with that key passes, a non-topic sender fails, and a null sender or bundle
     * gives false through short-circuiting without a NullPointerException.
     */
    private boolean isPlotPushNotification(String from, Bundle data) {
        return from != null && from.startsWith("/topics/") &&
                data != null && data.containsKey("plot");
    }

}
