package com.f5.rest.workers.analytics;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Splits a duration into nBins equal bins, all in microseconds.
 */
public class EventTimebase {
    private final long durationUsec;
    private final int nBins;

    // -----------------------------------------------------------------------
    // Public Methods

    /**
     * Create a new event timebase with a duration and number of slots
     * 
     * @param durationLength
     *            Period over which to measure.
     * @param durationType
     *            Period type for the duration length
     * @param nBins
     *            The number of bins/slots to use.
     */
    public EventTimebase(long durationLength, TimeUnit durationType, int nBins) {
        // TimeUnit.convert saturates at Long.MAX_VALUE or Long.MIN_VALUE instead of overflowing.
        durationUsec = TimeUnit.MICROSECONDS.convert(durationLength,
                durationType);
        this.nBins = nBins;
    }

    /**
     * @return The time span of this timebase in Usec
     */
    public long getTimeSpanUsec() {
        return durationUsec;
    }

    /**
     * @return The time span of individual time - slot bins in Usec
     */
    public long getBinTimeSpanUsec() {
        // Integer division drops the remainder: 10 s over 3 bins gives 3,333,333 µs per bin. nBins
        // of 0 throws ArithmeticException.
        return getTimeSpanUsec() / nBins;
    }

    /**
     * Normalize a time in Usec to the bin boundary for this time base
     * 
     * @param uSec
     *            The time to normalize in Usec
     * @return The normalized Usec value
     */
    public long normalize(long uSec) {
        // Rounds down to a bin start, e.g. 25,000,000 µs with 10,000,000 µs bins gives 20,000,000.
        // For negative input the remainder is negative, so the value rounds toward zero instead.
        long offset = uSec % getBinTimeSpanUsec();
        return uSec - offset;
    }

    /**
     * Returns epoch milliseconds. Joda throws IllegalArgumentException when ts does not match the
     * pattern.
     */
    public long getTimestampMillisecsUtc(String ts, String tsFormat) {
        DateTimeFormatter fmt = DateTimeFormat.forPattern(tsFormat);
        DateTime dt = fmt.parseDateTime(ts);
        return dt.getMillis();
    }

    public long normalize(String ts, String tsFormat) {
        return normalize(getTimestampMillisecsUtc(ts, tsFormat) * 1000);
    }

    /**
     * Rounds the upper bound up to the next bin boundary, then steps back one full span. With 60 s
     * over 6 bins, 125 s gives 130 − 60 = 70 s. An exact boundary still adds a whole bin: 120 s
     * also gives 70 s.
     */
    public long startTime(long upperBoundMicrosUtc) {
        long offset = getBinTimeSpanUsec()
                - (upperBoundMicrosUtc % getBinTimeSpanUsec());
        return upperBoundMicrosUtc + offset - getTimeSpanUsec();
    }

    /**
     * Inclusive last microsecond of the window, e.g. start 70 s gives 129,999,999 µs.
     */
    public long endTime(long upperBoundMicrosUtc) {
        return startTime(upperBoundMicrosUtc) + durationUsec - 1L;
    }

    /**
     * Prints the six bin ranges for a sample timestamp.
     */
    public static void main(String[] args) {
        EventTimebase et = new EventTimebase(60, TimeUnit.SECONDS, 6);

        String tsFormat = "YYYY-MM-dd'T'HH:mm:ssZ";
        String endTime = "2013-10-09T12:54:06-0700";
        long timeUpperBoundMicrosUtc = et.getTimestampMillisecsUtc(endTime,
                tsFormat) * 1000;
        long lowerBoundMicrosUtc = et.startTime(timeUpperBoundMicrosUtc);

        long timeSpanPerBinMicroSeconds = et.getBinTimeSpanUsec();
        for (int i = 0; i < 6; i++) {
            long lowerBound = lowerBoundMicrosUtc + i
                    * timeSpanPerBinMicroSeconds;
            long upperBound = lowerBoundMicrosUtc + (i + 1)
                    * timeSpanPerBinMicroSeconds - 1;
            System.out.printf("bin %d start: %s end: %s\n", i, new DateTime(
                    lowerBound / 1000), new DateTime(upperBound / 1000));
        }
    }
}
