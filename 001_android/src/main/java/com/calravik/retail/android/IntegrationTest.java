/*
 * Checks at startup that the app's manifest has what the library needs, and when a check fails it
 * logs the failure and shows a long toast. performSelfTest first reads the "debug" meta-data of
 * PlotBackgroundService. Only when that is true does it run the permission, landing page,
 * notification receiver and boot receiver checks, in that order. Each check fails by throwing the
 * private SelfTestFailed, so the first failure stops the rest and only its message is shown.
 */
package com.calravik.retail.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.calravik.retail.android.internal.util.PlotIntents;

import java.util.List;

class IntegrationTest {
    private final Context context;
    /**
     * Taken once in the constructor; getAppName fetches its own instead.
     */
    private final PackageManager packageManager;


    IntegrationTest(Context context) {
        this.context = context;
        this.packageManager = context.getPackageManager();
    }

    void performSelfTest() {
        try {
            // Checks run only when debug meta-data is true, but a missing PlotBackgroundService
            // fails either way, since isDebugEnabled throws before any check runs.
            if (isDebugEnabled()) {
                checkPermissions();
                checkLandingPageActivity();
                checkOpenNotificationReceiver();
                checkBootReceiver();
            }
        } catch (SelfTestFailed testFailed) {
            showError(testFailed.getMessage());
        }
    }

    private void showError(String errorMessage) {
        // The log tag carries the app's label, or its package name when no label can be read.
        String logTag = "Plot/" + getAppName();

        Log.e(logTag, "Not all steps that are mentioned in the integration manual are completed. " +
                "Please consult our documentation at http://docs.example/app-library-documentation-latest/");
        Log.e(logTag, "Error message: " + errorMessage);

        final Toast toast;
        // Toast.makeText needs a thread with a Looper, so performSelfTest has to be called from
        // one, such as the main thread.
        toast = Toast.makeText(context, "Plot integration error:\n" + errorMessage,
                Toast.LENGTH_LONG);
        toast.show();
    }

    private String getAppName() {
        final String packageName = context.getPackageName();
        // The package name is kept when the lookup throws or the label is null.
        String applicationName = packageName;
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);

            CharSequence label = context.getPackageManager().getApplicationLabel(applicationInfo);
            if (label != null) {
                applicationName = label.toString();
            }
        } catch (final Exception ignored) {
        }

        return applicationName;
    }

    private void checkLandingPageActivity() {
        try {
            ComponentName componentName = new ComponentName(context, LandingPageActivity.class);

            // Only whether the lookup throws matters; the returned info is discarded.
            packageManager.getActivityInfo(componentName, 0);
        } catch (PackageManager.NameNotFoundException ignored) {
            throw new SelfTestFailed("Activity com.calravik.retail.android.LandingPageActivity isn't registered in manifest");
        }
    }

    private void checkPermissions() {
        String[] permissions;

        // Below Android 6.0 the fine location permission is also required; from 6.0 on only boot
        // and internet permissions are checked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            permissions = new String[]{"android.permission.RECEIVE_BOOT_COMPLETED",
                    "android.permission.INTERNET", "android.permission.ACCESS_FINE_LOCATION"};
        } else { // Checks for Android 6.0 and above
            permissions = new String[]{"android.permission.RECEIVE_BOOT_COMPLETED",
                    "android.permission.INTERNET"};
        }

        for (String permission : permissions) {
            // Any permission the package lacks ends the check, and the message names it.
            if (packageManager.checkPermission(permission, this.context.getPackageName()) ==
                    PackageManager.PERMISSION_DENIED) {
                throw new SelfTestFailed("Permission '" + permission + "' not defined");
            }
        }
    }


    private void checkOpenNotificationReceiver() {
        // A count of zero passes; only a count above one fails.
        int count = PlotIntents.numberOfNotificationHandlerRegistered(context);

        // Only one receiver is allowed to handle Plot.OpenNotification
        if (count > 1) {
            final String openNotificationAction =
                    PlotIntents.addNamespace(this.context, "plot.OpenNotification");
            throw new SelfTestFailed("More than one receiver for Intent '" +
                    openNotificationAction + "'");
        }
    }

    private void checkBootReceiver() {
        final String bootCompletedIntent = "android.intent.action.BOOT_COMPLETED";
        final String homeCategory = "android.intent.category.HOME";

        Intent intent = new Intent(bootCompletedIntent);
        intent.addCategory(homeCategory);
        // setClass pins the query to PlotBootReceiver, so it finds something only if that receiver
        // is declared with a filter matching the boot action and the HOME category.
        intent.setClass(context, PlotBootReceiver.class);

        List<ResolveInfo> results = packageManager.queryBroadcastReceivers(intent,
                PackageManager.GET_INTENT_FILTERS);

        if (results.size() == 0) {
            throw new SelfTestFailed("Unable to find PlotBootReceiver, Plot won't automatically start after reboot");
        }
    }

    private boolean isDebugEnabled() {
        try {
            final ComponentName componentName = new ComponentName(context, PlotBackgroundService.class);

            final ServiceInfo serviceInfo =
                    packageManager.getServiceInfo(componentName, PackageManager.GET_META_DATA);

            // Debug is on only when the bundle exists, contains "debug" and that value is true;
            // Bundle.getBoolean gives false for a value that isn't a boolean.
            boolean debugMetadataContained = serviceInfo.metaData != null
                    && serviceInfo.metaData.containsKey("debug");
            boolean debugMetadataEnabled = debugMetadataContained
                    && serviceInfo.metaData.getBoolean("debug");
            boolean debugEnabled = debugMetadataContained && debugMetadataEnabled;

            return debugEnabled;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing service counts as a failure, not as debug being off, so it also ends in an
            // error toast.
            throw new SelfTestFailed("PlotBackgroundService not found");
        }
    }


    /**
     * Unchecked, so the check methods need no throws clauses; only performSelfTest catches it.
     */
    private static class SelfTestFailed extends RuntimeException {
        SelfTestFailed(String detailMessage) {
            super(detailMessage);
        }
    }

}
