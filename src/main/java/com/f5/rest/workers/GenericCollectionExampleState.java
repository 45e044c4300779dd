/*
 * Generic collection state that adds a list of items, typed by T, to a state that carries a
 * description.
 */
package com.f5.rest.workers;

import com.f5.rest.common.RestWorkerState;
import com.f5.rest.workers.indexing.RestWorkerStateWithDescription;

import java.util.List;

/**
 * Collection state holding a typed list of items.
 * 
 * @param <T>
 *            A type that inherits RestWorkerState
 */
public class GenericCollectionExampleState<T extends RestWorkerState> extends RestWorkerStateWithDescription {
    public List<T> items;
}
