/*
 * Holds one statistic as public fields that callers fill in directly; the no-argument constructor
 * leaves value null, as a description-only stat needs.
 */
package com.f5.rest.common;

/**
 * One named statistic of a {@link RestWorkerStats}. The value is a double so it can hold both
 * integral and fractional values; it is null when the stat carries only a description.
 */
public class Stat {

    public Double value;

    public String description;

    public long lastUpdateMicros;

    public RestWorker.StatUpdateType updateType;

    /**
     * Optional reference to a resource with more information on the stat.
     */
    public RestReference statInfoReference;

    public RestWorkerStats nestedStats;

    public Stat() {
    }

    /**
     * The double is boxed into value, so a stat made this way starts with a non-null value.
     */
    public Stat(double value) {
        this.value = value;
    }
}
