/*
 * Represents an absent value for Option through one shared instance, cast to whatever type is
 * asked for.
 */
package com.calravik.retail.android.internal.util;

import java.util.NoSuchElementException;

/**
 * The empty Option. There is one instance; every None equals every other.
 */
public final class None<T> implements Option<T> {
    private static final None<?> INSTANCE = new None<>();

    private None() {
    }

    @SuppressWarnings("unchecked")
    public static <T> None<T> getInstance() {
        // The unchecked cast holds for any T because None keeps no value of that type.
        return (None<T>) INSTANCE;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public T get() {
        throw new NoSuchElementException("None has no value");
    }

    @Override
    public T getOrElse(T value) {
        // Returns the fallback as given, even when it is null.
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof None;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public String toString() {
        return "None";
    }
}
