package com.calravik.retail.android.internal.util;

/**
 * Option wrapping use to indicate the presence of a value in functional style
 */
public interface Option<T> {
    /**
     * Indicates whether the Option wraps a value
     *
     * @return true if no value is wrapped
     */
    boolean isEmpty();

    /**
     * Get the value wrapped in the Option
     *
     * @return the wrapped value
     */
    T get();

    /**
     * Returns the wrapped value, or the given fallback when empty.
     */
    T getOrElse(T value);
}
