package com.f5.rest.workers;

/**
 * Role collection state
 */
public class RolesCollectionState extends CollectionState<RolesWorkerState> {
}
