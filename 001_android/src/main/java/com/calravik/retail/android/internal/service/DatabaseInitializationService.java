package com.calravik.retail.android.internal.service;

/**
 * Runs jobs once the database has been initialized.
 */
public interface DatabaseInitializationService {
    /**
     * Schedules a callback to be run after database initialization is complete.
     */
    void doWhenInitialized(DatabaseInitializationCompleteCallback callback);

    /**
     * Same as doWhenInitialized but will not start the service if it is not started yet.
     */
    void doWhenInitializedWithoutStarting(DatabaseInitializationCompleteCallback callback);

    /**
     * Whether scheduled callbacks are still waiting to be run.
     */
    boolean hasPendingWork();
}
