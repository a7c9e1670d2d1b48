/*
 * Declares one method that returns the device identifier as a string.
 */
package com.calravik.retail.android.internal.dao;

public interface DeviceIdDao {
  String getDeviceId();
}
