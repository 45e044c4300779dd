/*
 * Collection state whose items are event aggregation task states; it adds no members of its own.
 */
package com.f5.rest.workers.analytics;

import com.f5.rest.workers.CollectionState;

public class EventAggregationTaskCollectionState extends CollectionState<EventAggregationState> {
}
