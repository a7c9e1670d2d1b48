/*
 * Holds one mutable status string, which starts at STATUS_OK.
 */
package com.calravik.retail.android.internal.service;

public class ServiceStatus {
    public static String STATUS_OK = "OK";

    public static String STATUS_LOCATION_UPDATE_FAILED = "LOCATION_UPDATE_FAILED";

    public static String STATUS_DATA_UPDATE_FAILED = "DATA_UPDATE_FAILED";

    /**
     * setStatus accepts any string, not only the three constants above.
     */
    private String status = STATUS_OK;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
