/*
 * Reports facts about the app and the device as strings, using "unknown" or similar fallbacks
 * instead of throwing. It also detects which optional handler services the app declares. Cordova
 * and Titanium are found by reflection, so neither has to be on the classpath. Handler detection
 * reads the service entries from the package manifest and loads each class. findService then keeps
 * a match only when exactly one declared service can be assigned to the requested type, and
 * hasNotificationFilter and hasCustomGeotriggerHandler build on it.
 */
package com.calravik.retail.android.internal.dao.system;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;

import com.calravik.retail.android.GeotriggerHandler;
import com.calravik.retail.android.NotificationFilter;
import com.calravik.retail.android.internal.dao.PhoneStateDao;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.PlotIntents;
import com.calravik.retail.android.internal.util.Some;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class SystemPhoneStateDao implements PhoneStateDao {
    private final Context context;

    private static final String LOG_TAG = "Plot/SystemPhoneStateDao";

    public SystemPhoneStateDao(Context context) {
        this.context = context;
    }

    /**
     * Falls back to "unknown: " plus the package name when the label is null or the lookup throws,
     * for example "unknown: com.example.app".
     */
    @Override
    public String getAppName() {
        String appName = "unknown";
        String packageName = context.getPackageName();

        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, 0);
            CharSequence csName = context.getPackageManager().getApplicationLabel(ai);

            if (csName != null) {
                appName = csName.toString();
            } else {
                appName += ": " + packageName;
            }
        } catch (Exception e) {
            appName += ": " + packageName;
        }

        return appName;
    }

    @Override
    public String getAppVersion() {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            String version = pi.versionName;

            if (version == null) {
                version = "unknown";
            }

            return version;
        } catch (Exception e) {
            return "unknown";
        }
    }

    @Override
    public String getPlatform() {
        return "Android";
    }

    @Override
    public String getPlatformVersion() {
        String result = Build.VERSION.RELEASE;

        if (result == null) {
            result = "unknown";
        }

        return result;
    }

    /**
     * Titanium is checked second, so if both marker classes are present the result is
     * "appcelerator".
     */
    @Override
    public String getFramework() {
        String framework = "native";

        try {
            Class.forName("org.apache.cordova.CordovaActivity");
            framework = "cordova";
        } catch (Exception ex) {
            // CordovaActivity class is not on classpath. Cordova is obviously not used.
        }

        try {
            Class.forName("org.appcelerator.titanium.TiActivity");
            framework = "appcelerator";
        } catch (Exception ex) {
            // TiActivity class is not on classpath. Titanium is not used.
        }

        return framework;
    }

    /**
     * Returns an empty string when neither framework is found. If both are found, the Titanium
     * version wins because it is read last. Titanium detection needs a public no-argument
     * constructor, since an instance is created to call getVersion.
     */
    @Override
    public String getFrameworkVersion() {
        String version = "";

        try {
            Class<?> clazz = Class.forName("org.apache.cordova.CordovaWebView");
            Field field = clazz.getField("CORDOVA_VERSION");
            version = (String) field.get(clazz);
        } catch (Exception ex) {
            // CordovaWebView class is not on classpath. Cordova is obviously not used.
        }

        try {
            Class<?> clazz = Class.forName("ti.modules.titanium.TitaniumModule");
            Method method = clazz.getMethod("getVersion");
            Object instance = clazz.newInstance();
            version = (String) method.invoke(instance);
        } catch (Exception ex) {
            // TitaniumModule class is not on classpath. Titanium is not used.
        }

        return version;
    }

    @Override
    public String getHardwareManufacturer() {
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer != null) {
            return manufacturer;
        } else {
            return "unknown";
        }
    }

    /**
     * Removes a leading manufacturer from the model name: manufacturer "ABC" and model "ABC X1"
     * give "X1". The match is case-sensitive, so "abc X1" is left as it is.
     */
    @Override
    public String getHardwareModel() {
        String model = Build.MODEL;
        if (model != null) {
            String manufacturer = getHardwareManufacturer();
            if (model.startsWith(manufacturer)) {
                model = model.substring(manufacturer.length()).trim();
            }
            return model;
        } else {
            return "unknown";
        }
    }

    /**
     * Two or more filter services count as none here, because findService returns None for them.
     */
    @Override
    public boolean hasNotificationFilter() {
        return !findService(NotificationFilter.class).isEmpty();
    }

    @Override
    public boolean hasCustomNotificationHandler() {
        return PlotIntents.numberOfNotificationHandlerRegistered(context) > 0;
    }

    @Override
    public boolean hasCustomGeotriggerHandler() {
        return !findService(GeotriggerHandler.class).isEmpty();
    }

    /**
     * A class that fails to load is logged and skipped, so the others are still returned. If the
     * package lookup or the services array itself fails, the outer catch logs it and the list
     * comes back empty.
     */
    public List<Class<?>> getIntentServiceClasses() {
        List<Class<?>> result = new ArrayList<Class<?>>();
        try {
            ServiceInfo[] serviceInfos = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES)
                    .services;

            for (ServiceInfo serviceInfo : serviceInfos) {
                try {
                    // Names starting with a dot are relative to the package,
                    // so build the fully qualified class name.
                    String name = serviceInfo.name;
                    if (name.startsWith(".")) {
                        name = serviceInfo.packageName + name;
                    }
                    result.add(Class.forName(name));
                } catch (Throwable ex) {
                    Logger.publicErrorWithThrowable(context, LOG_TAG, "Failed to create class", ex);
                }
            }
        } catch (Exception e) {
            Logger.debug(LOG_TAG, "Failed to get package info: " + e.getMessage());
        }
        return result;
    }

    /**
     * Two or more matches are treated as ambiguous and return None with a warning, the same result
     * as zero matches. For example, one declared filter service yields Some of its class, while
     * two yield None. Each call rereads the manifest and reloads the classes.
     */
    @Override
    public Option<Class<?>> findService(Class<?> clazz) {
        List<Class<?>> notificationFilterServiceClasses = new ArrayList<Class<?>>();
        for (Class<?> serviceClass : getIntentServiceClasses()) {
            if (clazz.isAssignableFrom(serviceClass)) {
                notificationFilterServiceClasses.add(serviceClass);
            }
        }
        if (notificationFilterServiceClasses.size() > 1) {
            Logger.developerDebug(context, LOG_TAG, "Warning: Multiple " + clazz.getSimpleName() + " registered.");
            return None.getInstance();
        } else if (notificationFilterServiceClasses.size() == 1) {
            return new Some<Class<?>>(notificationFilterServiceClasses.get(0));
        } else {
            return None.getInstance();
        }
    }
}
