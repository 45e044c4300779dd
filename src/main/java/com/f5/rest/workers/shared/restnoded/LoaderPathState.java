/*
 * Single loader-path record with a UUID primary key and a workerPath natural key; the constant
 * repeats that field's name.
 */
package com.f5.rest.workers.shared.restnoded;

import com.f5.rest.common.RestWorkerState;
import com.f5.rest.common.RestWorkerStateNaturalKey;
import com.f5.rest.common.RestWorkerStatePrimaryKey;

import java.util.UUID;

public class LoaderPathState extends RestWorkerState {

    @RestWorkerStatePrimaryKey
    public UUID id;

    @RestWorkerStateNaturalKey
    public String workerPath;

    public static final transient String WORKER_PATH_PROPERTY_NAME = "workerPath";

}
