package com.f5.rest.workers.authz;

import com.f5.rest.workers.CollectionState;

/**
 * Collection state of the remote resources
 *
 */
public class RemoteResourcesCollectionState extends CollectionState<RemoteResourcesState> {}
