/*
 * Abstract base holding the fields that both beacon and geofence notifications share, exposed
 * through read-only getters. The fields are protected and non-final, and there is no base
 * constructor, so subclasses set them directly in their own constructors. Protected access also
 * lets any class in this package write them. getLocation defaults to null and is overridden where
 * a location exists.
 */
package com.calravik.retail.android.internal.model;

import java.util.List;

/**
 * Class holding the POJO representation of a Plot Retail notification object.
 */
public abstract class Notification {
    protected String id;
    protected String message;
    protected List<Timespan> timespans;
    protected String data;
    protected int matchRange;
    protected boolean triggerOnExit;
    protected int dwellingMinutes;
    protected List<Cooldown> cooldownGroups;
    protected boolean isLandingPageNotification;
    protected boolean isAppLinkNotification;
    protected boolean isGeotrigger;
    protected List<String> segmentationIds;
    protected List<ClientSegmentationProperty> segmentationProperties;

    public String getData() {
        return data;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns a Location for geofence notifications, or null for other types of notifications.
     */
    public Location getLocation() {
        return null;
    }

    public String getMessage() {
        return message;
    }

    public List<Timespan> getTimespans() {
        return timespans;
    }

    public int getMatchRange() {
        return matchRange;
    }

    public boolean isTriggerOnExit() {
        return triggerOnExit;
    }

    public int getDwellingMinutes() {
        return dwellingMinutes;
    }

    public List<Cooldown> getCooldownGroups() {
        return cooldownGroups;
    }

    public boolean isLandingPageNotification() {
        return isLandingPageNotification;
    }

    public boolean isGeotrigger() {
        return isGeotrigger;
    }

    public boolean isAppLinkNotification() {
        return isAppLinkNotification;
    }

    public List<String> getSegmentationIds() {
        return segmentationIds;
    }

    public List<ClientSegmentationProperty> getSegmentationProperties() {
        return segmentationProperties;
    }

    /**
     * True when either the landing-page flag or the app-link flag is set. A landing-page
     * notification gives true, while one with only isGeotrigger set gives false.
     */
    public boolean ignoresNotificationFilterAndHandler() {
        return isLandingPageNotification || isAppLinkNotification;
    }
}
