/*
 * Joins a collection's elements into a bracketed, comma-separated string with no spaces.
 */
package com.calravik.retail.android.internal.util;

import java.util.Collection;

public class StringUtil {
    private StringUtil() {
    }

    public static String collectionToString(Collection<? extends Object> objects) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append('[');
        // first suppresses the separator before the opening element, so a, b, c gives [a,b,c] and
        // an empty collection gives [].
        boolean first = true;
        for (Object object : objects) {
            if (first) {
                first = false;
            } else {
                stringBuilder.append(",");
            }
            // A null element throws NullPointerException here.
            stringBuilder.append(object.toString());
        }
        stringBuilder.append(']');
        return stringBuilder.toString();
    }
}
