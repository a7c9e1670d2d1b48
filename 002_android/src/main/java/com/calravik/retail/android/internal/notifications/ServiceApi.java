/*
 * Client-side contract for controlling the background service: starting, stopping and initializing
 * it; pushing settings such as the token, cooldown, advertiser id, segmentation properties, icon
 * and accent colour; querying loaded and sent triggers; and recording when location services were
 * last requested. ServiceClient implements it by sending intents to the service.
 */
package com.calravik.retail.android.internal.notifications;

import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.NotificationTrigger;
import com.calravik.retail.android.PlotConfiguration;
import com.calravik.retail.android.SentGeotrigger;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;

public interface ServiceApi {
	void start();

	void stop();

	boolean isEnabled();

	void initialize(PlotConfiguration configuration);

	void setCooldownPeriod(int cooldownPeriod);

	void setPublicToken(String publicToken);

	void sendDebugLog();

	void setAdvertiserId(String advertiserId, boolean optOut);

	void setSegmentationProperty(String key, String value);

	void setSmallIcon(String smallIcon);

	void setAccentColor(String accentColor);

	Collection<NotificationTrigger> getNotificationTriggers();

	Collection<Geotrigger> getGeotriggers();

	void setLastTimeLocationServicesRequested(long time);

	Option<Long> getLastTimeLocationServicesRequested();

	void forceLocationUpdate();

	Collection<SentNotification> getSentNotifications();

	Collection<SentGeotrigger> getSentGeotriggers();

	void clearSentGeotriggers();

	void clearSentNotifications();
}
