/*
 * Argument checks that throw on null, or for strings also on empty, and put the parameter name in
 * the message.
 */
package com.calravik.retail.android.internal.util;

public final class ValidateUtil {
    private ValidateUtil() {
    }

    public static void requireNotNull(Object object) {
        if (object == null) {
            throw new NullPointerException();
        }
    }

    /**
     * For name "id", the message reads 'id' may not be null.
     */
    public static void requireNotNull(Object object, String name) {
        if (object == null) {
            throw new NullPointerException("'" + name + "' may not be null.");
        }
    }

    public static void requireNotNullOrEmpty(String object, String name) {
        // Whitespace-only strings such as " " pass, and a null here raises
        // IllegalArgumentException rather than NullPointerException.
        if (object == null || "".equals(object)) {
            throw new IllegalArgumentException("'" + name + "' may not be null or empty.");
        }
    }

}
