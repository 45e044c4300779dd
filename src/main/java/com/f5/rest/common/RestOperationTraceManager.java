/*
 * Holds the handlers that trace calls with an operation. isTracingEnabled records whether any
 * handler is registered, so trace returns at once when none are.
 */
package com.f5.rest.common;

import java.util.concurrent.ConcurrentLinkedQueue;

public class RestOperationTraceManager {
	private final ConcurrentLinkedQueue<RestRequestCompletion> tracingNotifications = new ConcurrentLinkedQueue<RestRequestCompletion>();

	private boolean isTracingEnabled;

	public void addTracingHandler(RestRequestCompletion notification) {
		this.tracingNotifications.add(notification);
		this.isTracingEnabled = true;
	}

	public void removeTracingHandler(RestRequestCompletion notification) {
		this.tracingNotifications.remove(notification);
		// Recomputed from the queue, so removing one handler keeps tracing on while others remain.
		this.isTracingEnabled = !this.tracingNotifications.isEmpty();
	}

	void trace(RestOperation operation) {
		if (!this.isTracingEnabled) {

			return;
		}

		for (RestRequestCompletion handler : this.tracingNotifications) {
			handler.completed(operation);
		}
	}

}
