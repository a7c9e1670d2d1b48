package com.calravik.retail.android;

/**
 * Container class for holding the configuration options for the Plot SDK.
 */
public final class PlotConfiguration {
  private int cooldownPeriod;
  private boolean enableOnFirstRun;

  private String publicToken;

  private String notificationSmallIcon;
  private String notificationAccentColor;

  private int askPermissionAgainAfterDays;

  /**
   * Create a new configuration class for plot.
   * @param publicToken the public token.
   */
  public PlotConfiguration(String publicToken) {
    // Defaults: no cooldown, enabled on first run, ask again after 1 day, and no icon or colour.
    this.cooldownPeriod = 0;
    this.enableOnFirstRun = true;
    this.notificationSmallIcon = null;
    this.notificationAccentColor = null;
    this.askPermissionAgainAfterDays = 1;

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
   * Package-private, so only classes in this package can read or set the small icon, accent colour
   * and days before asking for permission again.
   */
  final String getNotificationSmallIcon() {
    return this.notificationSmallIcon;
  }

  final void setNotificationSmallIcon(String notificationSmallIcon) {
    this.notificationSmallIcon = notificationSmallIcon;
  }

  final String getNotificationAccentColor() {
    return this.notificationAccentColor;
  }

  final void setNotificationAccentColor(String notificationAccentColor) {
    this.notificationAccentColor = notificationAccentColor;
  }
  
  final int getAskPermissionAgainAfterDays() {
    return askPermissionAgainAfterDays;
  }
  
  final void setAskPermissionAgainAfterDays(int askPermissionAgainAfterDays) {
    this.askPermissionAgainAfterDays = askPermissionAgainAfterDays;
  }
}
