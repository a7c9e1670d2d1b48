package com.calravik.retail.android.internal.dao;

import com.calravik.retail.android.internal.util.Option;

public interface PhoneStateDao {
  /**
   * The name of the application.
   * @return The OS reported name
   */
  String getAppName();

  /**
   * The version of the application.
   * @return The OS reported version name
   */
  String getAppVersion();

  /**
   * The operating system.
   */
  String getPlatform();

  /**
   * The version of the operating system.
   * @return The OS reported version name
   */
  String getPlatformVersion();

  /**
   * The application language.
   */
  String getFramework();

  /**
   * The version of the application language.
   */
  String getFrameworkVersion();

  /**
   * The phones manufacturer.
   *
   * @return The OS reported manufacturer
   */
  String getHardwareManufacturer();

  /**
   * The phones model.
   *
   * @return The OS reported model
   */
  String getHardwareModel();

  /**
   * These mirror the InternalSettingsDao flags of the same names.
   */
  boolean hasNotificationFilter();

  boolean hasCustomNotificationHandler();

  boolean hasCustomGeotriggerHandler();

  /**
   * The result is an Option, so callers must handle the case where no service class is returned.
   */
  Option<Class<?>> findService(Class<?> serviceClass);
}
