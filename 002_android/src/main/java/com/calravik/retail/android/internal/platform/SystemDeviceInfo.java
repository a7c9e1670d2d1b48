/*
 * Reports app and device descriptors, falling back to "unknown"-style strings instead of throwing.
 * It detects a hybrid framework by probing for known runtime classes. It also scans the services
 * declared in the app's manifest and picks out those that implement a given type.
 * hasNotificationFilter and hasCustomGeotriggerHandler both rest on find, which gives Absent for
 * zero matches and for more than one.
 */
package com.calravik.retail.android.internal.platform;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;

import com.calravik.retail.android.GeotriggerHandler;
import com.calravik.retail.android.NotificationFilter;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.IntentNames;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Some;
import com.calravik.retail.android.internal.storage.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class SystemDeviceInfo implements DeviceInfo {
    private final Context context;

    public SystemDeviceInfo(final Context context) {
        this.context = context;
    }

    @Override
    public final String getAppName() {
        final String packageName = context.getPackageName();
        try {
            // If the lookup throws or the label is null, the result becomes "unknown: " followed
            // by the package name.
            final ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            final CharSequence applicationLabel = context.getPackageManager().getApplicationLabel(applicationInfo);

            if (applicationLabel != null) {
                return applicationLabel.toString();
            }
        } catch (final Exception e) {
            // nop
        }

        return "unknown: " + packageName;
    }

    @Override
    public final String getAppVersion() {
        try {
            final String result =
                context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName is null when the manifest declares none, and that case is reported as
            // "unknown".
            if (result == null) {
                return "unknown";
            }
            return result;
        } catch (final Exception e) {
            return "unknown";
        }
    }

    @Override
    public final String getPlatform() {
        return "Android";
    }

    @Override
    public final String getPlatformVersion() {
        final String result = Build.VERSION.RELEASE;
        if (result != null) {
            return result;
        }
        return "unknown";
    }

    @Override
    public final String getFramework() {
        // Each probe overwrites the previous result, so the order of the probes sets precedence
        // and the last class found wins. An absent class makes Class.forName throw, which is
        // swallowed.
        String framework = "native";
        try {
            Class.forName("org.apache.cordova.CordovaActivity");
            framework = "cordova";
        } catch (Exception e) {}
        try {
            Class.forName("org.appcelerator.titanium.TiActivity");
            framework = "appcelerator";
        } catch (Exception e) {}
        try {
            Class.forName("mono.android.Runtime");
            framework = "xamarin";
        } catch (Exception e) {}
        return framework;
    }

    @Override
    public final String getFrameworkVersion() {
        // Empty when no known runtime is found; as in getFramework, the last match wins.
        String version = "";
        try {
            final Class<?> clazz = Class.forName("org.apache.cordova.CordovaWebView");
            // The field is static, so the argument passed to get is ignored; a missing field or a
            // failed cast leaves the earlier value in place.
            version = (String) clazz.getField("CORDOVA_VERSION").get(clazz);
        } catch (Exception e) {}
        try {
            final Class<?> clazz = Class.forName("ti.modules.titanium.TitaniumModule");
            // A fresh instance is created through the no-arg constructor on every call, and any
            // reflective failure keeps the previous value.
            version = (String) clazz.getMethod("getVersion").invoke(clazz.newInstance());
        } catch (Exception e) {}
        try {
            Class.forName("mono.android.Runtime");
            // getting xamarin version is not straight-forward.
            version = "unknown mono version";
        } catch (Exception e) {}

        return version;
    }

    @Override
    public final String getHardwareManufacturer() {
        final String result = Build.MANUFACTURER;
        if (result != null) {
            return result;
        }
        return "unknown";
    }

    @Override
    public final String getHardwareModel() {
        String model = Build.MODEL;
        if (model != null) {
            // Strip the manufacturer away if it occurs at the beginning of the model (case-sensitive).
            final String manufacturer = getHardwareManufacturer();
            // The prefix match is case-sensitive: with manufacturer "Acme", the model "Acme X1"
            // becomes "X1", while "acme X1" stays unchanged. When the manufacturer is null, the
            // prefix checked is "unknown".
            if (model.startsWith(manufacturer)) {
                model = model.substring(manufacturer.length()).trim();
            }
            return model;
        }
        return "unknown";
    }

    @Override
    public final boolean hasNotificationFilter() {
        // This is also false when two or more services implement the interface, because find
        // returns Absent in that case.
        return !(find(NotificationFilter.class).isEmpty());
    }

    @Override
    public final boolean hasCustomNotificationHandler() {
        return IntentNames.countOpenNotificationReceivers(this.context) > 0;
    }

    @Override
    public final boolean hasCustomGeotriggerHandler() {
        return !find(GeotriggerHandler.class).isEmpty();
    }

    private List<Class<?>> findServiceClasses() {
        final List<Class<?>> serviceClasses = new ArrayList<>();
        try {
            final PackageManager packageManager = context.getPackageManager();
            final PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(),
                                                                          PackageManager.GET_SERVICES);
            final ServiceInfo[] serviceInfo = packageInfo.services;
            // A missing services array, like a failed package lookup, ends in the outer catch
            // before anything is added, so the list comes back empty.
            for (ServiceInfo info : serviceInfo) {
                try {
                    String className = info.name;

                    // Some use relative class names
                    if (className.startsWith(".")) {
                        // For example, ".SyncService" in package "com.example.app" becomes
                        // "com.example.app.SyncService".
                        className = info.packageName + className;
                    }

                    // Catching Throwable also covers linkage errors, so one bad entry is logged
                    // and the remaining services are still loaded.
                    serviceClasses.add(Class.forName(className));
                } catch (Throwable ex) {
                    Logger.logError(context,"Plot/SystemPhoneStateDao", "Failed to create class", ex);
                }
            }
        } catch (final Exception ex) {
            Logger.logDebug(context, "Plot/SystemPhoneStateDao", "Failed to get package info: %s", ex.getMessage());
        }

        return serviceClasses;
    }

    @Override
    public final Optional<Class<?>> find(final Class<?> clazz) {
        // Find all classes that match the to be implemented interface.
        final List<Class<?>> matchingClasses = new ArrayList<>();
        // The manifest is rescanned on every call, and nothing is cached.
        final List<Class<?>> allServiceClasses = findServiceClasses();
        for (final Class<?> currentClass : allServiceClasses) {
            // isAssignableFrom matches the type itself, its subclasses and its implementors.
            if (clazz.isAssignableFrom(currentClass)) {
                matchingClasses.add(currentClass);
            }
        }

        // Verify that only one implementation is found and return that class. Return absent when there
        // are none or more than one.
        if (matchingClasses.size() > 1) {
            // Ambiguity is treated like absence, so callers never get an arbitrary pick among
            // several implementations.
            Logger.logDebug(context,"Plot/SystemPhoneStateDao",
                            "Warning: Multiple " + clazz.getSimpleName() + " registered.");
            return Absent.instance();
        } else if (matchingClasses.size() == 1) {
            return new Some<>(matchingClasses.get(0));
        } else {
            return Absent.instance();
        }
    }
}
