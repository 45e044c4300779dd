/*
 * Runs a bulk device discovery from an uploaded CSV file as a multi-step task. The request is
 * first validated: the file must sit in the upload directory, be no larger than 1 MiB and hold
 * rows of 3 or 6 fields starting with an IP address. Each step stores the next step on the task
 * and passes its result to sendStatusUpdate. processTaskStep then dispatches on that step and
 * casts userData to the type the previous step passed. The steps read the group name, parse the
 * CSV into per-address states, skip addresses already ACTIVE or PENDING in the group, and post at
 * most maxParallelRequests discovery tasks at once. Completion callbacks share the task's
 * counters, its deviceStatesMap and a one-permit semaphore that throttles status updates.
 */
package com.f5.rest.workers.device;

import au.com.bytecode.opencsv.CSVReader;

import com.f5.rest.common.IpHelper;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestRequestMultiCompletion;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.workers.DeviceGroupCollectionWorker;
import com.f5.rest.workers.DeviceGroupDeviceCollectionState;
import com.f5.rest.workers.DeviceGroupState;
import com.f5.rest.workers.RestDeviceResolverDeviceState;
import com.f5.rest.workers.task.AbstractTaskCollectionWorker;
import com.f5.rest.workers.task.TaskCompletion;
import com.f5.rest.workers.task.TaskItemState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

/**
 * An asynchronous task for handling requests to perform discovery for multiple devices from a CSV.
 * The CSV with one device discovery request per line is provided in the request. When given the POST
 * the following steps need to happen:
 *
 * 1) Validate the request - file needs to be a valid CSV. Reference needs to be a group reference.
 * 2) Request group information in order to obtain the group name. Fail if group is not found.
 * 3) Read the CSV file and create an intermediate map from IP Address of a device to its
 * DeviceState object, describing the result of individual discovery task, along with the
 * device discovery tasks to issue.
 * 4) Skip device discovery tasks for devices in CSV file that are already ACTIVE or PENDING
 * in the group.
 * 5) Start device discovery tasks max_parallel_requests at a time.
 * 6) After non-ACTIVE/PENDING discovery tasks to be issued have been issued, set result to
 * FINISHED and add status for each IP address.
 *
 */
public class BulkDeviceDiscoveryTaskCollectionWorker extends
        AbstractTaskCollectionWorker<BulkDeviceDiscoveryTaskState, BulkDeviceDiscoveryTaskCollectionState> {

    /**
     * Used when the request gives no maxParallelRequests or a value of zero or less.
     */
    private static final int DEFAULT_MAX_PARALLEL_REQUESTS = 10;

    /**
     * 1024 * 1024 = 1,048,576 bytes; a file of exactly that size passes, and one byte more is
     * rejected.
     */
    private static final int MAX_FILE_SIZE = 1024 * 1024;

    public static String WORKER_URI_PATH = "shared/device-discovery";

    /**
     * Registers the task state types with the base class, which builds and stores task items of
     * these classes.
     */
    public BulkDeviceDiscoveryTaskCollectionWorker() {
        super(BulkDeviceDiscoveryTaskState.class, BulkDeviceDiscoveryTaskCollectionState.class);

        // Requests EXACTLY_ONE ownership, keyed by this class's fully qualified name.
        setOwnershipMode(OwnershipMode.EXACTLY_ONE, BulkDeviceDiscoveryTaskCollectionWorker.class.getName());
        // This is a replicated factory
        super.setReplicated(true);
    }

    @Override
    public void onStart(RestServer server) throws Exception {
        // Set before completeStart so that the base class receives the full state when it starts.
        this.setFullStateRequiredOnStart(true);
        // The two local URIs passed here are the ones this worker calls later: device-group
        // lookups and the per-device discovery task collection.
        completeStart(BulkDeviceDiscoveryTaskCollectionState.class,
                makeLocalUri("shared/resolver/device-groups"),
                makeLocalUri("shared/device-discovery-tasks"));
    }

    /**
     * Basic set of parameter validation tests.
     *
     * @param taskItem the input state for the task.
     * @exception Exception if the request or the CSV file is not valid
     */
    @Override
    public void validateTaskRequest(BulkDeviceDiscoveryTaskState taskItem) throws Exception {
        // Checked first because every later check builds a Path or File from filePath.
        if (null == taskItem.filePath) {
            throw new IllegalArgumentException("filePath is a required field.");
        }

        // The file is read and then removed, so it must be one uploaded to the upload folder.
        Path uploadDirectory = Paths.get(WellKnownPorts.getFileDownloadDirectory()).toAbsolutePath().normalize();
        // Both paths are made absolute and normalized before comparing, so "upload/../x" resolves
        // outside the directory and fails. Path.startsWith compares whole name elements, so a
        // sibling such as "/d/uploads2" does not match "/d/uploads".
        if (!Paths.get(taskItem.filePath).toAbsolutePath().normalize().startsWith(uploadDirectory)) {
            throw new IllegalArgumentException("filePath must name a file in " + uploadDirectory + ".");
        }

        // Readability is checked on the path as given; a missing file also fails here.
        if (!Files.isReadable(Paths.get(taskItem.filePath))) {
            throw new IllegalArgumentException("File was not found or is not readable.");
        }

        // The link is required because later steps read groupReference.link and call getPath on
        // it.
        if (null == taskItem.groupReference || null == taskItem.groupReference.link) {
            throw new IllegalArgumentException("groupReference is a required field.");
        }

        // File.length returns 0 for a file that cannot be read, but the readability check above
        // has already passed.
        File file = new File(taskItem.filePath);
        long fileSize = file.length();
        if (fileSize > MAX_FILE_SIZE) {
            throw new IllegalArgumentException("The CSV file size must be less than 1MB.");
        }

        // read the CSV file and validate that the input includes the correct number of fields.
        // Address, userName and password, optionally followed by update framework flag,
        // root user and root password
        try (CSVReader reader = new CSVReader(new FileReader(file))) {
            // Counts parsed CSV records from 1, so the number reported in errors is a record
            // number.
            int currentLine = 1;
            // The whole file is loaded at once; the size limit above bounds how much is read.
            List<String[]> deviceList = reader.readAll();
            if (deviceList.isEmpty()) {
                throw new IllegalArgumentException("The CSV file must have at least one line.");
            }

            for (String[] device: deviceList) {
                // Only these two shapes are accepted. Three fields give address, user and
                // password; six add the update-framework flag, root user and root password. A row
                // of 4 or 5 fields fails here.
                if (device.length != 3 && device.length != 6) {
                    throw new IllegalArgumentException(
                            String.format("The CSV file does not match the schema on line %s. See help documentation.", currentLine));
                }
                // Only the first field is validated; the credential fields are not checked at this
                // point.
                if (!IpHelper.checkIsIpAddress(device[0])) {
                    throw new IllegalArgumentException(
                            String.format("The IP Address %s is not valid on line %s.", device[0], currentLine));
                }
                // Incremented only after a row passes both checks, so the first failing row is the
                // one reported.
                currentLine++;
            }
        }
    }

    @Override
    protected void startTask(BulkDeviceDiscoveryTaskState taskItem) {
        // The step must be set before the base class starts the task, since processTaskStep
        // dispatches on it.
        taskItem.step = BulkDeviceDiscoveryTaskState.Step.GET_GROUP_NAME;
        super.startTask(taskItem);
    }

    @Override
    public void processTaskStep(final BulkDeviceDiscoveryTaskState taskItem, Object userData) {
        // A null step marks a finished task; the final FINISHED updates set step to null, so they
        // end here.
        if (taskItem.step == null) {
            return;
        }

        switch (taskItem.step) {
            case GET_GROUP_NAME:
                getGroupName(taskItem);
                break;
            case GET_DEVICE_DISCOVERY_TASKS:
                // The group name that getGroupName passed as userData.
                String groupName = (String) userData;
                getDeviceDiscoveryTasks(taskItem, groupName);
                break;
             case SKIP_ACTIVE_DEVICE_DISCOVERY_TASKS:
                // The list built by getDeviceDiscoveryTasks from the CSV rows.
                List<DeviceDiscoveryTaskItemState> devices = (List<DeviceDiscoveryTaskItemState>) userData;
                skipActiveDeviceDiscoveryTasks(taskItem, devices);
                break;
            case START_DEVICE_DISCOVERY_TASKS:
                // The rows left after removing addresses that are already ACTIVE or PENDING in the
                // group.
                List<DeviceDiscoveryTaskItemState> nonActiveDevices = (List<DeviceDiscoveryTaskItemState>) userData;
                startDeviceDiscoveryTasks(taskItem, nonActiveDevices);
                break;
            case WAIT_FOR_DEVICE_DISCOVERY_TASKS:
                // The permit taken by trySendingStatusUpdate is returned here once the update has
                // been processed, so another callback can send the next update.
                Semaphore sendStatusUpdateMutex = (Semaphore) userData;
                sendStatusUpdateMutex.release();
            default:
        }
    }

    /**
     * Fetches the referenced group and advances to GET_DEVICE_DISCOVERY_TASKS, passing the group
     * name as userData; a failed GET fails the task with the stack trace.
     */
    private void getGroupName(final BulkDeviceDiscoveryTaskState taskItem) {
        RestOperation get = RestOperation.create()
                .setUri(makeLocalUri(taskItem.groupReference.link))
                .setCompletion(new RestRequestCompletion() {
                    @Override
                    public void failed(Exception ex, RestOperation operation) {
                        String errorMessage = RestHelper.throwableStackToString(ex);
                        failTask(taskItem, errorMessage);
                    }

                    @Override
                    public void completed(RestOperation operation) {
                        // groupName is used for every per-device discovery request built in the
                        // next step.
                        DeviceGroupState groupState = operation.getTypedBody(DeviceGroupState.class);
                        taskItem.step = BulkDeviceDiscoveryTaskState.Step.GET_DEVICE_DISCOVERY_TASKS;
                        sendStatusUpdate(taskItem, groupState.groupName);
                    }
                });

        sendGet(get);
    }

    /**
     * Re-reads the CSV, since validation keeps no parsed rows. It fills deviceStatesMap with a
     * PENDING entry per address and builds the matching discovery requests, which go to the next
     * step as userData.
     */
    private void getDeviceDiscoveryTasks(final BulkDeviceDiscoveryTaskState taskItem, String groupName) {
        final List<DeviceDiscoveryTaskItemState> devices = new ArrayList<DeviceDiscoveryTaskItemState>();
        // Map from device address to the result of its discovery
        taskItem.deviceStatesMap = Collections.synchronizedMap(new LinkedHashMap<String, BulkDeviceDiscoveryTaskState.DeviceState>());
        final File file = new File(taskItem.filePath);
        try (CSVReader reader = new CSVReader(new FileReader(file))) {
            List<String[]> deviceList = reader.readAll();

            //create the devices that we will want to discover
            for (String[] device: deviceList) {
                BulkDeviceDiscoveryTaskState.DeviceState deviceState = new BulkDeviceDiscoveryTaskState.DeviceState();
                // The canonical form is the map key, so two rows that spell the same address
                // differently share one map entry, with the later row replacing the earlier one.
                // Both rows stay in the request list.
                String deviceAddress = IpHelper.makeCanonicalAddress(device[0]);
                deviceState.address = deviceAddress;
                deviceState.status = BulkDeviceDiscoveryTaskState.DiscoveryStatus.PENDING;
                taskItem.deviceStatesMap.put(deviceAddress, deviceState);

                DeviceDiscoveryTaskItemState deviceDiscoveryTaskItemState = new DeviceDiscoveryTaskItemState();
                deviceDiscoveryTaskItemState.address = deviceAddress;
                deviceDiscoveryTaskItemState.groupName = groupName;
                deviceDiscoveryTaskItemState.userName = device[1];
                deviceDiscoveryTaskItemState.password = device[2];
                // These three flags are fixed for every row; the CSV cannot change them.
                deviceDiscoveryTaskItemState.doPrivateKey = true;
                deviceDiscoveryTaskItemState.doRemoteDeviceGroup = false;
                deviceDiscoveryTaskItemState.useDeviceTrustAuthentication = false;
                // The bulk task's properties are shared by reference with every per-device
                // request.
                deviceDiscoveryTaskItemState.properties = taskItem.properties;
                // In a six-field row, the fourth field is compared case-insensitively to "true".
                // "TRUE" turns on the framework update and copies the root credentials; any other
                // value turns it off and leaves the root credentials unset. Three-field rows do
                // not set these fields here.
                if (device.length == 6) {
                    if (device[3].toLowerCase().equals("true")) {
                        deviceDiscoveryTaskItemState.doUpdateFramework = true;
                        deviceDiscoveryTaskItemState.doIgnoreFramework = false;
                        deviceDiscoveryTaskItemState.rootUser = device[4];
                        deviceDiscoveryTaskItemState.rootPassword = device[5];
                    } else {
                        deviceDiscoveryTaskItemState.doUpdateFramework = false;
                        deviceDiscoveryTaskItemState.doIgnoreFramework = false;
                    }
                }
                devices.add(deviceDiscoveryTaskItemState);

                getLogger().fineFmt("Find device %s in CSV to discover for group %s", deviceDiscoveryTaskItemState.address,
                        deviceDiscoveryTaskItemState.groupName);
            }

            // Counts every CSV row, including rows the next step will skip, so skipped rows are
            // added to completedRequests to keep the totals consistent.
            taskItem.totalRequests = devices.size();
        } catch (FileNotFoundException e) {
            String errorMessage = RestHelper.throwableStackToString(e);
            // Both catch branches report the same message, with the stack trace attached.
            failTask(taskItem, String.format("Unable to parse CSV: %s", errorMessage));
        } catch (IOException e) {
            String errorMessage = RestHelper.throwableStackToString(e);
            failTask(taskItem, String.format("Unable to parse CSV: %s", errorMessage));
        } finally {
            // The uploaded file is deleted whether or not parsing succeeded. A failed delete is
            // only logged and does not fail the task.
            Path path = Paths.get(taskItem.filePath);
            try {
                if (null != path) {
                    Files.delete(path);
                }
            } catch (IOException e) {
                String errorMessage = RestHelper.throwableStackToString(e);
                getLogger().severeFmt("Unable to delete %s CSV file: %s", taskItem.filePath, errorMessage);
            }
        }

        taskItem.step = BulkDeviceDiscoveryTaskState.Step.SKIP_ACTIVE_DEVICE_DISCOVERY_TASKS;
        sendStatusUpdate(taskItem, devices);
    }

    private void skipActiveDeviceDiscoveryTasks(final BulkDeviceDiscoveryTaskState taskItem, final List<DeviceDiscoveryTaskItemState> devices) {
        final List<DeviceDiscoveryTaskItemState> nonActiveDevices = new ArrayList<DeviceDiscoveryTaskItemState>();
        // Builds the group's devices collection URI from the group link path and the devices
        // suffix.
        URI uri = makeLocalUri(RestHelper.buildLocalUriSafe(getServer(),
                taskItem.groupReference.link.getPath(),
                DeviceGroupCollectionWorker.DEVICES_URI_SUFFIX));

        RestOperation get = RestOperation.create()
                .setUri(uri)
                .setCompletion(new RestRequestCompletion() {
                    @Override
                    public void failed(Exception ex, RestOperation operation) {
                        String errorMessage = String.format("Unable to find device group %s. Please make sure the group exists",
                                taskItem.groupReference.link);
                        failTask(taskItem, errorMessage);
                    }

                    @Override
                    public void completed(RestOperation operation) {
                        // The kind check rejects a reference that resolves to some other resource;
                        // the body's kind must match the device-groups collection kind.
                        String devicesGroupKind = RestHelper.makeKind("shared/resolver/device-groups", DeviceGroupDeviceCollectionState.class);
                        DeviceGroupDeviceCollectionState deviceGroupCollectionState = operation.getTypedBody(DeviceGroupDeviceCollectionState.class);
                        if (null == deviceGroupCollectionState || !devicesGroupKind.equals(deviceGroupCollectionState.kind)) {
                            failTask(taskItem, "groupReference was not a device group reference (device-group/[group-name])");
                            return;
                        }

                        // check to see if any of the devices from the CSV are already ACTIVE
                        // or PENDING and if so mark that in taskItem.deviceStatesMap
                        for (DeviceDiscoveryTaskItemState device: devices) {
                            boolean matched = false;
                            // Each CSV row is compared with every group member, matching on either
                            // address or managementAddress. Only members in state ACTIVE or
                            // PENDING count as a match.
                            for (RestDeviceResolverDeviceState existingDevice: deviceGroupCollectionState.items) {
                                if ((existingDevice.state == IdentifiedDeviceState.State.ACTIVE
                                        || existingDevice.state == IdentifiedDeviceState.State.PENDING)
                                        && (device.address.equals(existingDevice.address)
                                        || device.address.equals(existingDevice.managementAddress))) {
                                    // Reuses the PENDING entry created from the CSV and turns it
                                    // into SKIPPED. The entry points at the existing device and
                                    // takes its machineId.
                                    BulkDeviceDiscoveryTaskState.DeviceState deviceState = taskItem.deviceStatesMap.get(device.address);
                                    deviceState.status = BulkDeviceDiscoveryTaskState.DiscoveryStatus.SKIPPED;
                                    deviceState.deviceReference = null != existingDevice.selfLink
                                            ? new RestReference(existingDevice.selfLink) : null ;
                                    deviceState.machineId = existingDevice.machineId;
                                    // Update total number of completed requests
                                    taskItem.completedRequests++;
                                    getLogger().fineFmt("Skipped device %s in CSV because it is either ACTIVE " +
                                            "or PENDING in group %s", existingDevice.address, existingDevice.groupName);
                                    matched = true;
                                    // Stops at the first matching member so a row is counted at
                                    // most once.
                                    break;
                                }
                            }
                            if (!matched) {
                                nonActiveDevices.add(device);
                            }
                        }

                        // if there aren't any devices left to discover, we're done.
                        if (nonActiveDevices.isEmpty()) {
                            // With nothing left to discover, the task finishes here and the
                            // discovery step is never entered.
                            taskItem.status = TaskItemState.Status.FINISHED;
                            taskItem.step = null;
                            sendStatusUpdate(taskItem);
                        } else {
                            taskItem.step = BulkDeviceDiscoveryTaskState.Step.START_DEVICE_DISCOVERY_TASKS;
                            sendStatusUpdate(taskItem, nonActiveDevices);
                        }
                    }
                });
        sendGet(get);
    }

    /**
     * Posts up to maxParallelRequests discovery tasks, and each completion pulls the next one from
     * the shared queue. The count of in-flight requests stays at the limit until the queue
     * empties.
     */
    private void startDeviceDiscoveryTasks(final BulkDeviceDiscoveryTaskState taskItem, final List<DeviceDiscoveryTaskItemState> tasks) {
        if (taskItem.maxParallelRequests == null || taskItem.maxParallelRequests <= 0) {
            // The default is written back to the task state, so later updates show the limit that
            // was applied.
            taskItem.maxParallelRequests = DEFAULT_MAX_PARALLEL_REQUESTS;
        }

        // A single permit means at most one status update from this step is outstanding at a time;
        // updates attempted while it is held are dropped.
        final Semaphore sendStatusUpdateMutex = new Semaphore(1);

        // Sized to the number of tasks. Each task ends by calling completedPending (success or
        // cancel) or failedPending (failure) exactly once.
        RestRequestMultiCompletion multiCompletion = new RestRequestMultiCompletion(tasks.size()) {
            @Override
            protected void completedAll() {
                getLogger().fineFmt("Completed discovery of all requested devices");
                taskItem.status = TaskItemState.Status.FINISHED;
                taskItem.step = null;
                forceSendingStatusUpdate(taskItem, sendStatusUpdateMutex);
            }
        };
        // A concurrent queue because completion callbacks poll it from different threads.
        Queue<DeviceDiscoveryTaskItemState> pendingDiscoveryTasks = new ConcurrentLinkedQueue<DeviceDiscoveryTaskItemState>(tasks);

        // Status updates sent in this step release the mutex once they are processed,
        // so the next status update can be sent.
        taskItem.step = BulkDeviceDiscoveryTaskState.Step.WAIT_FOR_DEVICE_DISCOVERY_TASKS;

        // For example, 25 tasks with a limit of 10 start 10 now and the other 15 as earlier ones
        // finish; 4 tasks start all 4.
        int initialTasksToSubmit = Math.min(tasks.size(), taskItem.maxParallelRequests);
        for (int i = 0; i < initialTasksToSubmit; i++) {
            submitPendingDiscoveryTask(taskItem, sendStatusUpdateMutex, pendingDiscoveryTasks, multiCompletion);
        }
    }

    private void submitPendingDiscoveryTask(final BulkDeviceDiscoveryTaskState taskItem,
                                            final Semaphore sendStatusUpdateMutex,
                                            Queue<DeviceDiscoveryTaskItemState> pendingDiscoveryTasks,
                                            RestRequestMultiCompletion multiCompletion) {
        // An empty queue means every task has already been started or canceled, so this slot ends.
        DeviceDiscoveryTaskItemState pendingDiscoveryTask = pendingDiscoveryTasks.poll();
        if (pendingDiscoveryTask == null) {
            return;
        } else if (isCancelRequested(taskItem.id)) {
            // On cancel, the first thread to enter the synchronized block drains all remaining
            // pending discovery tasks and marks them as CANCELED.
            synchronized (this) {
                // A do-while, because the first polled task is already in hand. Threads that get
                // the lock after the drain find the queue empty on their next poll.
                do {
                    getLogger().fineFmt("Cancel discovery of device %s in CSV for group %s", pendingDiscoveryTask.address,
                            pendingDiscoveryTask.groupName);

                    BulkDeviceDiscoveryTaskState.DeviceState deviceState = taskItem.deviceStatesMap.get(pendingDiscoveryTask.address);
                    deviceState.status = BulkDeviceDiscoveryTaskState.DiscoveryStatus.CANCELED;
                    // Even though the task has been canceled, the total number of requests
                    // must remain the same, otherwise in the multi completion completedAll() will not be called
                    // and the main task will not be marked as FINISHED.
                    multiCompletion.completedPending();
                } while((pendingDiscoveryTask = pendingDiscoveryTasks.poll()) != null);
            }
        } else {
            getLogger().fineFmt("Issuing POST to discover device %s in CSV for group %s", pendingDiscoveryTask.address,
                    pendingDiscoveryTask.groupName);
            discoverDevice(taskItem, sendStatusUpdateMutex, pendingDiscoveryTask, pendingDiscoveryTasks, multiCompletion);
        }
    }

    private void discoverDevice(final BulkDeviceDiscoveryTaskState taskItem,
                                final Semaphore sendStatusUpdateMutex,
                                final DeviceDiscoveryTaskItemState discoveryTask,
                                final Queue<DeviceDiscoveryTaskItemState> pendingDiscoveryTasks,
                                final RestRequestMultiCompletion multiCompletion) {
        // Looked up before posting so that both callbacks update the same map entry.
        final BulkDeviceDiscoveryTaskState.DeviceState deviceState = taskItem.deviceStatesMap.get(discoveryTask.address);
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation notification) {
                getLogger().infoFmt("Device %s was successfully added to group %s.",
                        discoveryTask.address,
                        discoveryTask.groupName);

                DeviceDiscoveryTaskItemState replyDeviceState = notification.getTypedBody(DeviceDiscoveryTaskItemState.class);
                // The reference points at the device under the group's devices collection, keyed
                // by the machineId from the reply, and is built as a public URI.
                URI uri = RestHelper.makePublicUri(RestHelper.buildLocalUriSafe(getServer(),
                        taskItem.groupReference.link.getPath(),
                        DeviceGroupCollectionWorker.DEVICES_URI_SUFFIX, replyDeviceState.machineId.toString()));
                deviceState.status = BulkDeviceDiscoveryTaskState.DiscoveryStatus.COMPLETED;
                deviceState.deviceReference = new RestReference(uri);
                deviceState.machineId = replyDeviceState.machineId;
                // Make sure that only one thread is incrementing the completed requests at a time
                // to avoid false reads or writes.
                synchronized (taskItem) {
                    taskItem.completedRequests++;
                }
                // Only send a status update if we can obtain the mutex. The mutex is released
                // once that status update is processed.
                trySendingStatusUpdate(taskItem, sendStatusUpdateMutex);
                multiCompletion.completedPending();
                // Refills the slot this request held, keeping up to maxParallelRequests in flight.
                submitPendingDiscoveryTask(taskItem, sendStatusUpdateMutex, pendingDiscoveryTasks, multiCompletion);
            }

            @Override
            public void failed(Exception ex, RestOperation notification) {
                getLogger().infoFmt("Device %s could not be added to group %s. Error: %s",
                        discoveryTask.address,
                        discoveryTask.groupName,
                        RestHelper.throwableStackToString(ex));

                DeviceDiscoveryTaskItemState replyDeviceState = notification.getTypedBody(DeviceDiscoveryTaskItemState.class);
                deviceState.status = BulkDeviceDiscoveryTaskState.DiscoveryStatus.FAILED;
                // The error text comes from the reply body's errorMessage rather than from the
                // exception.
                deviceState.error = replyDeviceState.errorMessage;

                // Make sure that only one thread is incrementing the failed requests at a time
                // to avoid false reads or writes.
                synchronized (taskItem) {
                    taskItem.failedRequests++;
                }
                trySendingStatusUpdate(taskItem, sendStatusUpdateMutex);
                // Failures still count toward the multi-completion total, alongside successes.
                multiCompletion.failedPending(ex);
                submitPendingDiscoveryTask(taskItem, sendStatusUpdateMutex, pendingDiscoveryTasks, multiCompletion);
            }
        };

        RestOperation request = makeAuthorizedRequest(taskItem)
                .setUri(makeLocalUri("shared/device-discovery-tasks"))
                .setBody(discoveryTask)
                .setCompletion(new TaskCompletion(this, completion));

        sendPost(request);
    }

    /**
     * Returns whether an update was sent. On success the semaphore travels as userData and is
     * released by processTaskStep in the WAIT step.
     */
    private boolean trySendingStatusUpdate(BulkDeviceDiscoveryTaskState taskItem, Semaphore sendStatusUpdateMutex) {
        boolean acquired = sendStatusUpdateMutex.tryAcquire();
        if (acquired) {
            sendStatusUpdate(taskItem, sendStatusUpdateMutex);
        }
        return acquired;
    }

    private void forceSendingStatusUpdate(final BulkDeviceDiscoveryTaskState taskItem, final Semaphore sendStatusUpdateMutex) {
        // Ten attempts one second apart, so the final update waits roughly ten seconds at most
        // before it is sent without the mutex.
        forceSendingStatusUpdate(taskItem, sendStatusUpdateMutex, 0, 10, 1000);
    }

    /**
     * Each failed attempt schedules the next with currentRetryCount + 1. With the defaults,
     * attempts 0 through 9 try the mutex, and attempt 10 sends the update unconditionally.
     */
    private void forceSendingStatusUpdate(final BulkDeviceDiscoveryTaskState taskItem,
            final Semaphore sendStatusUpdateMutex, final int currentRetryCount, final int maxRetryCount,
            final int retryIntervalInMillis) {
        if (currentRetryCount < maxRetryCount) {
            boolean acquired = trySendingStatusUpdate(taskItem, sendStatusUpdateMutex);
            if (!acquired) {
                scheduleTaskOnce(new Runnable() {
                    @Override
                    public void run() {
                        forceSendingStatusUpdate(taskItem, sendStatusUpdateMutex, currentRetryCount + 1, maxRetryCount, retryIntervalInMillis);
                    }
                }, retryIntervalInMillis);
            } else {
                getLogger().fineFmt("Status updated successfully after %s retry.", currentRetryCount);
            }
        } else {
            getLogger().fine("Force a status update because mutex cannot be acquired.");
            // Sent without userData. Its step is null, as set in completedAll, so processTaskStep
            // returns before reaching the semaphore case.
            sendStatusUpdate(taskItem);
        }
    }

    /**
     * Specialized HTTP PATCH processor. Patches without a device states map are handled
     * by the base class.
     *
     * @param patchRequest the patch request with the update message from the user.
     */
    @Override
    public void onPatch(RestOperation patchRequest) {
        // The body is parsed as a task state only to see whether it carries a device states map.
        BulkDeviceDiscoveryTaskState taskItem = patchRequest.getTypedBody(BulkDeviceDiscoveryTaskState.class);
        if (taskItem.deviceStatesMap == null) {
            // use base class.
            super.onPatch(patchRequest);
            return;
        }
    }
}
