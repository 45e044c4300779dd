// Stand-in for the reporting service's Thrift enum com.f5.avr.reporter.request.FilterOperatorType:
// how a FilterPredicate compares a column with its values. Sent on the wire as its i32 value.
package com.f5.avr.reporter.request;

public enum FilterOperatorType {
    /** Equal to one of the values. */
    FILTER_OPERATOR_TYPE_EQ(1),
    /** Equal to none of the values. */
    FILTER_OPERATOR_TYPE_NOT_EQ(2),
    FILTER_OPERATOR_TYPE_GT(3),
    FILTER_OPERATOR_TYPE_GTE(4),
    FILTER_OPERATOR_TYPE_LT(5),
    FILTER_OPERATOR_TYPE_LTE(6),
    /** Matches one of the values as an SQL LIKE pattern ('%' any text, '_' one character). */
    FILTER_OPERATOR_TYPE_LIKE(7);

    private final int value;

    FilterOperatorType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static FilterOperatorType findByValue(int value) {
        for (FilterOperatorType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
