/*
 * Shadows Instrumentation so that activities started together for a user go through
 * ShadowInstrumentation's execStartActivities and are recorded as started activities, where a test
 * can read them like single starts.
 */
package com.calravik.retail.android;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * Robolectric records activities started one by one, but not those started together, as
 * TaskStackBuilder does on Android 15; this records them the same way, so a test can see them.
 */
@Implements(Instrumentation.class)
public class RecordingInstrumentation extends ShadowInstrumentation {
    @Implementation
    protected int execStartActivitiesAsUser(Context who, IBinder contextThread, IBinder token, Activity target,
                                            Intent[] intents, Bundle options, int userId) {
        // userId is ignored and 0 is always returned, whatever happened to the intents.
        execStartActivities(who, contextThread, token, target, intents, options);
        return 0;
    }
}
