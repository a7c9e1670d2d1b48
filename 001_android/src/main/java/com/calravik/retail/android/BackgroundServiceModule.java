/*
 * Groups the accessors for the background layer's storage objects (UUIDs, events, clock, sent
 * triggers, settings, pending intents, GCM) and for its services (matching, location, watchdog,
 * notification, database initialization, phone state). The class is package-private and has no
 * fields, so the subclass alone decides which instance each accessor returns and how long it
 * lives.
 */
package com.calravik.retail.android;

import com.calravik.retail.android.internal.dao.ClockDao;
import com.calravik.retail.android.internal.dao.EventDao;
import com.calravik.retail.android.internal.dao.InternalSettingsDao;
import com.calravik.retail.android.internal.dao.PendingIntentDao;
import com.calravik.retail.android.internal.dao.SentTriggersDao;
import com.calravik.retail.android.internal.dao.UUIDDao;
import com.calravik.retail.android.internal.dao.gcm.GcmDao;
import com.calravik.retail.android.internal.service.DatabaseInitializationService;
import com.calravik.retail.android.internal.service.LocationService;
import com.calravik.retail.android.internal.service.MatchingService;
import com.calravik.retail.android.internal.service.NotificationService;
import com.calravik.retail.android.internal.service.PhoneStateService;
import com.calravik.retail.android.internal.service.WatchdogService;
import com.calravik.retail.android.internal.util.Option;

/**
 * Provides the dependencies for services running in the background
 * (independent of the UI thread).
 *
 * This module does not provide any implementations of its own; subclasses
 * expose the configured implementations.
 */
abstract class BackgroundServiceModule {
    abstract UUIDDao getUUIDDao();
    abstract EventDao getEventDao();
    abstract ClockDao getClockDao();
    abstract SentTriggersDao getSentTriggersDao();

    abstract MatchingService getMatchingService();

    abstract LocationService getLocationService();
    abstract WatchdogService getWatchdogService();

    /**
     * The only accessor wrapped in Option, so callers get the wrapper rather than a GcmDao
     * directly and must unwrap it before use.
     */
    abstract Option<GcmDao> getGcmDao();

    abstract InternalSettingsDao getInternalSettingsDao();
    abstract NotificationService getNotificationService();

    abstract DatabaseInitializationService getDatabaseInitializationService();
    abstract PhoneStateService getPhoneStateService();
    /**
     * Named getIntentDao although its return type is PendingIntentDao.
     */
    abstract PendingIntentDao getIntentDao();
}
