/*
 * When the instance ID token is refreshed, starts PlotBackgroundService with the same
 * package-prefixed gcm_service action used by SyncGcmListenerService for forwarded messages, but
 * with no extras attached.
 */
package com.calravik.retail.android;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.calravik.retail.android.internal.util.IntentNames;

/**
 * Service that notifies the PlotBackgroundService when the instance ID token is refreshed.
 */
public class SyncInstanceIDListenerService extends InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
        String gcmServiceAction = IntentNames.prefixWithPackageName(this, "plot.internal.gcm_service");
        Intent service = new Intent(this, PlotBackgroundService.class);
        service.setAction(gcmServiceAction);
        startService(service);
    }
}
