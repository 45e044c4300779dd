package com.f5.rest.workers.analytics;

import com.f5.rest.common.RestWorkerState;
import com.f5.rest.common.RestWorkerStateNaturalKey;
import com.f5.rest.common.RestWorkerStatePrimaryKey;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class EventItemContainer
        extends
            RestWorkerState {
    /**
     * The id is both the primary and the natural key. On a new instance, items starts as an empty
     * list rather than null.
     */
    @RestWorkerStatePrimaryKey
    @RestWorkerStateNaturalKey
    public UUID id;

    /**
     * Individual items that are events represented in the form of JSON blobs.
     * Although JSON works well in JAVA world, it is here used as a BLOB which
     * is opaque.
     */
    public List<Object> items = new ArrayList<Object>();
}
