/*
 * REST collection worker for event aggregation tasks under the shared analytics path, with
 * EventAggregationWorker serving each item. A static helper lets a child worker report status to
 * its parent task.
 */
package com.f5.rest.workers.analytics;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestWorker;
import com.f5.rest.workers.task.TaskCollectionWorker;
import com.f5.rest.workers.task.TaskItemState;

import java.net.URI;
import java.net.URISyntaxException;

public class EventAggregationTaskCollectionWorker
        extends
        TaskCollectionWorker<EventAggregationState, EventAggregationTaskCollectionState, EventAggregationWorker> {

    public static final String WORKER_URI_PATH = RestHelper.buildUriPath("shared/", "analytics/",
            "event-aggregation-tasks");

    public EventAggregationTaskCollectionWorker() {
        super(EventAggregationState.class, EventAggregationTaskCollectionState.class, EventAggregationWorker.class);
        // Puts no limit on pending operations. Items are kept local, not replicated, and task
        // items are not updated automatically.
        super.setMaxPendingOperations(Long.MAX_VALUE);
        super.setReplicated(false);
        super.setTaskItemAutoUpdated(false);
    }

    public static void sendUpdateToTCW(RestWorker worker, URI selfLink, TaskItemState body) {
        try {
            // Every "/worker" in the self link is removed to get the parent task URI, e.g.
            // .../event-aggregation-tasks/abc/worker becomes .../event-aggregation-tasks/abc. That
            // URI becomes the body's selfLink.
            URI parentTaskUri = new URI(selfLink.toString().replace("/worker", ""));
            body.selfLink = parentTaskUri;
            TaskCollectionWorker.sendStatusUpdate(RestHelper.makeLocalUri(parentTaskUri, worker.getUri().getPort()),
                    body);
        } catch (URISyntaxException e) {
            worker.getLogger().warning(e.getMessage());
        }
    }
}
