/*
 * Declares the contract for refreshing the location and rescheduling the next update, and for
 * interrupting a pending wait.
 */
package com.calravik.retail.android.internal.service;

import com.calravik.retail.android.internal.util.Callback;

public interface LocationService {
    void updateLocationAndReschedule(Callback callback, boolean launchedFromBroadcastReceiver);

    void updateLocationAndReschedule(Callback callback);

    /**
     * Interrupts the waiting on location update.
     */
    void interruptUpdateTimer();
}
