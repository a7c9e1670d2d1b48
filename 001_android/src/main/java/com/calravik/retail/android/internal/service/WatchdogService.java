/*
 * Declares a start, watch and stop lifecycle for a watchdog given Callback objects.
 */
package com.calravik.retail.android.internal.service;

import com.calravik.retail.android.internal.util.Callback;

public interface WatchdogService {
    void start();

    void watch(Callback callback);

    void stop();
}
