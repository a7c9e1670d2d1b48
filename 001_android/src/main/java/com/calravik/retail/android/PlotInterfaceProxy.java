/*
 * Holds calls meant for a Plot implementation until one is attached, then replays them in arrival
 * order and forwards later calls straight through. Each void command is wrapped as a PlotOperation
 * and handed to performActionWhenInitialized, which appends it to the queue while queueActions is
 * true and otherwise runs it at once. setTarget stores the target and then calls emptyQueue.
 * emptyQueue drains the queue and turns queueActions off only when it finds the queue empty.
 * Queries are never queued: the collection getters return an empty list and isEnabled returns
 * false until a target exists, while the location-services timestamp accessors throw
 * IllegalStateException.
 */
package com.calravik.retail.android;

import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

/**
 * Proxy shielding access to Plot instance, which may or may not be initialized.
 *
 * If the wrapped instance is already initialized, methods are directly delegated to it.
 *
 * If the instance is not yet initialized, calls are put to a queue and delegated when the
 * instance is initialized.
 */
class PlotInterfaceProxy implements PlotInterface {

    /**
     * Guards queue, queueActions and the one-time assignment of target; operations are always run
     * after this lock is released, so a slow target call never blocks other callers.
     */
    private final Object lock = new Object();

    /**
     * volatile so that the unlocked null checks in isEnabled and the getters see a target assigned
     * by setTarget on another thread.
     */
    private volatile PlotInterface target = null;
    /**
     * Stays true while emptyQueue is still draining, so commands that arrive mid-drain are
     * appended behind earlier ones instead of overtaking them; read and written only under lock.
     */
    private boolean queueActions = true;
    private LinkedList<PlotOperation> queue = new LinkedList<>();
    private static final String LOG_TAG = "Plot/PlotInterfaceProxy";

    /**
     * May be called only once; a second call throws IllegalStateException whatever the argument.
     */
    public void setTarget(PlotInterface plot) {
        synchronized (lock) {
            if (target != null) {
                throw new IllegalStateException("Target already set");
            }

            target = plot;
            Logger.debug(LOG_TAG, "Plot initialized");
        }
        // Runs after the lock is released because emptyQueue takes the lock itself for each
        // operation and runs the operations unlocked.
        emptyQueue();
    }

    private void emptyQueue() {
        PlotOperation op;

        // Each pass removes one operation under the lock and runs it unlocked; the pass that finds
        // the queue empty is also the one that switches queueActions off, so every queued
        // operation has finished before direct calls begin and nothing added meanwhile is
        // stranded.
        do {

            // Reset each pass so that a pass finding the queue empty ends the loop.
            op = null;

            synchronized (lock) {
                if (queue.isEmpty()) {
                    queueActions = false;
                } else {
                    op = queue.removeFirst();
                }
            }

            if (op != null) {
                op.run(target);
            }
        } while (op != null);
    }

    /**
     * The queue-or-run decision is made under the lock, but a direct run happens on the caller's
     * thread after the lock is released.
     */
    private void performActionWhenInitialized(PlotOperation op) {
        boolean performNow = false;
        synchronized (lock) {
            if (queueActions) {
                queue.add(op);
            } else {
                performNow = true;
            }
        }

        if (performNow) {
            op.run(target);
        }
    }

    public void enable() {
        performActionWhenInitialized(new PlotOperation() {
            @Override
            public void run(PlotInterface p) {
                p.enable();
            }
        });
    }

    public void disable() {
        performActionWhenInitialized(new PlotOperation() {
            @Override
            public void run(PlotInterface p) {
                p.disable();
            }
        });
    }

    /**
     * Not queued, because the caller needs an answer now; reports false until a target exists.
     */
    public boolean isEnabled() {
        if (target == null) {
            return false;
        }

        return target.isEnabled();
    }

    /**
     * The argument is captured in the operation, so a queued call later applies the value given at
     * call time.
     */
    public void setCooldownPeriod(final int cooldownPeriod) {
        performActionWhenInitialized(new PlotOperation() {
            @Override
            public void run(PlotInterface p) {
                p.setCooldownPeriod(cooldownPeriod);
            }
        });
    }

    @Override
    public void setPublicToken(final String publicKey) {
        performActionWhenInitialized(new PlotOperation() {
            @Override
            public void run(PlotInterface p) {
                p.setPublicToken(publicKey);
            }
        });
    }

    @Override
    public void mailDebugLog() {
        performActionWhenInitialized(new PlotOperation() {
            @Override
            public void run(PlotInterface p) {
                p.mailDebugLog();
            }
        });
    }

    @Override
    public void setAdvertisingId(final String id, final boolean optOut) {
        performActionWhenInitialized(new PlotOperation() {
            @Override
            public void run(PlotInterface p) {
                p.setAdvertisingId(id, optOut);
            }
        });
    }

    @Override
    public void setSegmentationProperty(final String property, final String value) {
        performActionWhenInitialized(new PlotOperation() {
            @Override
            public void run(PlotInterface p) {
                p.setSegmentationProperty(property, value);
            }
        });
    }

    @Override
    public void setNotificationSmallIcon(final String smallIconName) {
        performActionWhenInitialized(new PlotOperation() {
            @Override
            public void run(PlotInterface p) {
                p.setNotificationSmallIcon(smallIconName);
            }
        });
    }

    @Override
    public void setNotificationAccentColor(final String accentColorName) {
        performActionWhenInitialized(new PlotOperation() {
            @Override
            public void run(PlotInterface p) {
                p.setNotificationAccentColor(accentColorName);
            }
        });
    }

    /**
     * Returns Collections.emptyList(), which is immutable, instead of waiting for initialization.
     */
    @Override
    public Collection<Geotrigger> getLoadedGeotriggers() {
        if (target != null) {
            return target.getLoadedGeotriggers();
        }

        return Collections.emptyList();
    }

    @Override
    public Collection<NotificationTrigger> getLoadedNotifications() {
        if (target != null) {
            Logger.debug(LOG_TAG, "Retrieving loaded notifications");
            return target.getLoadedNotifications();
        }

        return Collections.emptyList();
    }

    @Override
    public Collection<SentGeotrigger> getSentGeotriggers() {
        if (target != null) {
            Logger.debug(LOG_TAG, "Retrieving sent geotriggers");
            return target.getSentGeotriggers();
        }

        return Collections.emptyList();
    }

    @Override
    public Collection<SentNotification> getSentNotifications() {
        if (target != null) {
            Logger.debug(LOG_TAG, "Retrieving sent notifications");
            return target.getSentNotifications();
        }

        return Collections.emptyList();
    }

    /**
     * Unlike the collection getters, this has no default and throws IllegalStateException before
     * setTarget.
     */
    @Override
    public Option<Long> getLastTimeLocationServicesRequested() {
        if (target != null) {
            return target.getLastTimeLocationServicesRequested();
        }

        throw new IllegalStateException("Initialization not complete");
    }

    /**
     * Not queued: before setTarget the value is rejected with IllegalStateException rather than
     * stored for later.
     */
    @Override
    public void setLastTimeLocationServicesRequested(long locationServicesRequested) {
        if (target != null) {
            target.setLastTimeLocationServicesRequested(locationServicesRequested);
            return;
        }

        throw new IllegalStateException("Initialization not complete");
    }

    public void clearSentGeotriggers() {
        performActionWhenInitialized(new PlotOperation() {
            @Override
            public void run(PlotInterface p) {
                p.clearSentGeotriggers();
            }
        });
    }

    public void clearSentNotifications() {
        performActionWhenInitialized(new PlotOperation() {
            @Override
            public void run(PlotInterface p) {
                p.clearSentNotifications();
            }
        });
    }

    public void forceLocationUpdate() {
        performActionWhenInitialized(new PlotOperation() {
            @Override
            public void run(PlotInterface p) {
                p.forceLocationUpdate();
            }
        });
    }

    /**
     * One deferred call against the Plot instance; each proxy method builds one that captures its
     * own arguments.
     */
    private interface PlotOperation {
        void run(PlotInterface p);
    }

}
