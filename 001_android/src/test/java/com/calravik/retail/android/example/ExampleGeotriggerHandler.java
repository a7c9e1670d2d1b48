/*
 * Returns, in input order, the geotriggers whose data string contains "zone" anywhere. All others
 * are left out, and an empty input gives an empty list.
 */
package com.calravik.retail.android.example;

import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.GeotriggerHandlerReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * The example app's geotrigger handler: handles the geotriggers that carry a zone.
 */
public class ExampleGeotriggerHandler extends GeotriggerHandlerReceiver {
    @Override
    public List<Geotrigger> handleGeotriggers(List<Geotrigger> geotriggers) {
        List<Geotrigger> handled = new ArrayList<>();
        for (Geotrigger geotrigger : geotriggers) {
            if (geotrigger.getData().contains("zone")) {
                handled.add(geotrigger);
            }
        }
        return handled;
    }
}
