package com.f5.rest.workers.difference;

import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestWorkerState;
import com.f5.rest.common.RestWorkerStateDifferenceResult;
import com.f5.rest.common.RestWorkerStateNaturalKey;
import com.f5.rest.common.RestWorkerStatePrimaryKey;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

/**
 * Defines the entity for the difference result
 */
public class DifferenceResultState extends RestWorkerState {
    /**
     * The primary key of a stored result. Unlike the other fields, it has package access, not
     * public access.
     */
    @RestWorkerStatePrimaryKey
    UUID id;

    /**
     * The natural key of a stored result. DifferenceCollectionWorker validates only input and
     * deviceReference, so a POST can still arrive with name null.
     */
    @RestWorkerStateNaturalKey
    public String name;

    /**
     * Object used to define part of the difference result
     *
     */
    public static class DifferenceResultForKind {

        /**
         * The kind
         */
        public String kind;

        /**
         * Difference result for that kind alone
         */
        public RestWorkerStateDifferenceResult result;

        /**
         * Map of virtual results, contains key per subcollection kind.
         */
        public Map<String, DifferenceResultForKind> resultPerSubCollectionKind;
    }

    /**
     * contains field name to reference virtual difference results.
     */
    public static final String FIELD_NAME_RESULT_PER_KIND = "resultPerKind";

    /**
     * Optional description of the result
     */
    public String description;

    /**
     * time when this entry in this version was created
     */
    public Date creationTime;

    /**
     * device reference
     */
    public RestReference deviceReference;

    /**
     * Actual difference result per kind
     */
    public Map<String, DifferenceResultForKind> resultPerKind;

    /**
     * Input state for this difference result. It can be one of the inventory
     * alone, or 2 of them, or the transform rules, plus implicit parameters such
     * as what to include or what not to include in the comparison
     */
    public DifferenceTaskInputState input;

}
