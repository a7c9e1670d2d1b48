/*
 * Supplies the PlotInterface for a given PlotConfiguration.
 */
package com.calravik.retail.android;

abstract class InterfaceModule {
    abstract PlotInterface getPlotInterface(PlotConfiguration plotConfiguration);
}
