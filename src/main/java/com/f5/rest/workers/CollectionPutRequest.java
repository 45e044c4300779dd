/*
 * Body of a PUT against a whole collection: the items to apply plus two optional flags, each with
 * a constant that names its JSON field. Both flags are Boolean objects, so a field left out stays
 * null and can be told apart from an explicit false.
 */
package com.f5.rest.workers;

import com.f5.rest.common.RestWorkerState;

import java.util.List;

public class CollectionPutRequest<T extends RestWorkerState> extends RestWorkerState {

    /** The list of collection items to include in the request invocation. */
    public List<T> items;

    /** Boolean indicating if items not included in the invocation should be kept instead of removed */
    public Boolean skipDeletes;

    /** The named constant which must be used in JSON to indicate the skipDeletes property. */
    public static final String FIELD_NAME_SKIP_DELETES = "skipDeletes";

    /** Boolean indicating if the generation should be enforced at collection level for PUT requests. */
    public Boolean enforceCollectionLevelGeneration;

    /** The named constant which must be used in JSON to indicate the enforceCollectionLevelGeneration property. */
    public static final String FIELD_NAME_ENFORCE_GENERATION = "enforceCollectionLevelGeneration";
}
