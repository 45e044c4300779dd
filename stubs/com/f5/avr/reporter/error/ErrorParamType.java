// Stand-in for the reporting service's Thrift enum com.f5.avr.reporter.error.ErrorParamType: what
// an ErrorParam names. Sent on the wire as its i32 value.
package com.f5.avr.reporter.error;

/**
 * Unlike Thrift-generated enums, this one does not implement TEnum.
 */
public enum ErrorParamType {
    EP_ENTITY(1),
    EP_MEASURE(2);

    private final int value;

    ErrorParamType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static ErrorParamType findByValue(int value) {
        for (ErrorParamType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
