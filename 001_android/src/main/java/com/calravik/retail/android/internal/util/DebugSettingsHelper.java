/*
 * Reads debug-related settings from the app's own manifest entries: whether debug is on, a backend
 * URL from the background service's meta-data, and whether the debug log provider is declared and
 * exported. The three lookups catch their failures and fall back to false or None, so a missing
 * manifest entry does not throw to callers.
 */
package com.calravik.retail.android.internal.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.calravik.retail.android.DebugLogProvider;
import com.calravik.retail.android.PlotBackgroundService;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DebugSettingsHelper {
    private static final String LOG_TAG = "Plot/DebugSettingsHelper";

    /**
     * A package with this name counts as debug even without the meta-data flag.
     */
    private static final String TEST_APP_PACKAGE_NAME = "com.calravik.retail.android.testapp";

    public static boolean isDebugEnabled(Context appContext) {

        PackageManager packageManager = appContext.getPackageManager();

        String packageName = appContext.getPackageName();

        try {
            // Meta-data is filled in only because GET_META_DATA is passed. A missing service entry
            // throws NameNotFoundException, which is caught below.
            ServiceInfo info = packageManager.getServiceInfo(new ComponentName(appContext, PlotBackgroundService.class),
                    PackageManager.GET_META_DATA);

            // If the service has no meta-data at all, metaData is null and the resulting exception
            // is caught, giving false. Example: debug set to false in a non-test package gives
            // false, and the test app package gives true either way.
            return (info.metaData.containsKey("debug") && info.metaData.getBoolean("debug")) || packageName.equals(TEST_APP_PACKAGE_NAME);
        } catch (Exception e) {
            // The manifest might not have the defined service, but that's ok.
            return false;
        }
    }

    /**
     * The backend base URL from meta-data backendUrl on PlotBackgroundService's manifest entry, or
     * None when it is not set.
     */
    public static Option<String> getBackendUrl(Context appContext) {
        try {
            ServiceInfo info = appContext.getPackageManager().getServiceInfo(new ComponentName(appContext, PlotBackgroundService.class),
                    PackageManager.GET_META_DATA);

            // A missing key makes getString return null, which OptionHelper turns into None.
            return OptionHelper.create(info.metaData.getString("backendUrl"));
        } catch (Exception e) {
            // No service entry or no meta-data: the built-in URL is used.
            return None.getInstance();
        }
    }

    public static String getDebugLogProviderAuthorityName(Context context) {
        // Prefixes the package name, so package com.example gives
        // com.example.plot.debuglogprovider.
        return PlotIntents.addNamespace(context, "plot.debuglogprovider");
    }

    public static boolean isDebugLogProviderDefined(Context context) {
        PackageManager packageManager = context.getPackageManager();

        try {
            // Because the method is looked up and invoked by reflection, exceptions thrown inside
            // getProviderInfo arrive wrapped in InvocationTargetException, which is handled below.
            Method getProviderInfoMethod = PackageManager.class.getMethod("getProviderInfo", ComponentName.class, int.class);

            Object providerInfo = getProviderInfoMethod.invoke(packageManager, new ComponentName(context, DebugLogProvider.class), PackageManager.GET_META_DATA);
            if (providerInfo == null) {
                return false;
            }
            // Reads the public exported field of the returned info reflectively. The provider
            // counts as defined only when that field is true.
            Field exportedField = providerInfo.getClass().getField("exported");

            return exportedField.getBoolean(providerInfo);

        } catch (InvocationTargetException e) {

            // If we can't find the provider it's ok.
            if (!(e.getTargetException() instanceof PackageManager.NameNotFoundException)) {
                // Any other wrapped cause is logged to both the internal and the public logger
                // before returning false.
                Logger.publicErrorWithThrowable(context, LOG_TAG, "Cannot determine whether provider is available", e);
            }
            return false;
        } catch (Exception e) {
            // Reflection failures such as a missing method or field, and any unwrapped exception,
            // end up here.
            Logger.publicErrorWithThrowable(context, LOG_TAG, "Cannot determine whether provider is available", e);
            return false;
        }
    }
}
