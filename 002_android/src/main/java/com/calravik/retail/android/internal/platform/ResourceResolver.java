/*
 * Turns a name into an Android resource value by reflecting on the generated R inner classes,
 * searching the app's own package before the platform's android package. Drawables come back as
 * resource ids, while colors come back as resolved color values, parsed straight from a color
 * string when possible. A result of 0 means nothing matched.
 */
package com.calravik.retail.android.internal.platform;

import android.content.Context;
import android.graphics.Color;

import java.lang.reflect.Field;

public class ResourceResolver {
    /**
     * Loads a class such as "<package>.R$drawable" and reads its static int field named by the
     * resource; any failure, from a missing class or field to a field that is not an int, yields
     * 0.
     */
    private static int lookupResourceId(final Context context, final String namespace, final String resource) {
        try {
            final Class<?> resourceClass = context.getClassLoader().loadClass(namespace);
            final Field field = resourceClass.getField(resource);
            return field.getInt(null);
        } catch (Exception e) {
            // Resource not found in this namespace
        }

        return 0;
    }

    public static int getDrawableId(final Context context, final String resource) {
        final String projectNamespace = context.getPackageName() + ".R$drawable";
        final String systemNamespace = "android.R$drawable";

        final int property = lookupResourceId(context, projectNamespace, resource);

        if (property != 0) {
            return property;
        } else {
            return lookupResourceId(context, systemNamespace, resource);
        }
    }

    public static int getColorId(final Context context, final String mColorString) {
        try {
            // A literal such as "#FF0000" succeeds here and returns that color's ARGB value, so
            // only strings parseColor rejects are looked up as resource names.
            return Color.parseColor(mColorString);
        } catch (IllegalArgumentException e) {
            final String projectNamespace = context.getPackageName() + ".R$color";
            final String systemNamespace = "android.R$color";

            // Search project namespace
            int property = lookupResourceId(context, projectNamespace, mColorString);

            if (property != 0) {
                try {
                    return context.getResources().getColor(property);
                } catch (Exception ignored) {
                }
            }

            // Search Android namespace
            property = lookupResourceId(context, systemNamespace, mColorString);
            if (property != 0) {
                try {
                    return context.getResources().getColor(property);
                } catch (Exception ignored) {
                }
            }
        }

        return 0;
    }
}
