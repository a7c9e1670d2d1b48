/*
 * Turns Geotrigger and NotificationTrigger objects into SentGeotrigger and SentNotification
 * records stamped with a send time, and later rebuilds those records with a second time filled in.
 * Each method passes getter values positionally into the record constructor, so a new field must
 * be added to every paired method in the same order. No state is shared, and the private
 * constructor keeps the class from being instantiated.
 */
package com.calravik.retail.android.internal.util;

import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.NotificationTrigger;
import com.calravik.retail.android.SentGeotrigger;
import com.calravik.retail.android.SentNotification;

public final class SentTriggerUtil {
    private SentTriggerUtil() {
    }

    /**
     * dateSent is stored as given, and the trailing -1 fills the slot that copyWithHandleDate
     * later replaces with a handle date. A null geotrigger throws NullPointerException on the
     * first getter.
     */
    public static SentGeotrigger fromGeotrigger(Geotrigger geotrigger, long dateSent) {
        return new SentGeotrigger(
                geotrigger.getId(),
                geotrigger.getMatchId(),
                geotrigger.getName(),
                geotrigger.getData(),
                geotrigger.getGeofenceLatitude(),
                geotrigger.getGeofenceLongitude(),
                geotrigger.getMatchRange(),
                geotrigger.getRegionType(),
                geotrigger.getTrigger(),
                geotrigger.getDwellingMinutes(),
                dateSent,
                -1);
    }

    /**
     * Like fromGeotrigger, but it carries the message and handler type, and its trailing -1 is the
     * slot that copyWithOpenDate replaces.
     */
    public static SentNotification fromNotification(NotificationTrigger notification, long dateSent) {
        return new SentNotification(
                notification.getId(),
                notification.getMatchId(),
                notification.getMessage(),
                notification.getData(),
                notification.getGeofenceLatitude(),
                notification.getGeofenceLongitude(),
                notification.getMatchRange(),
                notification.getHandlerType(),
                notification.getRegionType(),
                notification.getTrigger(),
                notification.getDwellingMinutes(),
                dateSent,
                -1);
    }

    //creates a copy with a different date opened
    public static SentNotification copyWithOpenDate(SentNotification sentNotification, long openDate) {
        // The original send date is carried over from getDateSent, so only the final value differs
        // and the input record stays unchanged.
        return new SentNotification(
                sentNotification.getId(),
                sentNotification.getMatchId(),
                sentNotification.getMessage(),
                sentNotification.getData(),
                sentNotification.getGeofenceLatitude(),
                sentNotification.getGeofenceLongitude(),
                sentNotification.getMatchRange(),
                sentNotification.getHandlerType(),
                sentNotification.getRegionType(),
                sentNotification.getTrigger(),
                sentNotification.getDwellingMinutes(),
                sentNotification.getDateSent(),
                openDate);
    }

    //creates a copy with a different date handled
    public static SentGeotrigger copyWithHandleDate(SentGeotrigger sentGeotrigger, long handleDate) {
        // Mirrors copyWithOpenDate for geotriggers: getDateSent is kept and handleDate takes the
        // final slot, replacing whatever value was there, including -1.
        return new SentGeotrigger(
                sentGeotrigger.getId(),
                sentGeotrigger.getMatchId(),
                sentGeotrigger.getName(),
                sentGeotrigger.getData(),
                sentGeotrigger.getGeofenceLatitude(),
                sentGeotrigger.getGeofenceLongitude(),
                sentGeotrigger.getMatchRange(),
                sentGeotrigger.getRegionType(),
                sentGeotrigger.getTrigger(),
                sentGeotrigger.getDwellingMinutes(),
                sentGeotrigger.getDateSent(),
                handleDate);
    }
}
