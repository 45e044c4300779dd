/*
 * Bounds of a time window, held as two public long values.
 */
package com.f5.rest.workers.analytics.avr;

public class AvrTimeRange {
    public long from;
    public long to;
}
