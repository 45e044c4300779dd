package com.f5.rest.workers.difference;

import com.f5.rest.workers.CollectionState;

/**
 * Defines the collection state for all the difference result task
 */
public class DifferenceTaskCollectionState extends
        CollectionState<DifferenceTaskItemState> {
}
