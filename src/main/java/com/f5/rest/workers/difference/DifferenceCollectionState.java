package com.f5.rest.workers.difference;

import com.f5.rest.workers.CollectionState;

/**
 * Defines the collection state for difference results
 */
public class DifferenceCollectionState extends
        CollectionState<DifferenceResultState> {
}
