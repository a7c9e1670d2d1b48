/*
 * Receives GCM messages and forwards to PlotBackgroundService only those that come from a topic
 * and carry a plot key. It forwards them as a started-service intent whose action is the
 * package-prefixed gcm_service name and whose extras are the whole message bundle.
 */
package com.calravik.retail.android;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.calravik.retail.android.internal.util.IntentNames;

public class SyncGcmListenerService extends GcmListenerService {
	@Override
	public void onMessageReceived(String from, Bundle data) {
		if (isPlotMessage(from, data)) {
			// Forward the message to the background service
			String gcmServiceAction = IntentNames.prefixWithPackageName(this, "plot.internal.gcm_service");
			Intent service = new Intent(gcmServiceAction, null, this, PlotBackgroundService.class);
			service.setAction(gcmServiceAction);
			service.putExtras(data);
			startService(service);
		}
	}

	private static boolean isPlotMessage(String from, Bundle data) {
		// Non-topic senders, null bundles and topic messages without a plot key are ignored, e.g.
		// a message from "/topics/x" that has a plot key is forwarded.
		return from != null && from.startsWith("/topics/") && data != null && data.containsKey("plot");
	}
}
