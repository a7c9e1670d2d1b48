/*
 * Contract to restart location updates for a Request or to stop them.
 */
package com.calravik.retail.android.internal.notifications;

import com.calravik.retail.android.internal.util.Request;

public interface LocationUpdater {
    void restartLocationUpdates(Request request, boolean waitForReady);
    void stopLocationUpdates();
}
