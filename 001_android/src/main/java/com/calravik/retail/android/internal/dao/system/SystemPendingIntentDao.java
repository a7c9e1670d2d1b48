/*
 * Thin wrappers around the PendingIntent factory methods and AlarmManager cancellation, all bound
 * to the context given at construction. Callers such as the notification sender can therefore
 * create intents without holding a Context themselves.
 */
package com.calravik.retail.android.internal.dao.system;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.dao.PendingIntentDao;

public final class SystemPendingIntentDao implements PendingIntentDao {
    private final Context context;

    public SystemPendingIntentDao(Context context) {
        this.context = context;
    }

    @Override
    public PendingIntent getActivity(int requestCode, Intent intent, int flags) {
        return PendingIntent.getActivity(context, requestCode, intent, flags);
    }

    @Override
    public PendingIntent getService(int requestCode, Intent intent, int flags) {
        return PendingIntent.getService(context, requestCode, intent, flags);
    }

    @Override
    public PendingIntent getBroadcast(int requestCode, Intent intent, int flags) {
        return PendingIntent.getBroadcast(context, requestCode, intent, flags);
    }

    /**
     * The alarm service is looked up on every call rather than stored. Cancelling removes any
     * alarm whose intent matches the one passed in.
     */
    @Override
    public void cancelAlarm(PendingIntent pendingIntent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }
}
