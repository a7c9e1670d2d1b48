/*
 * Answers debug questions by querying the package manager: whether this build counts as a debug
 * build, the package-prefixed name of the debug log provider, and whether that provider is
 * exported. Both checks swallow failures and return false instead of throwing.
 */
package com.calravik.retail.android.internal.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.calravik.retail.android.DebugLogProvider;
import com.calravik.retail.android.PlotBackgroundService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DebugSettings {

    public static boolean isDebugBuild(Context context) {
        final PackageManager packageManager = context.getPackageManager();

        try {
            // The build counts as debug if the background service's manifest meta-data holds a
            // true "debug" entry, or if the package is the test app. Any exception yields false,
            // for example when the service is not declared or has no meta-data.
            final ServiceInfo serviceInfo = packageManager.getServiceInfo(new ComponentName(context, PlotBackgroundService.class), PackageManager.GET_META_DATA);
            final String packageName = context.getPackageName();
            return (serviceInfo.metaData.containsKey("debug") && serviceInfo.metaData.getBoolean("debug")) || packageName.equals("com.calravik.retail.android.testapp");
        } catch (Exception ignored) {
            return false;
        }
    }

    public static String getDebugLogProviderName(Context context) {
        return IntentNames.prefixWithPackageName(context, "plot.debuglogprovider");
    }

    public static boolean isDebugLogProviderExported(Context context) {
        final PackageManager packageManager = context.getPackageManager();

        try {
            final ComponentName debugLogProviderComponent = new ComponentName(context, DebugLogProvider.class);
            
            // getProviderInfo is looked up and invoked reflectively, and the exported flag is read
            // as a public field from whatever object that call returns.
            final Method getProviderInfo = PackageManager.class.getMethod("getProviderInfo", ComponentName.class, int.class);

            final Object object = getProviderInfo.invoke(packageManager, debugLogProviderComponent, PackageManager.GET_META_DATA);
            if (object == null) {
                return false;
            }

            return object.getClass().getField("exported").getBoolean(object);
        } catch (InvocationTargetException e) {
            // A NameNotFoundException thrown inside the reflective call arrives wrapped in
            // InvocationTargetException. It means the provider is not declared, so the method
            // returns false without logging; every other failure is logged before returning false.
            if (!(e.getTargetException() instanceof PackageManager.NameNotFoundException)) {
                Logger.logError(context, "Plot/DebugSettingsHelper", "Cannot determine whether provider is available", e);
            }

            return false;
        } catch (Exception e) {
            Logger.logError(context, "Plot/DebugSettingsHelper", "Cannot determine whether provider is available", e);

            return false;
        }
    }
}
