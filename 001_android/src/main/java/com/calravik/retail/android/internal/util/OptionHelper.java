package com.calravik.retail.android.internal.util;

public final class OptionHelper {
    private OptionHelper() {
    }

    /**
     * Create a some if a value is supplied and None otherwise
     *
     * @param t the supplied value
     * @param <T> the value type
     * @return a Some wrapping the supplied value, or None
     */
    public static <T> Option<T> create(T t) {
        // Only null maps to None; an empty string or zero still becomes Some.
        return t == null ? None.getInstance() : new Some<T>(t);
    }
}
