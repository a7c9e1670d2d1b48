package com.calravik.retail.android;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.calravik.retail.android.internal.util.PlotIntents;

/**
 * Listener to retrieve InstanceIDListenerService messages and hand them off to the Plot background
 * service.
 *
 */
public class SyncInstanceIDListenerService extends InstanceIDListenerService {

    /**
     * Asks the background service to register the new token.
     */
    @Override
    public void onTokenRefresh() {
        String intentAction = PlotIntents.addNamespace(this, "plot.internal.gcm_refresh");
        Intent intent = new Intent(this, PlotBackgroundService.class);
        intent.setAction(intentAction);
        startService(intent);
    }

}
