package com.calravik.retail.android;

/**
 * Configuration object you use to initialize Plot with your public token.
 * <p/>
 * Use the cool down period to set the time between receiving
 * multiple notifications for the same range or geotrigger.
 */
public final class PlotConfiguration {
    /**
     * Never negative, because setCooldownPeriod clamps it; 0 means no cooldown is applied.
     */
    private int cooldownPeriod = 0;
    private String publicToken;
    private boolean enableOnFirstRun = true;

    private String notificationSmallIcon = null;
    private String notificationAccentColor = null;

    /**
     * Days to wait before prompting for location permission again. A negative value stops repeat
     * prompts; 0 allows one on every check.
     */
    private int askPermissionAgainAfterDays = 1;

    /**
     * Create Plot configuration with public token.
     * <p/>
     * Make sure you set your public token before initializing Plot.
     *
     * @param publicToken Your Plot public token
     */
    public PlotConfiguration(String publicToken) {
        // Null and blank tokens are rejected. A token with surrounding spaces is stored untrimmed.
        if (publicToken == null) {
            throw new IllegalArgumentException("publicToken can not be null");
        } else if ("".equals(publicToken.trim())) {
            throw new IllegalArgumentException("publicToken can not be empty");
        }

        this.publicToken = publicToken;
    }

    /**
     * Set cool down period between notifications.
     * <p/>
     * Specify the minimum number of seconds between receiving
     * notifications or geotriggers for the same trigger.
     *
     * @param seconds The time in seconds between notifications or geotriggers for the same trigger
     * @return The configuration object updated with the cooldown period
     */
    public PlotConfiguration setCooldownPeriod(int seconds) {
        // Negative input is clamped: -5 becomes 0.
        cooldownPeriod = Math.max(0, seconds);

        return this;
    }

    /**
     * Enable Plot on the first run of the app automatically.
     *
     * @param enableOnFirstRun Whether to enable Plot on first run
     * @return The configuration object updated with the enableOnFirstRun parameter
     */
    public PlotConfiguration setEnableOnFirstRun(boolean enableOnFirstRun) {
        // Defaults to true when never set.
        this.enableOnFirstRun = enableOnFirstRun;

        return this;
    }

    public boolean getEnableOnFirstRun() {
        return enableOnFirstRun;
    }

    public int getCooldownPeriod() {
        return cooldownPeriod;
    }

    /**
     * @deprecated use {@link #getPublicToken()} instead
     */
    @Deprecated
    public String getPublicKey() {
        return publicToken;
    }

    public String getPublicToken() {
        return publicToken;
    }

    String getNotificationSmallIcon() {
        return notificationSmallIcon;
    }

    void setNotificationSmallIcon(String notificationSmallIcon) {
        this.notificationSmallIcon = notificationSmallIcon;
    }

    String getNotificationAccentColor() {
        return notificationAccentColor;
    }

    void setNotificationAccentColor(String notificationAccentColor) {
        this.notificationAccentColor = notificationAccentColor;
    }

    int getAskPermissionAgainAfterDays() {
        return askPermissionAgainAfterDays;
    }

    void setAskPermissionAgainAfterDays(int askPermissionAgainAfterDays) {
        this.askPermissionAgainAfterDays = askPermissionAgainAfterDays;
    }
}
