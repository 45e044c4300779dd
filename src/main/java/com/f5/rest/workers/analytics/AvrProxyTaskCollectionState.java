package com.f5.rest.workers.analytics;

import com.f5.rest.workers.CollectionState;

/**
 * Defines the state of a collection of proxy tasks.
 */
public class AvrProxyTaskCollectionState extends CollectionState<AvrProxyTaskItemState> {

}
