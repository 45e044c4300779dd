/*
 * Maps each child key to its current generation. A value at or below the threshold marks a deleted
 * child.
 */
package com.f5.rest.workers.storage;

import java.util.Map;

/**
 * Reply to a children=generations storage query: each child key with its current generation.
 */
public class StorageChildrenGenerationsResponse {
    /**
     * Generations at or below this value mark deleted keys, which store their generation negated.
     */
    public static final long GENERATION_DELETE_THRESHOLD = 0L;

    public Map<String, Long> entries;
}
