package com.calravik.retail.android.internal.service;

/**
 * Called when completed updating the database.
 */

public interface DatabaseInitializationCompleteCallback {
    /**
     * Takes no arguments and reports no status.
     */
    void onUpdateComplete();
}
