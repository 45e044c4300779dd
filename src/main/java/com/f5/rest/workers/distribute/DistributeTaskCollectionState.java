/*
 * Collection state whose items are DistributeTaskItemState; adds no members.
 */
package com.f5.rest.workers.distribute;

import com.f5.rest.workers.CollectionState;

public class DistributeTaskCollectionState
     extends CollectionState<DistributeTaskItemState> {
}
