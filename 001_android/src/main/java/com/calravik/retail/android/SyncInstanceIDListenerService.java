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
     * Sends the same action as push messages but with no extras, so the background service
     * receives both through one entry point.
     */
    @Override
    public void onTokenRefresh() {
        String intentAction = PlotIntents.addNamespace(this, "plot.internal.gcm_service");
        Intent intent = new Intent(this, PlotBackgroundService.class);
        intent.setAction(intentAction);
        startService(intent);
    }

}
