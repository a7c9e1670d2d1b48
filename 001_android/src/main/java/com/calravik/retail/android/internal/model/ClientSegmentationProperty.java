/*
 * Immutable value for one segmentation condition, with field-wise equality. The comparison itself
 * is left to the SegmentationOperator it holds, whose apply method takes two ints.
 */
package com.calravik.retail.android.internal.model;

/**
 * Condition on the number of occurrences of a segmentation within an interval.
 */
public class ClientSegmentationProperty {

    private final String segmentationId;
    private final int occurrences;
    private final SegmentationOperator operator;
    private final int intervalSeconds;

    public ClientSegmentationProperty(String segmentationId, int occurrences, SegmentationOperator operator,
            int intervalSeconds) {
        this.segmentationId = segmentationId;
        this.occurrences = occurrences;
        this.operator = operator;
        this.intervalSeconds = intervalSeconds;
    }

    public String getSegmentationId() {
        return segmentationId;
    }

    public int getOccurrences() {
        return occurrences;
    }

    public SegmentationOperator getOperator() {
        return operator;
    }

    public int getIntervalSeconds() {
        return intervalSeconds;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ClientSegmentationProperty that = (ClientSegmentationProperty) o;

        // segmentationId and operator are compared null-safely, while occurrences and
        // intervalSeconds must match exactly.
        if (segmentationId != null ? !segmentationId.equals(that.segmentationId) : that.segmentationId != null)
            return false;
        if (occurrences != that.occurrences) return false;
        if (operator != null ? !operator.equals(that.operator) : that.operator != null)
            return false;
        return intervalSeconds == that.intervalSeconds;
    }

    @Override
    public int hashCode() {
        // Uses operator.ordinal() rather than the enum's identity-based hashCode, so the value
        // stays the same across runs but shifts if the enum constants are reordered. For example,
        // with a segmentationId hash of h, 3 occurrences, GE_SEGMENTATION_OPERATOR (ordinal 3) and
        // 60 seconds, the result is ((31h + 3) * 31 + 3) * 31 + 60.
        int result = segmentationId.hashCode();
        result = 31 * result + occurrences;
        result = 31 * result + operator.ordinal();
        result = 31 * result + intervalSeconds;
        return result;
    }

    @Override
    public String toString() {
        return "ClientSegmentationProperty{" +
                "segmentationId=" + segmentationId +
                ", occurrences=" + occurrences +
                ", operator=" + operator +
                ", intervalSeconds=" + intervalSeconds +
                '}';
    }
}
