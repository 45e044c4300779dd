/*
 * REST collection worker for event analysis tasks under the shared analytics path, with
 * EventAnalysisWorker serving each item. Items are not replicated and are not updated
 * automatically. Each PUT is checked against the stored item before the inherited handler applies
 * it. A static helper sends a child worker's status to its parent task with a caller-supplied
 * completion.
 */
package com.f5.rest.workers.analytics;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestWorker;
import com.f5.rest.workers.task.TaskCollectionWorker;
import com.f5.rest.workers.task.TaskItemState;

import java.net.URI;
import java.net.URISyntaxException;

public class EventAnalysisTaskCollectionWorker
		extends TaskCollectionWorker<EventAnalysisTaskState, EventAnalysisTaskCollectionState, EventAnalysisWorker> {

	public static final String WORKER_URI_PATH = RestHelper.buildUriPath("shared/", "analytics/",
			"event-analysis-tasks");

	public EventAnalysisTaskCollectionWorker() {
		super(EventAnalysisTaskState.class, EventAnalysisTaskCollectionState.class, EventAnalysisWorker.class);
		super.setReplicated(false);
		super.setTaskItemAutoUpdated(false);
	}

	@Override
	protected void onPut(final RestOperation put) {
		// The stored item is loaded first so its status can be compared with the requested one.
		// The PUT is then either failed or applied inside this callback.
		final String itemId = super.getItemIdFromRequest(put);
		final EventAnalysisTaskState clientState = put.getTypedBody(EventAnalysisTaskState.class);
		loadChildResourceState(itemId, new RestRequestCompletion() {

			@Override
			public void completed(RestOperation operation) {
				EventAnalysisTaskState storageState = EventAnalysisTaskCollectionWorker.this
						.getStateFromRequest(operation);
				// Finished means neither running nor still CREATED. Together with isFailed, this
				// decides whether the stored item has ended.
				boolean isFailed = isFailed(storageState.status);
				boolean isFinished = !isRunning(storageState.status)
						&& storageState.status != TaskItemState.Status.CREATED;

				// Verify that the PUT is not trying to re-animate the EAT
				if (clientState.status == TaskItemState.Status.STARTED && (isFailed || isFinished)) {
					// The PUT is rejected only when it asks for STARTED on an item that has failed
					// or finished; any other target status goes to the inherited handler. A
					// rejection is logged at finest level and leaves the stored item as it was.
					Exception e = new IllegalStateException(String.format(
							"Invalid transition from %s to %s, ignoring PUT. Origin:%s.  SelfLink:%s",
							storageState.status, clientState.status, put.getReferer(), clientState.selfLink));
					getLogger().finest(e.getMessage());
					put.fail(e);
					return;
				} else {
					EventAnalysisTaskCollectionWorker.super.onPut(put);
				}
			}

			@Override
			public void failed(Exception ex, RestOperation operation) {
				// If the stored item cannot be loaded, the PUT fails with that same exception and
				// no update is applied.
				put.fail(ex);
			}
		});

	}

	/**
	 * Uses the same parent lookup as the aggregation collection worker. Every "/worker" in the
	 * self link is removed, e.g. .../event-analysis-tasks/abc/worker becomes
	 * .../event-analysis-tasks/abc. The result becomes the body's selfLink and is sent to the
	 * calling worker's local port with the given completion.
	 */
	public static void sendUpdateToTCW(RestWorker worker, URI selfLink, TaskItemState body,
			RestRequestCompletion completion) {
		try {
            URI parentTaskUri = new URI(selfLink.toString().replace("/worker", ""));
			body.selfLink = parentTaskUri;
			TaskCollectionWorker.sendStatusUpdate(
					RestHelper.makeLocalUri(parentTaskUri, worker.getUri().getPort()),
					body, completion);
		} catch (URISyntaxException e) {
			RestHelper.throwableStackToString(e);
		}
	}
}
