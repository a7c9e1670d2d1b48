/*
 * Option that holds a present value, even when that value is null. get and getOrElse both return
 * the stored value, and isEmpty is always false.
 */
package com.calravik.retail.android.internal.util;

public final class Some<T> implements Option<T> {
    private final T value;

    /**
     * May hold null (a settings row whose value is NULL comes back as Some(null)).
     */
    public Some(final T value) {
        this.value = value;
    }

    @Override
    public final T get() {
        return this.value;
    }

    @Override
    public final T getOrElse(final T other) {
        return this.value;
    }

    @Override
    public final boolean isEmpty() {
        return false;
    }

    @Override
    public final boolean equals(final Object o) {
        // Compares the exact runtime class first and then the values with Objects.equals, so two
        // Some(null) instances are equal and hash alike.
        return o != null && o.getClass().equals(this.getClass()) && java.util.Objects.equals(this.value, ((Some) o).get());
    }

    @Override
    public final int hashCode() {
        return java.util.Objects.hashCode(this.value);
    }

    @Override
    public final String toString() {
        return "Some{" + this.value + '}';
    }
}
