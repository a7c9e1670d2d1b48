/*
 * Checks and requests location permission. The check looks at fine location only, while the
 * request asks for both fine and coarse location.
 */
package com.calravik.retail.android.internal.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class LocationPermissions {
    public static boolean hasFineLocationPermission(final Context context) {
        // Passes when either the calling process or this app holds fine location.
        return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Request location permissions when supported
     * @param activity activity to use for context and to receive the permission result
     */
    public static void requestLocationPermission(final Activity activity) {
        // Below API 23 nothing is requested, since runtime permission requests do not exist there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            new MarshmallowPermissionRequester().request(activity);
        }
    }

    private interface PermissionRequester {
        void request(final Activity activity);
    }

    /**
     * The nested class keeps the API 23 requestPermissions call out of code that runs on older
     * versions. The result comes back to the activity's onRequestPermissionsResult with request
     * code 10.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static class MarshmallowPermissionRequester implements PermissionRequester {
        @Override
        public final void request(final Activity activity) {
            activity.requestPermissions(
                    new String[] {
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                    },
                    10);
        }
    }
}
