// Stand-in for the reporting service's Thrift enum com.f5.avr.reporter.request.RequestType: the
// kind of report a Request asks for. Sent on the wire as its i32 value.
package com.f5.avr.reporter.request;

public enum RequestType {
    /** The values of one entity, as name and id. */
    DIMENSION(1),
    /** Measures aggregated per entity value over the timeframe. */
    AGGREGATED(2),
    /** Measures aggregated per entity value and per time bucket. */
    OVERTIME(3),
    /** The number of entity values an AGGREGATED request would list. */
    COUNT(4);

    private final int value;

    RequestType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static RequestType findByValue(int value) {
        for (RequestType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
