/*
 * Times an interval on the monotonic System.nanoTime clock, starting at create().
 */
package com.f5.rest.common;

/**
 * Measures the time from {@link #create()} to {@link #stop()} in microseconds.
 */
public class StopWatch {

    private final long startNanos;

    private StopWatch() {
        this.startNanos = System.nanoTime();
    }

    public static StopWatch create() {
        return new StopWatch();
    }

    /**
     * @return the microseconds elapsed since the stop watch was created
     */
    public long stop() {
        // Integer division truncates, so 1,999 ns elapsed reads as 1 µs.
        return (System.nanoTime() - this.startNanos) / 1000L;
    }
}
