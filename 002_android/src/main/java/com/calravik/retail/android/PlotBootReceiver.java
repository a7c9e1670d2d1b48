/*
 * Broadcast receiver that calls Plot.initializeWithFlag for each broadcast it gets, except when
 * airplane mode has just been switched on. The flag is true only when airplane mode was just
 * switched off, and exceptions are logged instead of thrown.
 */
package com.calravik.retail.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.util.Logger;

public final class PlotBootReceiver extends BroadcastReceiver {
  private static final String LOG_TAG = "Plot/PlotBootReceiver";
  
  public void onReceive(Context context, Intent intent) {
    try {
      boolean shouldInitializeLocationpermission = false;
  
      if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(intent.getAction())) {
        // A true state extra means airplane mode has turned on; a missing extra counts as off.
        boolean state = intent.getBooleanExtra("state", false);
        
        if (state) {
          // Airplane mode is now enabled. Do nothing.
          return;
        }

        // Airplane mode was disabled.
        shouldInitializeLocationpermission = true;
      }
      
      Plot.initializeWithFlag(context, shouldInitializeLocationpermission);
    } catch (Exception e) {
      Logger.logError(context, LOG_TAG, "Unhandled exception in onReceive", e);
    }
  }
}
