/*
 * Pairs an optional start date and an optional end date, and compares timespans by value.
 */
package com.calravik.retail.android.internal.model;

import com.calravik.retail.android.internal.util.Option;

import java.util.Date;

/**
 * Immutable activity window; an empty bound is open.
 */
public class Timespan {
    private final Option<Date> startDate;
    private final Option<Date> endDate;

    public Timespan(Option<Date> startDate, Option<Date> endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Option<Date> getStartDate() {
        return startDate;
    }

    public Option<Date> getEndDate() {
        return endDate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Timespan timespan = (Timespan) o;

        // Delegates to Option equality, so two empty bounds match because every None equals every
        // other. A null Option field would throw here.
        return startDate.equals(timespan.startDate) && endDate.equals(timespan.endDate);
    }

    @Override
    public int hashCode() {
        // Example: with both bounds empty, each None hashes to 0, which gives 31 * 0 + 0 = 0.
        return 31 * startDate.hashCode() + endDate.hashCode();
    }

    @Override
    public String toString() {
        return "Timespan{" +
                "startDate=" + startDate +
                ", endDate=" + endDate +
                '}';
    }
}
