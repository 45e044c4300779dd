/*
 * Keeps a time-windowed average in a ring of buckets indexed by time slot, using parallel arrays
 * for sums, counts and the slot each bucket holds. add restarts a bucket whose slot has moved on.
 * calculateAverageAllAcrossBuckets counts only the buckets whose slot lies within the window.
 */
package com.f5.rest.common;

/**
 * Moving average over a time window split into buckets. Each sample lands in the bucket of the
 * time it is added; buckets older than the window are dropped, so the average covers at most the
 * last {@code buckets * bucketMicros} microseconds. Not synchronized: callers serialize access.
 */
public class MovingAverageDouble {

    private final long bucketMicros;
    private final double[] sums;
    private final long[] counts;
    // the time slot (now / bucketMicros) each bucket currently holds
    private final long[] slots;

    public MovingAverageDouble(long bucketMicros, int buckets) {
        if (bucketMicros <= 0 || buckets <= 0) {
            throw new IllegalArgumentException("bucketMicros and buckets must be positive");
        }
        this.bucketMicros = bucketMicros;
        this.sums = new double[buckets];
        this.counts = new long[buckets];
        this.slots = new long[buckets];
        for (int i = 0; i < buckets; i++) {
            // Long.MIN_VALUE marks a bucket as never used; it is below any oldest slot, so unused
            // buckets are never counted.
            this.slots[i] = Long.MIN_VALUE;
        }
    }

    public void add(Double value) {
        if (value == null) {
            return;
        }
        long slot = RestHelper.getNowMicrosUtc() / this.bucketMicros;
        // floorMod keeps the index in range even for a negative slot.
        int index = (int) Math.floorMod(slot, (long) this.slots.length);
        if (this.slots[index] != slot) {
            // the bucket still holds an expired slot: start it over
            this.slots[index] = slot;
            this.sums[index] = 0;
            this.counts[index] = 0;
        }
        this.sums[index] += value;
        this.counts[index]++;
    }

    /**
     * Average of all samples in the buckets still inside the window, or 0.0 when there are none.
     */
    public Double calculateAverageAllAcrossBuckets() {
        // For example, with one-second buckets and 5 buckets at 12.3 s, the current slot is 12 and
        // slots 8 to 12 count. A bucket still holding slot 7 is skipped even though it was never
        // cleared.
        long oldestSlot = RestHelper.getNowMicrosUtc() / this.bucketMicros - this.slots.length + 1;
        double sum = 0;
        long count = 0;
        for (int i = 0; i < this.slots.length; i++) {
            if (this.slots[i] >= oldestSlot) {
                sum += this.sums[i];
                count += this.counts[i];
            }
        }
        return count == 0 ? 0.0 : sum / count;
    }
}
