/*
 * Typed collection state whose items are EventItemContainer objects, used by the container
 * collection worker.
 */
package com.f5.rest.workers.analytics;

import com.f5.rest.workers.CollectionState;

public class EventContainerCollectionState
        extends CollectionState<EventItemContainer> {
}
