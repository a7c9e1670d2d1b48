/*
 * Checks at runtime that the host app's manifest provides what this library needs, and reports the
 * first problem it finds. runChecks first reads a debug flag from PlotBackgroundService's
 * meta-data. Only when that flag is true does it check, in order, the permissions, the
 * LandingPageActivity registration, the open-notification receiver count and the boot receiver.
 * Each check throws the private IntegrationException, which runChecks catches and hands to
 * reportError to log and show as a toast. A missing PlotBackgroundService is reported as an error
 * even though the debug flag can then not be read.
 */
package com.calravik.retail.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.util.List;

import com.calravik.retail.android.internal.util.IntentNames;

/**
 * Checks if Plot is integrated correctly and reports about it.
 */
class PlotIntegrationChecker {
    private final Context context;
    private final PackageManager packageManager;

    PlotIntegrationChecker(Context context) {
        this.context = context;
        this.packageManager = context.getPackageManager();
    }

    /**
     * Performs a number of checks and reports about it. These checks are performed only when
     * the debug meta-data of PlotBackgroundService is enabled.
     */
    final void runChecks() {
        try {
            // The checks stop at the first failure, so fixing one problem can reveal the next one
            // on a later run.
            if (isDebugEnabled()) {
                checkPermissions();
                checkActivityRegistered();
                checkReceivers();
                checkBootReceiver();
            }
        } catch (IntegrationException e) {
            reportError(e.getMessage());
        }
    }

    private void reportError(String errorMessage) {
        // The app's label becomes part of the log tag, e.g. an app labelled Shop logs under
        // Plot/Shop.
        String appName = getAppName();
        String tag = "Plot/" + appName;

        Log.e(tag, "Not all steps that are mentioned in the integration manual are completed. Please consult our " +
                "documentation at http://www.sdk-vendor.example/app-library-documentation-latest/");
        Log.e(tag, "Error message: " + errorMessage);

        // Toast.makeText throws on a thread that has no Looper, so runChecks must be called from a
        // thread that has one.
        Toast.makeText(context, "Plot integration error:\n" + errorMessage, Toast.LENGTH_LONG).show();
    }

    private String getAppName() {
        String packageName = context.getPackageName();

        // A failed label lookup or a null label both fall back to the package name.
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            final CharSequence res = context.getPackageManager().getApplicationLabel(applicationInfo);
            return res != null ? res.toString() : packageName;
        } catch (Exception e) {
            // ignore
        }

        return packageName;
    }

    private void checkActivityRegistered() {
        try {
            ComponentName openNotificationActivity = new ComponentName(context, LandingPageActivity.class);
            // Resolving the activity info is the whole test: the result is discarded, and only
            // NameNotFoundException matters.
            packageManager.getActivityInfo(openNotificationActivity, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IntegrationException("Activity com.calravik.retail.android.LandingPageActivity isn't registered in manifest");
        }
    }

    private void checkPermissions() {
        String[] permissions;

        // Before API 23, fine location is granted at install time, so it can be checked here. From
        // API 23 it is a runtime permission that may not be granted yet, so only the two
        // install-time permissions are checked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            permissions = new String[]{
                    "android.permission.RECEIVE_BOOT_COMPLETED",
                    "android.permission.INTERNET",
                    "android.permission.ACCESS_FINE_LOCATION"
            };
        } else {
            permissions = new String[]{
                    "android.permission.RECEIVE_BOOT_COMPLETED",
                    "android.permission.INTERNET"
            };
        }

        for (String permission : permissions) {
            int status = packageManager.checkPermission(permission, context.getPackageName());
            // A permission that is missing from the manifest reports PERMISSION_DENIED for the
            // app's own package.
            if (status == PackageManager.PERMISSION_DENIED) {
                throw new IntegrationException("Permission '" + permission + "' not defined");
            }
        }
    }

    private void checkReceivers() {
        int countReceivers = IntentNames.countOpenNotificationReceivers(context);
        // No receiver at all passes this check; only a count above one is an error.
        if (countReceivers > 1) {
            String name = IntentNames.prefixWithPackageName(context, "plot.OpenNotification");
            throw new IntegrationException("More than one receiver for Intent '" + name + "'");
        }
    }

    private void checkBootReceiver() {
        Intent bootReceiver = new Intent("android.intent.action.BOOT_COMPLETED");
        bootReceiver.addCategory("android.intent.category.HOME");
        // PlotBootReceiver is set as the explicit target. An empty result means the receiver could
        // not be resolved from the manifest.
        bootReceiver.setClass(context, PlotBootReceiver.class);

        List<?> receivers = packageManager.queryBroadcastReceivers(bootReceiver, PackageManager.GET_INTENT_FILTERS);
        if (receivers.size() == 0) {
            throw new IntegrationException("Unable to find PlotBootReceiver, Plot won't automatically start after reboot");
        }
    }

    private boolean isDebugEnabled() {
        try {
            ComponentName componentName = new ComponentName(context, PlotBackgroundService.class);
            ServiceInfo serviceInfo = packageManager.getServiceInfo(componentName, PackageManager.GET_META_DATA);

            // The flag counts as on only when meta-data exists, contains a debug key and that key
            // reads as true. A non-boolean value is read by getBoolean as false.
            if (serviceInfo.metaData != null && serviceInfo.metaData.containsKey("debug") && serviceInfo.metaData.getBoolean("debug")) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IntegrationException("PlotBackgroundService not found");
        }

        return false;
    }

    /**
     * Unchecked, so the checks can abort without throws clauses. Every place that throws it is
     * reached from inside runChecks' try block, so it does not escape runChecks.
     */
    private static class IntegrationException extends RuntimeException {
        IntegrationException(String message) {
            super(message);
        }
    }
}
