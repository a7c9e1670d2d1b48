/*
 * Starts an activity intent so that, where the platform allows, the app's own launch activity sits
 * beneath it in the back stack. startActivities picks an implementation on every call from the SDK
 * level. From Jelly Bean on, a TaskStackBuilder gets the package's launch intent, when there is
 * one, followed by the given intent. On older levels the intent is started alone in a new task.
 * Both inner classes read the outer context field.
 */
package com.calravik.retail.android.internal.dao.system.activities;

import android.annotation.TargetApi;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

public class StackBuilder {
    private interface CompatStackBuilder {
        void startActivities(Intent startIntent);
    }

    private class StackBuilder16 implements CompatStackBuilder {
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void startActivities(Intent startIntent) {
            TaskStackBuilder taskBuilder = TaskStackBuilder.create(context);
            Intent mainIntent = getMainIntent();

            // getLaunchIntentForPackage returns null when the package has no launcher activity,
            // and then only the given intent is stacked.
            if (mainIntent != null) {
                taskBuilder.addNextIntent(mainIntent);
            }

            taskBuilder.addNextIntent(startIntent);
            taskBuilder.startActivities();
        }
    }

    /**
     * Fallback for SDK versions below 16: starts the intent in a new task.
     */
    private class StackBuilderOld implements  CompatStackBuilder {
        @Override
        public void startActivities(Intent startIntent) {
            // setFlags replaces any flags already on the intent; NEW_TASK is required when context
            // is not an Activity.
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(startIntent);
        }
    }

    private final Context context;

    public StackBuilder(Context context) {
        this.context = context;
    }

    public void startActivities(Intent startIntent) {
        CompatStackBuilder stackBuilder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            stackBuilder = new StackBuilder16();
        } else {
            stackBuilder = new StackBuilderOld();
        }

        stackBuilder.startActivities(startIntent);
    }

    public Intent getMainIntent() {
        PackageManager pm = context.getPackageManager();
        String pkg = context.getPackageName();
        return pm.getLaunchIntentForPackage(pkg);
    }
}
