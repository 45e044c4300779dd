/*
 * Body of a coordinator PUT, read to pick validation, finalization, rollback or enlistment.
 */
package com.f5.rest.common;

public class RestWorkerHelperCoordinationPutRequest {
    /**
     * Codes of 400 or more fail the task; lower codes enlist it.
     */
    public Integer coordinationTaskStatusCode;
    public  boolean isValidationRequest;
    public  CoordinationTask task;
}
