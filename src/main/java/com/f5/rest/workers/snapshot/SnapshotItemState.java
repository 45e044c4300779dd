/*
 * Data holder for one snapshot: an id, a name, a description, a creation time and, for each
 * collection link, the recorded kind and item generations, held in the two nested classes.
 */
package com.f5.rest.workers.snapshot;

import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestWorkerState;
import com.f5.rest.common.RestWorkerStatePrimaryKey;

import java.net.URI;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A snapshot: for each collection link it was taken of, the generation of every item the
 * collection held at that time.
 */
public class SnapshotItemState extends RestWorkerState {

    /**
     * What was recorded for one collection: its kind and one element per item.
     */
    public static class SnapshotResultPerKind {
        public String kind;
        public List<SnapshotResultElement> resultElementList;
    }

    /**
     * One item at its recorded generation; generationReference is the item's selfLink with the
     * generation as a query.
     */
    public static class SnapshotResultElement {
        /**
         * The item's generation as it stood when the snapshot was taken.
         */
        public Integer generation;
        public RestReference generationReference;
    }

    /**
     * The snapshot's primary key.
     */
    @RestWorkerStatePrimaryKey
    public UUID id;

    public String name;

    public String description;

    public Date creationTime;

    /**
     * Keyed by the collection link; the value is null until that collection has been read.
     */
    public Map<URI, SnapshotResultPerKind> resultPerKind;
}
