package com.f5.rest.workers;

/**
 * RpmTaskCollectionState stores the state for RpmTaskCollection worker
 */
public class RpmTaskCollectionState extends CollectionState<RpmTaskState> {
}
