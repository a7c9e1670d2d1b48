/*
 * Declares the collaborators that a concrete subclass must supply: a watchdog scheduler,
 * notification and event stores, a clock, pending-intent creation, location updates, notification
 * handling, sent history, state reporting, identifiers, listeners, settings and an optional
 * pub/sub client. Callers get each dependency through this one object instead of building it
 * themselves.
 */
package com.calravik.retail.android;

import com.calravik.retail.android.internal.notifications.ListenerRegistry;
import com.calravik.retail.android.internal.notifications.LocationUpdater;
import com.calravik.retail.android.internal.notifications.NotificationHandler;
import com.calravik.retail.android.internal.notifications.NotificationStore;
import com.calravik.retail.android.internal.notifications.StateReporter;
import com.calravik.retail.android.internal.notifications.WatchdogScheduler;
import com.calravik.retail.android.internal.storage.Clock;
import com.calravik.retail.android.internal.storage.EventStore;
import com.calravik.retail.android.internal.storage.IdentifierStore;
import com.calravik.retail.android.internal.storage.PendingIntentFactory;
import com.calravik.retail.android.internal.storage.SentHistory;
import com.calravik.retail.android.internal.storage.SettingsStore;
import com.calravik.retail.android.internal.storage.pubsub.PubSubClient;
import com.calravik.retail.android.internal.util.Optional;

/**
 * The class holds no state. Whether a getter returns a new object or a shared one is decided
 * entirely by the subclass.
 */
abstract class ComponentProvider {
    abstract WatchdogScheduler getWatchdogScheduler();
    abstract NotificationStore getNotificationStore();
    abstract Clock getClock();
    abstract PendingIntentFactory getPendingIntentFactory();
    abstract LocationUpdater getLocationUpdater();
    abstract NotificationHandler getNotificationHandler();
    abstract SentHistory getSentHistory();
    abstract StateReporter getStateReporter();
    abstract IdentifierStore getIdentifierStore();
    abstract ListenerRegistry getListenerRegistry();
    abstract SettingsStore getSettingsStore();
    /**
     * The pub/sub client is the only component wrapped in Optional, so callers must handle it being
     * absent.
     */
    abstract Optional<PubSubClient> getPubSub();
    /**
     * Unlike getPubSub, this getter and all the others return the component directly, with no
     * Optional wrapper.
     */
    abstract EventStore getEventStore();
}
