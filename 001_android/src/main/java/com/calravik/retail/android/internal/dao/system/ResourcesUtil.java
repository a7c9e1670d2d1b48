/*
 * Looks up drawable and color resource ids by name at runtime through reflection, searching the
 * app's own generated R classes before the platform's android.R ones. Both public lookups go
 * through one private helper that returns INVALID_RESOURCE_ID on any failure, so callers test that
 * marker instead of catching exceptions.
 */
package com.calravik.retail.android.internal.dao.system;

import android.content.Context;
import android.graphics.Color;

import com.calravik.retail.android.internal.util.Logger;

import java.lang.reflect.Field;

public class ResourcesUtil {
    private static final String LOG_TAG = "ResourcesUtil";
    /**
     * Zero works as the not-found marker because Android never assigns 0 to a real resource.
     */
    public static final int INVALID_RESOURCE_ID = 0;

    /**
     * Loads the nested class, e.g. "<package>.R$drawable", with the context's class loader and
     * reads the named public static int field; a missing class or field, or any other reflection
     * error, is logged and yields INVALID_RESOURCE_ID.
     */
    private static int getResourceFromStringForClass(Context context, String className, String resourceName) {
        Class<?> c;
        try {
            c = context.getClassLoader().loadClass(className);
            Field img = c.getField(resourceName);
            return img.getInt(null);
        }
        catch (Exception loadIconException) {
            Logger.debug(LOG_TAG, "Failed to load the resource", loadIconException.toString());
            return INVALID_RESOURCE_ID;
        }
    }

    /**
     * Returns the app's drawable id when found, otherwise the platform drawable of the same name,
     * otherwise INVALID_RESOURCE_ID.
     */
    public static int findIconByName(Context context, String iconName) {
        // check if we have our own icon packaged (highest priority)
        String rClass = context.getPackageName() + ".R$drawable";
        String androidClass = "android.R$drawable";

        int resourceFromRClass = getResourceFromStringForClass(context, rClass, iconName);

        if (resourceFromRClass != INVALID_RESOURCE_ID) {
            return resourceFromRClass;
        } else {
            return getResourceFromStringForClass(context, androidClass, iconName);
        }
    }

    /*
     * Find a color. If colorString is not an RGB code, treat it as a Android R.class resource.
     * If  colorString is not a valid Android R.class resource, return defaultColor.
     */
    public static int findColorByName(Context context, String colorString, int defaultColor) {
        try {
            // A literal code such as "#FF0000" parses straight to 0xFFFF0000; anything parseColor
            // rejects is treated as a resource name.
            return Color.parseColor(colorString);
        } catch (IllegalArgumentException e) {
            String rClass = context.getPackageName() + ".R$color";
            String androidClass = "android.R$color";

            int resourceFromRClass = getResourceFromStringForClass(context, rClass, colorString);
            if (resourceFromRClass != INVALID_RESOURCE_ID) {
                try {
                    // Convert from resource id to color
                    return context.getResources().getColor(resourceFromRClass);
                } catch (Exception e1) {
                } // noop
            }

            // Reached when the app has no such color or its id could not be converted, so the
            // platform color is tried next.
            int resourceFromAndroidClass = getResourceFromStringForClass(context, androidClass, colorString);
            if (resourceFromAndroidClass != INVALID_RESOURCE_ID) {
                try {
                    // Convert from resource id to color
                    return context.getResources().getColor(resourceFromAndroidClass);
                } catch (Exception e1) {
                    return defaultColor;
                }
            } else {
                return defaultColor;
            }
        }

    }
}
