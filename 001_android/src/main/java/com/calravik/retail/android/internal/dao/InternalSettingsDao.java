/*
 * Declares the internal settings store. Almost every getter returns an Option, so an unset value
 * can be told apart from a stored one. It holds service state, identity and token values, update
 * timestamps and intervals, app and device details, cooldown settings, beacon data, advertising
 * data, segmentation properties, notification appearance, handler flags, and a force-update flag.
 */
package com.calravik.retail.android.internal.dao;

import com.calravik.retail.android.internal.model.LocationWithAccuracy;
import com.calravik.retail.android.internal.util.Option;

import java.util.Map;

public interface InternalSettingsDao {
  Option<Boolean> isServiceEnabled();

  void setServiceEnabled(boolean value);

  Option<String> getDeviceId();

  void setDeviceId(String value);

  Option<String> getPublicToken();

  void setPublicToken(String value);

  Option<Long> getUpdateNotificationsTimestamp();

  void setUpdateNotificationsTimestamp(long value);

  Option<LocationWithAccuracy> getUpdateNotificationsLocation();

  void setUpdateNotificationsLocation(LocationWithAccuracy value);

  Option<Integer> getUpdateNotificationsDisplacementTrigger();

  void setUpdateNotificationsDisplacementTrigger(int value);

  Option<Integer> getSuspendInterval();

  /**
   * Unlike most setters here, this one takes an Option, so a caller can pass an empty value as
   * well as a number. The same holds for store events, cooldown override, beacon notification
   * version and beacon UUID.
   */
  void setSuspendInterval(Option<Integer> basePeriod);

  Option<Boolean> getStoreEvents();

  void setStoreEvents(Option<Boolean> enabled);

  Option<Integer> getMinimumUpdateNotificationsInterval();

  void setMinimumUpdateNotificationsInterval(int minimumUpdateInterval);

  Option<Long> getUpdateLocationTimestamp();

  void setUpdateLocationTimestamp(long value);

  Option<Boolean> locationServicesEnabled();

  void setLocationServicesEnabled(boolean value);

  Option<String> getAppName();

  void setAppName(String appName);

  Option<String> getAppVersion();

  void setAppVersion(String appVersion);

  Option<String> getPlatform();

  void setPlatform(String platform);

  Option<String> getPlatformVersion();

  void setPlatformVersion(String platformVersion);

  Option<String> getFramework();

  void setFramework(String framework);

  Option<String> getFrameworkVersion();

  void setFrameworkVersion(String frameworkVersion);

  Option<String> getHardwareManufacturer();

  void setHardwareManufacturer(String hardwareManufacturer);

  Option<String> getHardwareModel();

  void setHardwareModel(String hardwareModel);

  Option<String> getPlotVersion();

  void setPlotVersion(String plotVersion);

  Option<Integer> getCooldownPeriod();

  void setCooldownPeriod(int cooldownPeriod);

  Option<Integer> getCooldownPeriodOverride();

  void setCooldownPeriodOverride(Option<Integer> cooldownPeriod);

  /**
   * This getter has no matching setter, so its value comes from the implementation and not from a
   * direct write. The stored inputs to compare it with are getCooldownPeriod and
   * getCooldownPeriodOverride.
   */
  Option<Integer> getEffectiveCooldownPeriod();

  Option<Long> getLastMatchTimestamp();

  void setLastMatchTimestamp(long value);

  Option<Long> getBeaconNotificationVersion();

  void setBeaconNotificationVersion(Option<Long> beaconNotificationVersion);

  Option<String> getBeaconUuid();

  void setBeaconUuid(Option<String> beaconUuid);

  Option<String> getAdvertisingId();

  void setAdvertisingId(String value);

  Option<Boolean> getAdvertisingOptOut();

  void setAdvertisingOptOut(boolean value);

  /**
   * Returns a plain Map rather than an Option. Properties are added one key at a time through
   * setSegmentationProperty and removed together by clearSegmentationProperties.
   */
  Map<String, String> getSegmentationProperties();

  void setSegmentationProperty(String key, String value);

  Option<Integer> getNotificationSmallIcon();

  void setNotificationSmallIcon(int icon);

  Option<Integer> getNotificationAccentColor();

  void setNotificationAccentColor(int color);

  Option<String> getGcmToken();

  void setGcmToken(String token);

  Option<Boolean> hasNotificationFilter();

  void setNotificationFilter(boolean value);

  Option<Boolean> hasCustomNotificationHandler();

  void setCustomNotificationHandler(boolean value);

  Option<Boolean> hasCustomGeotriggerHandler();

  void setCustomGeotriggerHandler(boolean value);

  /**
   * The clear methods reset individual settings. Except for setBeaconNotificationVersion, the
   * setters for these settings take plain values and cannot pass an empty Option.
   */
  void clearBeaconNotificationVersion();

  void clearUpdateNotificationsTimestamp();

  void clearUpdateLocationTimestamp();

  void clearLastMatchTimestamp();

  void clearMinimumUpdateNotificationsInterval();

  void clearSegmentationProperties();

  void clearDeviceId();

  void setForceDataUpdate(boolean value);

  Option<Boolean> getForceDataUpdate();
}
