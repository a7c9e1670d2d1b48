package com.calravik.retail.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calravik.retail.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "1.15.2-beta";
  public static final int BUILD_NUMBER = 0;
  public static final boolean PROD = true;
  public static final boolean DISABLE_LOCATION_CREATION_TIME_CHECK = false;
  public static final boolean EMULATOR = false;
}
