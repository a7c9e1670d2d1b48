/*
 * Argument checks that throw on bad input. For example, checkNotNullWithMessage(null, "context")
 * throws a NullPointerException reading 'context' may not be null.
 */
package com.calravik.retail.android.internal.util;

public final class Preconditions {
    public static void checkNotNull(final Object obj) {
        if (obj == null) {
            throw new NullPointerException();
        }
    }

    public static void checkNotNullWithMessage(final Object obj, final String message) {
        if (obj == null) {
            throw new NullPointerException("'" + message + "' may not be null.");
        }
    }

    public static void checkNotEmpty(final String obj, final String message) {
        // Empty means exactly "", so a string of only whitespace passes.
        if (obj == null || "".equals(obj)) {
            throw new IllegalArgumentException("'" + message + "' may not be null or empty.");
        }
    }
}
