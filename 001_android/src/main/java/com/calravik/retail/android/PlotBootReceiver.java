/*
 * Initializes Plot for an incoming broadcast and starts its background service if tracking is
 * enabled, through Plot.initAndStartWhenEnabled. Only an airplane-mode change is inspected:
 * switching it on is ignored, and switching it off also forces a location update. Exceptions are
 * logged, not thrown out of onReceive.
 */
package com.calravik.retail.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.util.Logger;

public final class PlotBootReceiver extends BroadcastReceiver {
     private static final String LOG_TAG = "Plot/PlotBootReceiver";

     @Override
     public final void onReceive(Context context, Intent intent) {
          try {
               boolean forceLocationUpdate = false;
               if(Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(intent.getAction())) {
                    // The "state" extra is true when airplane mode was turned on. A missing extra
                    // defaults to false and is treated as turning it off.
                    boolean enabled = intent.getBooleanExtra("state", false);
                    if(enabled){
                         Logger.debug(LOG_TAG, "Ignoring change for ENABLING airplane mode");

                         return;
                    } else {
                         Logger.debug(LOG_TAG, "Change for DISABLING airplane mode");
                         forceLocationUpdate = true;
                    }
               }

               Logger.debug(LOG_TAG, "Called with intent action: " + (intent != null ? intent.getAction() : null));

               Plot.initAndStartWhenEnabled(context, forceLocationUpdate);
          } catch (Exception e) {
               Logger.publicErrorWithThrowable(context, LOG_TAG, "Unhandled exception in onReceive", e);
          }
     }
}
