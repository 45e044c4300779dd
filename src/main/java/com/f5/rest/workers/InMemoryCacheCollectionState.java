/*
 * Holds cached items in a map from host to user to URI, together with grooming marks and polling
 * settings.
 */
package com.f5.rest.workers;

import com.f5.rest.common.RestWorkerState;

import java.util.HashMap;

/**
 * State of the in-memory cache collection, with cached items indexed by host, user and URI.
 */
public class InMemoryCacheCollectionState extends RestWorkerState {
    /**
     * Final, so the top-level map is never replaced; only its contents change.
     */
    public final CacheByHost cacheByHost = new CacheByHost();

    public double totalReferenceValueSizeInBytes;
    public long highMarkGroomInKb;
    public long lowMarkGroomInKb;

    /**
     * Defines how many times we skip polling our target server if none of this fields are accessed
     */
    public int skipPollingOnNoAccessNTimes;

    public long epsilonMicros;

    /**
     * Named HashMap subclasses give each level of the host, user and URI nesting its own type.
     */
    public static class CacheByHost extends HashMap<String, CacheByUser> {
    }

    public static class CacheByUser extends HashMap<String, CacheByUri> {
    }

    public static class CacheByUri extends HashMap<String, InMemoryCacheItem> {
    }
}
