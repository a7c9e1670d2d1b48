/*
 * Six int comparisons, each chosen by an enum constant; apply(a, b) evaluates a op b.
 */
package com.calravik.retail.android.internal.model;

public enum SegmentationOperator {
    EQ_SEGMENTATION_OPERATOR,
    NE_SEGMENTATION_OPERATOR,
    GT_SEGMENTATION_OPERATOR,
    GE_SEGMENTATION_OPERATOR,
    LT_SEGMENTATION_OPERATOR,
    LE_SEGMENTATION_OPERATOR;

    /**
     * Cached once, because values() returns a fresh array on every call.
     */
    public final static SegmentationOperator[] values = values();

    /**
     * For example, GT_SEGMENTATION_OPERATOR.apply(5, 3) is true and
     * LT_SEGMENTATION_OPERATOR.apply(5, 3) is false.
     */
    public boolean apply(int a, int b) {
        switch (this) {
        case EQ_SEGMENTATION_OPERATOR:
            return a == b;
        case NE_SEGMENTATION_OPERATOR:
            return a != b;
        case GT_SEGMENTATION_OPERATOR:
            return a > b;
        case GE_SEGMENTATION_OPERATOR:
            return a >= b;
        case LT_SEGMENTATION_OPERATOR:
            return a < b;
        case LE_SEGMENTATION_OPERATOR:
            return a <= b;
        // Never reached with the six constants, but the method needs a return on every path.
        default:
            return false;
        }
    }
}
