package com.f5.rest.workers;

import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestWorkerState;

/**
 * A cached value for a reference, refreshed at a given interval.
 */
public class InMemoryCacheItem extends RestWorkerState {

    /**
     * Url being cache-ed
     */
    public RestReference reference;

    /**
     * Defines how frequently the above reference is retrieved from device
     */
    public long refreshIntervalMilliSeconds;

    /**
     * Last value set
     */
    public String referenceValue;

    /**
     * Last access in micros from system time.
     */
    public long lastAccessMicros;
}
