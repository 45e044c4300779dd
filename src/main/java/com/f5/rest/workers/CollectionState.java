/*
 * Generic collection body that holds the list of item states.
 */
package com.f5.rest.workers;

import com.f5.rest.common.RestWorkerState;

import java.util.List;

public class CollectionState<T extends RestWorkerState> extends RestWorkerState { 
	public List<T> items;
}
