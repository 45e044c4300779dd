/*
 * In-memory state of the coordinator: items holds a reference to each task whose worker became
 * available, and it is shrunk by DELETE.
 */
package com.f5.rest.workers;

import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestWorkerState;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CoordinatorWorkerState extends RestWorkerState {
	public List<RestReference> items = new ArrayList<RestReference>();

	// extra keys specific to this worker state
	public Map<URI, Integer> statusPerTask = new HashMap<URI, Integer>();
}
