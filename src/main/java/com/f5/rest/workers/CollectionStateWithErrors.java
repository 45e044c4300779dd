/*
 * Collection body that also reports per-item errors as a list of messages under each item's string
 * key. FIELD_NAME_ITEM_ERRORS names that JSON field.
 */
package com.f5.rest.workers;

import com.f5.rest.common.RestWorkerState;

import java.util.List;
import java.util.Map;

public class CollectionStateWithErrors<T extends RestWorkerState> extends CollectionState<T> {

	/** A map of item-level errors encountered during processing, keyed by item */
	public Map<String, List<String>> itemErrors;
	
	public static final String FIELD_NAME_ITEM_ERRORS = "itemErrors";
}
