/*
 * Stored state of one sandbox: a UUID primary key, a name as natural key, the lifecycle status
 * that SandboxCollectionWorker advances, failure text, and the host parameters used to start its
 * process, which default to an empty instance.
 */
package com.f5.rest.workers;

import com.f5.rest.common.RestWorkerState;
import com.f5.rest.common.RestWorkerStateNaturalKey;
import com.f5.rest.common.RestWorkerStatePrimaryKey;

import java.util.UUID;

public class SandboxState extends RestWorkerState {

    @RestWorkerStatePrimaryKey
    public UUID id;

    @RestWorkerStateNaturalKey
    public String name;

    public enum Status {
        CREATING_JVM_PROCESS,
        VERIFYING_JVM_PROCESS,
        SANDBOX_ACTIVE,
        SANDBOX_PAUSED,
        JVM_CREATION_FAILED,
        DELETED
    }

    public Status status;
    public String failureMessage;
    public RestWorkerHostParameters hostParams = new RestWorkerHostParameters();
}
