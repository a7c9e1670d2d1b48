package com.calravik.retail.android;

import java.util.List;

/**
 * Implemented by the app's service (a subclass of GeotriggerHandlerReceiver) that handles
 * geotriggers.
 */
public interface GeotriggerHandler {
    /**
     * Returns the geotriggers that were handled.
     */
    List<Geotrigger> handleGeotriggers(List<Geotrigger> geotriggers);
}
