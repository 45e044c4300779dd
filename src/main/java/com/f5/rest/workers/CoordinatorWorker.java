/*
 * Creates and tracks coordination tasks under shared/coordinator. A POST validates the body, fills
 * in the id, links, kind, an empty reference set and a timestamp, and registers a
 * CoordinationTaskHelperWorker at shared/coordinator/<id>. It then waits for that worker to become
 * available before it lists the task and replies. A DELETE, usually sent by the task worker
 * itself, unregisters the task worker and removes its listing; nothing is persisted across
 * restarts.
 */
package com.f5.rest.workers;

import com.f5.rest.common.CompletionHandler;
import com.f5.rest.common.CoordinationTask;
import com.f5.rest.common.CoordinationTaskHelper;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;

import java.net.URI;
import java.util.HashSet;
import java.util.UUID;

public class CoordinatorWorker extends RestWorker {

    // Define variables to represent the URI endpoint of this type of worker
    public final static String WORKER_URI_PATH = "shared/coordinator";

    /**
     * Lists the available tasks; it is served by onGet and returned as the state of POST and
     * DELETE replies.
     */
    private final CoordinatorWorkerState state = new CoordinatorWorkerState();

    @Override
    public void onStart(RestServer server) throws Exception {
        super.setPublic(true);
        super.setSynchronized(true);
        // Coordination tasks are not persisted they disappear across process restarts
        super.setPersisted(false);
        super.makeKind(WORKER_URI_PATH, this.state);

        // The public self link is stored in the state so GET replies carry it.
        this.state.selfLink = super.makePublicUri(getUri());

        super.onStart(server);
    }

    @Override
    protected void onGet(RestOperation get) {
        get.setBody(this.state);
        get.complete();
    }

    @Override
    protected void onPost(RestOperation post) {
        CoordinationTask task = validatePost(post);

        if (task == null) {
            return;
        }

        // Task ids must be unique among the registered task workers; a repeated id fails before a
        // second worker is created.
        if (getServer().checkIsWorkerRegistered(getUriPathForTaskWorker(task.id))) {
            // Repeated task is not allowed
            post.fail(
                    new IllegalArgumentException("Task id already exists: " + task.id));
            return;
        }

        createWorkerForCoordinationTask(post, task);
    }

    private String getUriPathForTaskWorker(String uuid) {
        return RestHelper.buildUriPath(WORKER_URI_PATH, uuid);
    }

    private void createWorkerForCoordinationTask(final RestOperation post, final CoordinationTask task) {
        final CoordinationTaskHelperWorker worker = new CoordinationTaskHelperWorker(this, task);

        URI taskWorkerUri = null;

        try {
            // Registration failure, for example a path conflict, fails the POST and no reference
            // is recorded.
            taskWorkerUri = getServer().registerWorkerUri(getUriPathForTaskWorker(task.id), worker);
        } catch (Exception e) {
            post.fail(e);
            return;
        }

        // The POST is answered only once the new task worker's URI is available, so a client never
        // gets a link to a worker that is still starting.
        super.createAvailabilityMonitor(taskWorkerUri)
                .setMonitorInterval(100)
                .setAllAvailableCompletion(new CompletionHandler<Void>() {

                    @Override
                    public void completed(Void operation) {
                        // The task appears in the listing only after its worker is available.
                        CoordinatorWorker.this.state.items.add(new RestReference(task.selfLink));
                        completePost(post, task, CoordinatorWorker.this.state);
                    }

                    @Override
                    public void failed(Exception ex, Void operation) {
                        getLogger().severeFmt("Creating task worker timeout, referer:%s", post.getReferer());
                        post.fail(ex);
                    }
                }).start();
    }

    @Override
    protected void onDelete(RestOperation delete) {
        CoordinationTask task = (CoordinationTask) delete.getBody(CoordinationTask.class);

        // The task id in the body identifies which worker to remove; without it nothing is
        // unregistered.
        if ((task.id == null) || task.id.isEmpty()) {
            delete.fail(new IllegalArgumentException("task.body"));
            return;
        }

        getServer().unRegisterWorker(getUriPathForTaskWorker(task.id));
        // Removes only the first reference whose path ends with the id, then stops iterating.
        for (RestReference r : this.state.items) {
            if (r.link.getPath().endsWith(task.id)) {
                this.state.items.remove(r);
                break;
            }
        }

        completeDelete(delete, task, this.state);
    }

    private CoordinationTask validatePost(RestOperation post) {
        CoordinationTask task = (CoordinationTask) post.getBody(CoordinationTask.class);

        // Workers may only join through enrollment PATCHes, so a POST that already carries worker
        // references is rejected.
        if ((task.workerReferences != null) && (task.workerReferences.size() > 0)) {
            post.fail(new IllegalArgumentException("workerReferences"));
            return null;
        }

        // If no task id specified, generated a unique one
        if (task.id == null) {
            // A random UUID is used when the caller gives no id.
            task.id = UUID.randomUUID().toString();
        }

        task.selfLink = RestHelper.makePublicUri(RestHelper.extendUriSafe(getUri(), task.id));
        task.localLink = CoordinationTaskHelper.makeLocalTaskUri(getServer(), task.id);
        task.kind = RestHelper.makeKind(WORKER_URI_PATH, CoordinationTask.class);
        // Replaces a null or empty set with a fresh mutable set, which enrollment patches add to
        // later.
        task.workerReferences = new HashSet<RestReference>();

        // If no time stamp, set one
        if (task.creationTimeUtcMicros == null) {
            task.creationTimeUtcMicros = RestHelper.getNowMicrosUtc();
        }

        return task;
    }
}
