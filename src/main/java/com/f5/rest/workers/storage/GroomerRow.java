/*
 * Holds the quota marks and the running size for one storage key or key prefix, which a groomer
 * can compare against. Rows sort by key alone, so an ordered set of rows keeps at most one row per
 * key. The caller keeps currentSize up to date, and the hiWater and loWater marks decide when
 * grooming starts and stops.
 */
package com.f5.rest.workers.storage;

import java.util.concurrent.atomic.AtomicLong;

/**
 * One quota row of the groomer table. Rows are ordered by storage key only, so a wildcard row and
 * an exact row with the same key compare equal.
 */
public class GroomerRow implements Comparable<GroomerRow> {
    /**
     * The storage key, without the trailing '*' of a wildcard row
     */
    public String storageKey;

    /**
     * True if the row covers every key starting with storageKey
     */
    public boolean isWildcard;

    /**
     * Grooming starts when the current size goes above this mark
     */
    public long hiWater;

    /**
     * Grooming stops when the current size is at or below this mark
     */
    public long loWater;

    /**
     * Current size of the documents covered by the row; may be null
     */
    public AtomicLong currentSize;

    @Override
    public int compareTo(GroomerRow that) {
        // String.compareTo orders the keys by UTF-16 code units and throws NullPointerException if
        // either key is null. isWildcard is ignored here, so "a" sorts before "ab" whatever the
        // flags.
        return this.storageKey.compareTo(that.storageKey);
    }
}
