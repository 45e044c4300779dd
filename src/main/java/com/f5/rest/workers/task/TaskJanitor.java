package com.f5.rest.workers.task;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestRequestSender;
import com.f5.rest.workers.CollectionState;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Helper class that "cleans" the task collections of stale or purgeable items.
 */
public class TaskJanitor {

    private static final Logger logger = Logger.getLogger(TaskJanitor.class.getName());

    private final URI taskCollectionPath;
    private final Class<? extends CollectionState<? extends TaskItemState>> taskCollectionType;
    private final TaskPurgeRule taskPurgeRule;

    /**
     * Default constructor
     * @param taskCollectionPath    the path of the task collection
     * @param taskCollectionType      the type of the task collection state that extends CollectionState
     * @param taskPurgeRule             the rules used to determine whether a task item should be purged
     */
    public TaskJanitor(URI taskCollectionPath,
                       Class<? extends CollectionState<? extends TaskItemState>> taskCollectionType,
                       TaskPurgeRule taskPurgeRule) {
        this.taskCollectionPath = taskCollectionPath;
        this.taskCollectionType = taskCollectionType;
        this.taskPurgeRule = taskPurgeRule;
    }

    /**
     * Cleans up the list of task items by deleting the stale or purgeable items based on purge rules.
     */
    public void cleanUp() {
        // Reads the whole collection, then sends one DELETE per item the rule selects. The deletes
        // are fired without waiting for one another.
        RestRequestCompletion cleanUpItems = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation gotItemsOperation) {
                CollectionState<? extends TaskItemState> taskCollection = gotItemsOperation
                        .getTypedBody(taskCollectionType);
                for (TaskItemState taskItem : taskCollection.items) {
                    if (taskPurgeRule.isToPurge(taskItem)) {
                        delete(taskItem.id);
                    }
                }
            }

            @Override
            public void failed(Exception exception, RestOperation getItemsOperation) {
                // A failed GET is only logged; nothing is deleted, and the next cleanUp starts
                // over.
                logger.severe("Could not GET on " + taskCollectionPath);
            }

            /**
             * Deletes the task item from the task collection
             * @param taskId the id of the task to match with the key in the collection
             */
            private void delete(UUID taskId) {
                URI taskUri = null;
                try {
                    // The item URI is the collection path extended by the id, for example .../task
                    // becomes .../task/<id>.
                    taskUri = RestHelper.extendUri(taskCollectionPath, taskId.toString());
                } catch (URISyntaxException exception) {
                    logger.severe(
                            "Task [" + taskId + "] could not be purged from " + taskCollectionPath);
                    return;
                }
                RestOperation deleteItemOperation = RestOperation.create()
                        .setUri(taskUri).setMethod(RestOperation.RestMethod.DELETE);
                // Sent without a completion. An item whose delete does not take effect is still
                // purgeable on the next run.
                RestRequestSender.sendRequest(deleteItemOperation);
            }
        };

        // Sends a GET to the task collection URI to retrieve the items to cleanup
        RestOperation getItemsOperation = RestOperation.create()
                .setUri(this.taskCollectionPath)
                .setCompletion(cleanUpItems)
                .setMethod(RestOperation.RestMethod.GET);
        RestRequestSender.sendRequest(getItemsOperation);
    }
}
