package com.calravik.retail.android.internal.util;

public final class Some<T> implements Optional<T> {
    private final T value;

    /**
     * Never holds null, so get, equals and hashCode need no null checks.
     */
    public Some(final T value) {
        if (value == null) {
            throw new IllegalArgumentException("value can not be null");
        }

        this.value = value;
    }

    @Override
    public final T get() {
        return this.value;
    }

    @Override
    public final T orElse(final T other) {
        return this.value;
    }

    @Override
    public final boolean isEmpty() {
        return false;
    }

    @Override
    public final boolean equals(final Object o) {
        // Compares exact classes, so equal values in different Optional implementations are not
        // equal.
        return o != null && o.getClass().equals(this.getClass()) && this.value.equals(((Some) o).get());
    }

    @Override
    public final int hashCode() {
        return this.value.hashCode();
    }

    @Override
    public final String toString() {
        return "Some{" + this.value + '}';
    }
}
