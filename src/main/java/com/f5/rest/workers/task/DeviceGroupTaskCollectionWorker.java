/*
 * Runs one task on every active device of a device group by moving each group task item through
 * three steps: reading the device collection, posting the item's task body to the target task
 * collection once per active device, then subscribing to that collection until every started task
 * reaches a terminal status. The item's step field picks the branch of processTaskStep, and the
 * device list handed to sendStatusUpdate is read back there as userData. Devices are started one
 * after another, and startedTaskReferences collects each created task's link for the final wait.
 */
package com.f5.rest.workers.task;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestWorkerState;
import com.f5.rest.workers.DeviceGroupDeviceCollectionState;
import com.f5.rest.workers.RestDeviceResolverDeviceState;
import com.f5.rest.workers.device.IdentifiedDeviceState;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DeviceGroupTaskCollectionWorker extends
        AbstractTaskCollectionWorker<DeviceGroupTaskItemState, DeviceGroupTaskCollectionState> {
    public static final String WORKER_URI_PATH = RestHelper.buildUriPath("shared/", "group-task");

    /**
     * Key under which each device's own reference is added to the copy of the task body posted for
     * that device.
     */
    public static final String FIELD_DEVICE_REFERENCE = "deviceReference";

    public DeviceGroupTaskCollectionWorker() {
        super(DeviceGroupTaskItemState.class, DeviceGroupTaskCollectionState.class);
        setOwnershipMode(OwnershipMode.EXACTLY_ONE, null);
    }

    @Override
    protected void startTask(final DeviceGroupTaskItemState taskItem) {
        // Marks the item as started and sets the first step, so the status update begins the chain
        // with the device lookup.
        taskItem.status = TaskItemState.Status.STARTED;
        taskItem.step = DeviceGroupTaskItemState.TaskStep.GET_DEVICES;
        sendStatusUpdate(taskItem, null);
    }

    @Override
    public void validateTaskRequest(final DeviceGroupTaskItemState taskItem) throws Exception {
        // Only devicesReference is checked here; a null or empty reference rejects the request
        // before any step runs.
        if (RestReference.isNullOrEmpty(taskItem.devicesReference)) {
            throw new IllegalArgumentException("device reference is required");
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void processTaskStep(DeviceGroupTaskItemState taskItem, Object userData) {
        switch (taskItem.step) {
            case GET_DEVICES:
                getDevices(taskItem);
                break;
            case START_DEVICE_TASKS:
                // The list must be the mutable list of devices not yet started, as sent by the
                // previous step; startDeviceTasks removes entries from it.
                List<RestDeviceResolverDeviceState> devices = (List<RestDeviceResolverDeviceState>) userData;
                startDeviceTasks(taskItem, devices);
                break;
            case WAIT_FOR_DEVICE_TASKS:
                listenForDeviceTasks(taskItem);
                break;
            default:
                break;
        }
    }

    /**
     * Gets JSON for the whole item through a RestOperation body, takes its taskBody member, and
     * adds the device reference to it; a taskBody that is missing or not a JSON object makes this
     * throw.
     */
    JsonObject addDeviceReferenceToTaskBody(DeviceGroupTaskItemState taskItem,
            RestReference deviceReference) {

        JsonElement el = RestOperation.create()
                .setBody(taskItem)
                .getParsedBody();
        JsonObject taskBody = el.getAsJsonObject().getAsJsonObject(
                DeviceGroupTaskItemState.FIELD_TASK_BODY);

        el = RestOperation.create()
                .setBody(deviceReference)
                .getParsedBody();

        taskBody.add(FIELD_DEVICE_REFERENCE, el);
        return taskBody;
    }

    private void getDevices(final DeviceGroupTaskItemState taskItem) {
        // GETs the device collection named by devicesReference through an authorized local URI on
        // this server's port.
        RestOperation getDevices = makeAuthorizedRequest(taskItem)
                .setUri(RestHelper.makeAuthorizedLocalUri(taskItem.devicesReference.link,
                        getServer().getPort()))
                .setCompletion(new RestRequestCompletion() {
                    @Override
                    public void completed(RestOperation operation) {
                        DeviceGroupDeviceCollectionState devices =
                                operation.getTypedBody(DeviceGroupDeviceCollectionState.class);
                        // A missing items list counts as empty, so the group then finishes at once
                        // below.
                        if (devices.items == null) {
                            devices.items = new ArrayList<RestDeviceResolverDeviceState>();
                        }
                        List<RestDeviceResolverDeviceState> activeDevices =
                                new ArrayList<RestDeviceResolverDeviceState>();

                        // Progress lists each active device's address with a trailing separator,
                        // e.g. devices at A and B give "Starting tasks on devices: A, B, ".
                        taskItem.progress = "Starting tasks on devices: ";

                        for (RestDeviceResolverDeviceState device : devices.items) {
                            // Null entries and devices in any state other than ACTIVE are skipped
                            // and get no task.
                            if (device != null
                                    && device.state.equals(IdentifiedDeviceState.State.ACTIVE)) {
                                activeDevices.add(device);
                                taskItem.progress = taskItem.progress + device.address + ", ";
                            }
                        }
                        // With no active device the group finishes without starting anything, and
                        // the step stays at GET_DEVICES.
                        if (activeDevices.size() == 0) {
                            taskItem.status = TaskItemState.Status.FINISHED;
                            sendStatusUpdate(taskItem, null);
                            return;
                        }

                        taskItem.step = DeviceGroupTaskItemState.TaskStep.START_DEVICE_TASKS;
                        // The active list travels as userData into the START_DEVICE_TASKS step.
                        sendStatusUpdate(taskItem, activeDevices);
                    }

                    @Override
                    public void failed(Exception ex, RestOperation operation) {
                        failTask(taskItem, ex.getMessage());
                    }
                });
        sendGet(getDevices);
    }

    private void startDeviceTasks(DeviceGroupTaskItemState taskItem,
            List<RestDeviceResolverDeviceState> devices) {
        // An empty list means every device's task was posted successfully, because a failed post
        // stops the chain, so startedTaskReferences holds at least one link when the wait step
        // begins.
        if (devices.size() == 0) {
            taskItem.step = DeviceGroupTaskItemState.TaskStep.WAIT_FOR_DEVICE_TASKS;
            taskItem.progress = "Waiting for tasks to complete.";
            sendStatusUpdate(taskItem, null);
            return;
        }

        // Takes the head of the list, so each round starts one device; with three devices there
        // are three POSTs in sequence, and a fourth call finds the list empty.
        final RestDeviceResolverDeviceState device = devices.remove(0);
        RestRequestCompletion postCompletion = new RestRequestCompletion() {
            @Override
            public void failed(Exception ex, RestOperation operation) {
                // The first failed POST fails the whole group; the remaining devices are never
                // started, and tasks already started are not waited on.
                taskItem.errorMessage = String.format("Failed to start task on %s: %s",
                        device.hostname,
                        ex.getMessage());
                taskItem.status = TaskItemState.Status.FAILED;
                sendStatusUpdate(taskItem, null);
            }

            @Override
            public void completed(RestOperation operation) {
                RestWorkerState state = operation.getTypedBody(RestWorkerState.class);
                if (taskItem.startedTaskReferences == null) {
                    taskItem.startedTaskReferences = new ArrayList<RestReference>();
                }
                // Records the created task's selfLink; the wait step matches terminal
                // notifications against these links.
                taskItem.startedTaskReferences.add(new RestReference(state.selfLink));
                taskItem.progress = String.format("Started task on %s.",
                        device.hostname);
                // The step is unchanged, so this update runs startDeviceTasks again with the
                // shortened list.
                sendStatusUpdate(taskItem, devices);
            }
        };

        // Posts to the collection named by taskReference, with a body holding the item's taskBody
        // plus this device's selfLink.
        RestOperation postTask = makeAuthorizedRequest(taskItem)
                .setUri(
                        RestHelper.makeAuthorizedLocalUri(taskItem.taskReference.link,
                                getServer().getPort()))
                .setBody(addDeviceReferenceToTaskBody(taskItem,
                        new RestReference(device.selfLink)))
                .setCompletion(postCompletion);

        sendPost(postTask);
    }

    private void listenForDeviceTasks(final DeviceGroupTaskItemState taskItem) {
        // The link is filled in only once sendPostForSubscription returns, and the notification
        // handler reads it when it unsubscribes.
        final RestReference subscriptionReference = new RestReference();
        // Copy of the started links; entries are removed as their tasks reach a terminal status,
        // and the group ends when it becomes empty.
        final Set<RestReference> taskReferences = new HashSet<RestReference>(
                taskItem.startedTaskReferences);

        // keep track of the tasks which have been started. When they are all complete, we are done.
        RestRequestCompletion notification = new RestRequestCompletion() {
            @Override
            public void failed(Exception ex, RestOperation operation) {
                // log and consume the exception
                getLogger().severe(RestHelper.throwableStackToString(ex));
            }

            @Override
            public void completed(RestOperation operation) {
                TaskItemState itemState = operation.getTypedBody(TaskItemState.class);
                RestReference itemReference = new RestReference(itemState.selfLink);
                // Both subscription notifications and the follow-up GET results pass through this
                // method, so access to the set is synchronized.
                synchronized (taskReferences) {
                    // Links not in the set are ignored: other tasks in the same collection, and
                    // tasks already counted, so a task reported by both its notification and its
                    // GET is counted once.
                    if (taskReferences.contains(itemReference)) {
                        if (itemState.status == null || itemState.status.isTerminalState() == false) {
                            // we don't care about non-terminal notifications
                            return;
                        }
                        taskReferences.remove(itemReference);
                        // A failure is recorded without stopping; if several tasks fail, the last
                        // one seen sets the error message.
                        if (itemState.status == TaskItemState.Status.FAILED) {
                            taskItem.errorMessage = itemState.errorMessage;
                            taskItem.status = TaskItemState.Status.FAILED;
                            // continue to wait for other tasks
                        }

                        // After the last started task ends, the group becomes FINISHED unless some
                        // task failed, publishes its status, then removes the subscription from
                        // the task collection.
                        if (taskReferences.isEmpty()) {
                            if (taskItem.status != TaskItemState.Status.FAILED) {
                                // any failures get reported, but we aren't failing until all tasks
                                // have completed
                                taskItem.status = TaskItemState.Status.FINISHED;
                            }
                            sendStatusUpdate(taskItem, null);
                            RestOperation deleteSub = RestOperation.create().setUri(
                                    makeLocalUri(taskItem.taskReference.link));
                            try {
                                sendDeleteForSubscription(deleteSub, subscriptionReference.link);
                            } catch (Exception e) {
                                getLogger().warningFmt("Unable to unsubscribe from %s: %s",
                                        subscriptionReference.link,
                                        RestHelper.throwableStackToString(e));
                            }
                        }
                    }
                }
            }
        };

        try {
            RestRequestCompletion subscribeComplete = new RestRequestCompletion() {
                @Override
                public void failed(Exception ex, RestOperation operation) {
                    // A failed subscription request fails the group, since no terminal
                    // notifications would arrive.
                    taskItem.status = TaskItemState.Status.FAILED;
                    taskItem.errorMessage = "Failed to subscribe to device tasks";
                    sendStatusUpdate(taskItem);
                }

                @Override
                public void completed(RestOperation operation) {
                    // once we successfully subscribe, issue a look up on each task state referenced
                    // to fill in any race conditions
                    for (final RestReference taskReference : taskItem.startedTaskReferences) {
                        // A task may reach its terminal status before the subscription exists;
                        // reading each task's state makes sure that status is still counted.
                        RestOperation get = RestOperation.create()
                                .setUri(makeLocalUri(taskReference.link)).setCompletion(
                                        new RestRequestCompletion() {
                                            @Override
                                            public void failed(Exception ex,
                                                    RestOperation getOperation) {
                                                // A task whose state cannot be read is counted as
                                                // failed, so the group still ends.
                                                getLogger().severe(
                                                        RestHelper.throwableStackToString(ex));
                                                // The synthetic state uses the stored link as its
                                                // selfLink, so the notification handler finds it in
                                                // the set and removes it as a failure.
                                                TaskItemState failedState = new TaskItemState();
                                                failedState.selfLink = taskReference.link;
                                                failedState.status = TaskItemState.Status.FAILED;
                                                failedState.errorMessage = ex.getMessage();
                                                notification.completed(RestOperation.create()
                                                        .setBody(failedState));
                                            }

                                            @Override
                                            public void completed(RestOperation getOperation) {
                                                notification.completed(getOperation);
                                            }
                                        });
                        sendGet(get);
                    }
                }
            };

            RestOperation request = RestOperation.create()
                    .setUri(makeLocalUri(taskItem.taskReference.link))
                    .setCompletion(subscribeComplete);
            // The subscription link is stored so the notification handler can unsubscribe once all
            // tasks end.
            subscriptionReference.link = sendPostForSubscription(request,
                    getServer(),
                    notification);

        } catch (Exception e) {
            // An exception thrown while building or sending the subscription fails the group
            // immediately.
            taskItem.errorMessage = "Failed to listen to device tasks.";
            taskItem.status = TaskItemState.Status.FAILED;
            sendStatusUpdate(taskItem, null);
        }
    }
}
