/*
 * Checks and requests location permission. The check works on any API level. The request is made
 * only on API 23 and up, through a nested class marked TargetApi(23) so that
 * Activity.requestPermissions is referenced only there, and on older devices the request call does
 * nothing.
 */
package com.calravik.retail.android.internal.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class RequestPermission {
    /**
     * Request code passed to requestPermissions, so the activity's result callback can recognize
     * this request by it.
     */
    public static final int REQUEST_PERMISSION_REQUEST_CODE = 180009658;

    public static boolean hasPermissionForLocationServices(Context context) {
        String permission = Manifest.permission.ACCESS_FINE_LOCATION;

        // checkCallingOrSelfPermission reports granted if either the calling process or this app
        // holds the permission.
        int res = context.checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    /*
     * Keeps the API 23 permission request in its own class.
     */
    private interface RequestPermissionCompat {
        void request(Activity activity);
    }

    @TargetApi(23)
    private static class RequestPermissionCompat23 implements RequestPermissionCompat {
        @Override
        public void request(Activity activity) {
            // Requests both fine and coarse location, while hasPermissionForLocationServices
            // checks only fine.
            String[] permissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
            activity.requestPermissions(permissions, REQUEST_PERMISSION_REQUEST_CODE);
        }
    }

    public static void requestPermissions(final Activity activity) {
        // Below API 23 permissions are granted from the manifest at install time, so nothing is
        // requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            RequestPermissionCompat compat = new RequestPermissionCompat23();
            compat.request(activity);
        }
    }
}
