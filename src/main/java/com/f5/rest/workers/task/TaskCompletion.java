package com.f5.rest.workers.task;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestLogger;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestRequestSender;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;

import java.net.URI;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class is handy to wait for the completion of a Task (items stored in TaskCollectionWorker)
 */
public class TaskCompletion extends RestRequestCompletion {

    private RestServer restServer;
    private RestLogger logger;
    private RestRequestCompletion taskCompletion;

    private UUID taskId;
    private URI taskCollectionUri;
    private URI subscriptionUri;
    private final AtomicBoolean isTerminalHandled = new AtomicBoolean(false);

    /**
     * Default constructor
     *
     * @param restServer the server used to build local URIs and subscriptions
     * @param logger a logger to use
     * @param taskCompletion the completion to call once the task completes or fails
     */
    public TaskCompletion(RestServer restServer, RestLogger logger,
            RestRequestCompletion taskCompletion) {
        this.restServer = restServer;
        this.logger = logger;
        this.taskCompletion = taskCompletion;
    }

    /**
     * Quick constructor based on RestWorker
     *
     * @param restWorker the RestWorker to get components from
     * @param taskCompletion the completion to call once the task completes or fails
     */
    public TaskCompletion(RestWorker restWorker, RestRequestCompletion taskCompletion) {
        this(restWorker.getServer(), restWorker.getLogger(), taskCompletion);
    }

    /**
     * Receive notification response from task creation POST
     */
    @Override
    public void completed(RestOperation request) {
        // The creation response carries the new task's state. A task that is already terminal
        // sends no further updates, so subscribing would wait forever.
        TaskItemState itemState = request.getTypedBody(TaskItemState.class);

        // If task has already completed we must call completion right away.
        if (itemState.status != null && itemState.status.isTerminalState()) {
            logger.fineFmt("task %s completed immediately", itemState.id);
            completeOrFailCompletion(itemState, request);
            return;
        }

        subscribeToTask(itemState);
    }

    /**
     * Receive HTTP Error response from task creation POST
     */
    @Override
    public void failed(Exception exception, RestOperation request) {
        // If the task creation failed, just notify the task's completion
        taskCompletion.failed(exception, request);
    }

    /**
     * Will complete or fail the task completion as appropriate
     */
    private void completeOrFailCompletion(TaskItemState itemState, RestOperation request) {
        // If the task failed then fail
        if (TaskCollectionWorker.isFailed(itemState.status)) {
            taskCompletion.failed(new IllegalStateException(itemState.errorMessage), request);
            return;
        }

        // Else complete the task to notify that the task has been completed
        taskCompletion.completed(request);
    }

    /**
     * Sends a request to the TaskCollectionWorker to receive notification when the created task is
     * terminated
     */
    private void subscribeToTask(TaskItemState itemState) {
        // The subscription covers the whole collection, so taskId is used to pick this task's
        // notifications out of all of them.
        taskId = itemState.id;

        String collectionPath = RestHelper.makeLocalPath(itemState.selfLink.getPath());

        // build task collection URI
        int idx = collectionPath.lastIndexOf("/");
        if (idx > 0) {
            collectionPath = collectionPath.substring(0, idx);
        }
        taskCollectionUri = RestHelper.buildLocalUriSafe(this.restServer, collectionPath);

        // build completion to handle received notifications
        RestRequestCompletion notifyCompletion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation notification) {
                TaskItemState itemState = notification.getTypedBody(TaskItemState.class);

                // Only process updates for our task id
                if (!taskId.equals(itemState.id)) {
                    return;
                }

                logger.fineFmt("task %s status %s", itemState.id, itemState.status);

                // Did the task reach a terminal state?
                if (itemState.status != null && itemState.status.isTerminalState()) {
                    if (!isTerminalHandled.compareAndSet(false, true)) {
                        return;
                    }
                    unsubscribeFromTaskCollection();
                    completeOrFailCompletion(itemState, notification);
                    return;
                }

                // The task was deleted before reaching a terminal state
                if (notification.getMethod() == RestOperation.RestMethod.DELETE) {
                    unsubscribeFromTaskCollection();
                    String errorMessage = String.format("Task %s was deleted with status %s.",
                            itemState.id,
                            itemState.status);
                    taskCompletion.failed(new IllegalStateException(errorMessage), notification);
                    return;
                }
            }

            @Override
            public void failed(Exception exception, RestOperation notification) {
                // A bad notification is only logged; the caller keeps waiting for a terminal one.
                logger.warningFmt("Bad notification from task %s: %s", taskId,
                        RestHelper.throwableStackToString(exception));
            }
        };

        // build completion to subscribe to task notifications and get current stored state
        final URI itemLink = itemState.selfLink;
        // The GET after subscribing catches a terminal state reached between the creation response
        // and the subscription. Its reply goes through notifyCompletion like any notification.
        RestRequestCompletion subscribeCompletion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation subscriptionRequest) {

                // Then perform a GET to see if we should have received any updates
                RestOperation request = RestOperation.create()
                        .setUri(RestHelper.makeLocalUri(itemLink, restServer.getPort()))
                        .setCompletion(notifyCompletion);
                RestRequestSender.sendGet(request);
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                logger.warningFmt("Failed to subscribe to task collection %s: %s", request.getUri(),
                        RestHelper.throwableStackToString(exception));
                unsubscribeFromTaskCollection();
                taskCompletion.failed(exception, request);
            }
        };

        // Construct POST request to subscribe to TaskCollectionWorker notifications
        RestOperation request = RestOperation.create()
                .setUri(this.taskCollectionUri)
                .setCompletion(subscribeCompletion);

        try {
            // subscriptionUri is needed later by unsubscribeFromTaskCollection. If this throws,
            // the caller is failed directly.
            subscriptionUri = RestRequestSender.sendPostForSubscription(request, restServer,
                    notifyCompletion);
        } catch (Exception exception) {
            logger.warningFmt("Failed to subscribe to task collection %s: %s", collectionPath,
                    RestHelper.throwableStackToString(exception));
            taskCompletion.failed(exception, request);
        }
    }

    /**
     * Unsubscribe to the TaskCollectionWorker notifications
     */
    private void unsubscribeFromTaskCollection() {
        RestOperation request = RestOperation.create()
                .setUri(this.taskCollectionUri);
        try {
            // An unsubscribe failure is only logged; the caller's completion is still called
            // afterwards.
            RestRequestSender.sendDeleteForSubscription(request, this.restServer,
                    this.subscriptionUri);
        } catch (Exception exception) {
            logger.warningFmt("failed to unsubscribe from %s: %s", request.getUri(),
                    exception);
        }
    }
}
