package com.calravik.retail.android;

/**
 * Container class for holding the configuration options for the Plot SDK.
 */
public final class PlotConfiguration {
  private int cooldownPeriod;
  private boolean enableOnFirstRun;

  private String publicToken;

  private String advertiserId;
  private String deviceId;

  private int logLevel;

  /**
   * Create a new configuration class for plot.
   * @param publicToken the public token.
   */
  public PlotConfiguration(String publicToken) {
    // Defaults: no cooldown, enabled on first run, log level 1, and no advertiser or device id.
    this.cooldownPeriod = 0;
    this.enableOnFirstRun = true;
    this.advertiserId = null;
    this.deviceId = null;
    this.logLevel = 1;

    // The token must be non-null and contain more than whitespace. Otherwise
    // IllegalArgumentException is thrown before any field holds it.
    if (publicToken == null) {
      throw new IllegalArgumentException("publicToken can not be null");
    }

    if ("".equals(publicToken.trim())) {
      throw new IllegalArgumentException("publicToken can not be empty");
    }

    this.publicToken = publicToken;
  }

  /**
   * Set the cooldown period time for notifications.
   * @param cooldownPeriod the cooldown period; negative values are treated as 0.
   */
  public PlotConfiguration setCooldownPeriod(int cooldownPeriod) {
    this.cooldownPeriod = Math.max(0, cooldownPeriod);

    // Returns this so setters can be chained.
    return this;
  }

  /**
   * Set whether or not the Plot SDK should start up on first install.
   * @param enableOnFirstRun true if the Plot SDK should start up on first install.
   */
  public PlotConfiguration setEnableOnFirstRun(boolean enableOnFirstRun) {
    this.enableOnFirstRun = enableOnFirstRun;

    return this;
  }

  public boolean getEnableOnFirstRun() {
    return this.enableOnFirstRun;
  }

  public int getCooldownPeriod() {
    return this.cooldownPeriod;
  }

  /**
   * @deprecated use {@link #getPublicToken()} instead.
   */
  @Deprecated
  public String getPublicKey() {
    return publicToken;
  }

  public String getPublicToken() {
    return publicToken;
  }

  /**
   * Package-private, so only classes in this package can read or set the advertiser id, device id
   * and log level.
   */
  final String getAdvertiserId() {
    return this.advertiserId;
  }

  final void setAdvertiserId(String advertiserId) {
    this.advertiserId = advertiserId;
  }

  final String getDeviceId() {
    return this.deviceId;
  }

  final void setDeviceId(String deviceId) {
    this.deviceId = deviceId;
  }
  
  final int getLogLevel() {
    return logLevel;
  }
  
  final void setLogLevel(int logLevel) {
    this.logLevel = logLevel;
  }
}
