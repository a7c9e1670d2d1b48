/*
 * Abstract converter that turns a loaded PlotConfiguration into a PlotApi.
 */
package com.calravik.retail.android;

abstract class ConfigurationMapper {
    abstract PlotApi fromConfiguration(PlotConfiguration plotConfiguration);
}
