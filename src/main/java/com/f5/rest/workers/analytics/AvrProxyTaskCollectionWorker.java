/*
 * Collection of AVR proxy tasks that reuses the generic task collection with its own purge rule
 * and a status helper for task workers. Item updates are not applied automatically. Each task
 * worker pushes its status through sendUpdateToTCW, which maps the worker's link to its parent
 * task and sends the update there. Once an hour, tasks whose last update is more than ten minutes
 * old are purged.
 */
package com.f5.rest.workers.analytics;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestWorker;
import com.f5.rest.workers.task.TaskCollectionWorker;
import com.f5.rest.workers.task.TaskItemState;
import com.f5.rest.workers.task.TaskPurgeRule;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Represents a RESTful collection of AVR tasks.
 */
public class AvrProxyTaskCollectionWorker extends TaskCollectionWorker<AvrProxyTaskItemState, AvrProxyTaskCollectionState, AvrProxyTaskWorker> {

    // should be /mgmt/shared/analytics/avr-proxy-tasks
    public final static String WORKER_URI_PATH = RestHelper.buildUriPath("shared/", "analytics/", "avr-proxy-tasks");

    public AvrProxyTaskCollectionWorker() {
        super(AvrProxyTaskItemState.class, AvrProxyTaskCollectionState.class, AvrProxyTaskWorker.class);
        // we handle updates
        setTaskItemAutoUpdated(false);
    }

    @Override
    protected long getTaskPurgePeriodInMillis() {
        // purge once an hour
        return TimeUnit.HOURS.toMillis(1);
    }

    @Override
    protected TaskPurgeRule getTaskPurgeRule() {
        return new TaskPurgeRule() {

            @Override
            public boolean isToPurge(TaskItemState taskItem) {
                // The cutoff is recomputed on every call, so it moves with the clock. A task last
                // updated 11 minutes ago is purged, and one updated 9 minutes ago is kept.
                Calendar cutoffTime = Calendar.getInstance();
                // we will delete tasks that were last updated more than 10 minutes ago
                cutoffTime.add(Calendar.MINUTE, -10);
                // lastUpdateMicros is in microseconds, so the millisecond cutoff is scaled by 1000
                // before the comparison.
                long cutoffMicros = TimeUnit.MILLISECONDS.toMicros(cutoffTime.getTimeInMillis());

                if (taskItem.lastUpdateMicros < cutoffMicros) {
                    return true;
                }

                return false;
            }

        };
    }

    // used by proxy tasks to update the parent status
    public static void sendUpdateToTCW(RestWorker w, URI selfLink, TaskItemState body) {
        try {
            // Every /worker occurrence is removed from the link, so a link ending in the task id
            // followed by /worker becomes the parent task link. body.selfLink is then overwritten
            // with that parent link.
            URI parentTaskUri = new URI(selfLink.toString().replace("/worker", ""));
            body.selfLink = parentTaskUri;

            // The parent link is made local on the calling worker's own port before the status
            // update is sent.
            URI tcw = RestHelper.makeLocalUri(parentTaskUri, w.getUri().getPort());
            TaskCollectionWorker.sendStatusUpdate(tcw, body);
        } catch (URISyntaxException ex) {
            // A malformed link only logs a warning. No update is sent, and the caller is not told.
            w.getLogger().warning(ex.getMessage());
        }
    }

}
