/*
 * Runs each device discovery task as a chain of asynchronous steps. The steps read the device's
 * identity over HTTPS, store the device as PENDING in a local device group, and make sure the
 * group has a key pair locally. They then optionally upgrade the device's REST framework, copy the
 * key pair to the device, and patch the stored device to ACTIVE. Each step records the next step
 * on the task item and passes a shared in-memory TaskData to sendStatusUpdate; processTaskStep
 * casts it back and dispatches on the step. If the device-info request fails and root credentials
 * are given, SSH is used to check for the machineId file and create it, and the real device info
 * is fetched again later in the chain. Most failures after the device is stored mark it
 * POST_FAILED before failing the task, and three steps retry on timers, each with its own counter.
 */
package com.f5.rest.workers.device;

import com.f5.rest.common.CompletionHandler;
import com.f5.rest.common.IpHelper;
import com.f5.rest.common.ODataFilterBuilder;
import com.f5.rest.common.RestAvailabilityMonitor;
import com.f5.rest.common.RestErrorResponse;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.workers.CollectionState;
import com.f5.rest.workers.DeviceGroupCollectionWorker;
import com.f5.rest.workers.DeviceGroupDeviceCollectionState;
import com.f5.rest.workers.DeviceGroupState;
import com.f5.rest.workers.RestDeviceResolverDeviceState;
import com.f5.rest.workers.RootAccessFrameworkUpgradeState;
import com.f5.rest.workers.RootAccessFrameworkUpgradeTaskWorker;
import com.f5.rest.workers.device.DeviceDiscoveryTaskItemState.DiscoveryStep;
import com.f5.rest.workers.task.AbstractTaskCollectionWorker;
import com.f5.rest.workers.task.TaskCompletion;
import com.f5.rest.workers.task.TaskItemState;

import java.io.IOException;
import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.tools.ant.taskdefs.optional.ssh.SSHExec;

/**
 * RestWorker that manages device discovery tasks
 */
public class DeviceDiscoveryTaskCollectionWorker
        extends AbstractTaskCollectionWorker<DeviceDiscoveryTaskItemState, DeviceDiscoveryTaskCollectionWorker.DeviceDiscoveryTaskCollectionState> {

    public static final String    WORKER_URI_PATH = "shared/device-discovery-tasks";
    /**
     * Shared cap for three separate retry counters in TaskData: device-info 404 retries,
     * device-group verification retries and remote key-pair 404 retries. Every counter starts at 0
     * in a new TaskData, so a restarted task gets a full budget again.
     */
    private static final int      REMOTE_OPERATION_MAX_RETRIES = 60;
    /**
     * Delay between device-info retries and between remote key-pair retries; the group
     * verification retry waits 1 second instead. With 60 retries at 2000 ms each, a device that
     * keeps answering 404 is polled for roughly two minutes plus request time before the task
     * fails.
     */
    private static final int      REMOTE_OPERATION_WAIT_MILLIS = (int)TimeUnit.SECONDS.toMillis(2);
    /**
     * Fraction of the operation timeout used both for the device-info GET expiration and for the
     * SSH check timeout; for example an operation timeout of 60000 ms gives 0.3 × 60000 = 18000
     * ms.
     */
    private static final double   MAX_PERCENT_TIMEOUT = .3;

    /**
     * Template whose %s is filled by unwrapException with either an IOException message or
     * TIMEOUT_MESSAGE.
     */
    private static final String   IO_ERROR_MESSAGE =
        "Please ensure there are no licensing, firewall, port lockdown or network connectivity issues. Error: %s";
    private static final String   TIMEOUT_MESSAGE = "Device request timed out.";


    /**
     * Collection state extended to hold typed items
     */
    public static class DeviceDiscoveryTaskCollectionState extends CollectionState<DeviceDiscoveryTaskItemState> {
    }

    /**
     * Constructor sets the item class and the collection state class
     */
    public DeviceDiscoveryTaskCollectionWorker() {
        super(DeviceDiscoveryTaskItemState.class, DeviceDiscoveryTaskCollectionState.class);
    }

    /**
     * Requests full state on start and completes startup naming the local device-group resolver
     * and device-group key-pair collections, which are the two local services that the discovery
     * steps query and post to.
     */
    @Override
    public void onStart(RestServer server) throws Exception {
        setFullStateRequiredOnStart(true);
        completeStart(DeviceDiscoveryTaskCollectionState.class,
                makeLocalUri("shared/resolver/device-groups"),
                makeLocalUri("shared/device-group-key-pairs"));
    }

    /**
     * Rejects requests missing groupName, address or userName, or whose address is not an IP
     * address; for the null checks the exception message is just the field name. The address is
     * rewritten in place to canonical form before any step runs, so later string comparisons, such
     * as the phantom-device match in findMachineIdInGroup, compare canonical text.
     */
    @Override
    public void validateTaskRequest(DeviceDiscoveryTaskItemState taskItemState) throws Exception {
        if (taskItemState.groupName == null) {
            throw new IllegalArgumentException("groupName");
        }
        if (taskItemState.address == null) {
            throw new IllegalArgumentException("address");
        }

        // Check if valid IP address
        if (!IpHelper.checkIsIpAddress(taskItemState.address)) {
            throw new IllegalArgumentException("Invalid IP address: " + taskItemState.address);
        }

        // Convert IP address to canonical form
        taskItemState.address = IpHelper.makeCanonicalAddress(taskItemState.address);

        if (taskItemState.userName == null) {
            throw new IllegalArgumentException("username");
        }
        // A password may be left out only when device trust authentication is requested; the
        // remote requests still call setBasicAuthorization with whatever password is present.
        if (taskItemState.password == null && !taskItemState.useDeviceTrustAuthentication) {
            throw new IllegalArgumentException("password");
        }
    }

    /**
     * Class for holding intermediate data during device discovery
     */
    private static class TaskData {
        /**
         * Device state first read from the device, or synthesized by updateTaskWithDeviceInfo, and
         * later replaced by the group service's responses in addPendingDevice and
         * patchDeviceActive.
         */
        RestDeviceResolverDeviceState deviceInfo;
        /**
         * Counts scheduled device-info retries. Besides enforcing the 404 limit, any nonzero value
         * also stops failedToGetDeviceInfo from repeating the SSH machineId check.
         */
        int getDeviceInfoNumRetries;
        /**
         * Devices listing of the group, read by findMachineIdInGroup to locate this machineId and
         * any phantom entry.
         */
        DeviceGroupDeviceCollectionState devicesState;
        /**
         * Retry counter for verifyDeviceGroupAgain; it is incremented only when a scheduled retry
         * actually runs.
         */
        int verifyDeviceGroupNumRetries;
        /**
         * Local link of this device's entry in the group. When set, addPendingDevice replaces the
         * entry with PUT instead of POST, and both patchDeviceAndFailTask and patchDeviceActive
         * patch this link.
         */
        URI deviceSelfLink;
        /**
         * Link of an UNDISCOVERED entry at the same address with a different machineId; it is
         * deleted after the pending device has been stored.
         */
        URI undiscoveredDeviceSelfLink;
        /**
         * The group's key pair, found or created locally and then posted or patched to the remote
         * device. Its privateKey is cleared in place unless doPrivateKey is set.
         */
        DeviceGroupKeyPairState keyPairState;
        /**
         * Set after the first failed key-pair creation, so the local lookup is retried at most
         * once per run.
         */
        boolean isKeyPairRetry;
        /**
         * True only after this run created the machineId file over SSH. It makes
         * REFRESH_DEVICE_INFO fetch the real device info, makes device-info failures also mark the
         * device POST_FAILED, and makes patchDeviceActive send the full refreshed state.
         */
        boolean refreshDeviceInfo;
        /**
         * Counts 404 retries of the remote key-pair POST in processRemoteKeyPairFailure.
         */
        int postKeyPairNumRetries;
    }

    /**
     * A non-null step means the task arrives already in progress, so restartTask revalidates the
     * group and later calls back here with the step cleared. A first start stamps startTime only
     * if it is still null, so a restarted task keeps its earlier start time. It then enters
     * GET_DEVICE_INFO with an empty TaskData.
     */
    @Override
    protected void startTask(DeviceDiscoveryTaskItemState taskItemState) {
        getLogger().infoFmt("Discover device %s", taskItemState.address);
        taskItemState.status = TaskItemState.Status.STARTED;
        if (taskItemState.step != null) {
            // restart task
            restartTask(taskItemState);
            return;
        }
        if (taskItemState.startTime == null) {
            taskItemState.startTime = new Date();
        }
        taskItemState.step = DiscoveryStep.GET_DEVICE_INFO;
        sendStatusUpdate(taskItemState, new TaskData());
    }

    /**
     * Dispatches on the step stored in the task item. Each step handler ends by setting the next
     * step and calling sendStatusUpdate with the same TaskData, or by finishing or failing the
     * task. The device-info retry timer calls this method directly, which re-runs whichever step
     * is current.
     */
    @Override
    public void processTaskStep(final DeviceDiscoveryTaskItemState taskItem, final Object userData) {
        getLogger().fineFmt("discover %s/%s step %s",
                            taskItem.groupName, taskItem.address, taskItem.step);
        // userData is the TaskData created in startTask; intermediate results such as device info,
        // links and the key pair are carried between steps in it.
        TaskData taskData = (TaskData) userData;
        switch (taskItem.step) {
        case GET_DEVICE_INFO:
            getDeviceInfo(taskItem, taskData);
            break;
        case VERIFY_DEVICE_GROUP:
            verifyDeviceGroup(taskItem, taskData);
            break;
        case ADD_PENDING_DEVICE:
            addPendingDevice(taskItem, taskData);
            break;
        case VERIFY_GROUP_KEY_PAIR_LOCALLY:
            verifyGroupKeyPairLocally(taskItem, taskData);
            break;
        case UPGRADE_REST_FRAMEWORK:
            upgradeRestFramework(taskItem, taskData);
            break;
        case POST_GROUP_KEY_PAIR_REMOTELY:
            postGroupKeyPairRemotely(taskItem, taskData);
            break;
        case REFRESH_DEVICE_INFO:
            refreshDeviceInfo(taskItem, taskData);
            break;
        case PATCH_DEVICE_ACTIVE:
            patchDeviceActive(taskItem, taskData);
            break;
        case UPDATE_REMOTE_DEVICE_GROUP:
            updateRemoteDeviceGroup(taskItem, taskData);
        default:
            break;
        }
    }

    /**
     * Get the device data.
     */
    private void getDeviceInfo(final DeviceDiscoveryTaskItemState taskItem, final TaskData taskData) {
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                taskData.deviceInfo = request.getTypedBody(RestDeviceResolverDeviceState.class);
                // A body without machineId is rejected, because machineId is what
                // findMachineIdInGroup matches on and what addPendingDevice uses to build the
                // device link.
                if (taskData.deviceInfo == null || taskData.deviceInfo.machineId == null) {
                    failTask(taskItem,
                             String.format("Received bad device info from %s.",
                             taskItem.address));
                    return;
                }
                // Replaces the address the device reports with the discovery address before
                // anything is stored in the group.
                verifyAndNormalizeDeviceInfo(taskItem, taskData.deviceInfo);

                taskItem.step = DiscoveryStep.VERIFY_DEVICE_GROUP;
                // Recorded on the task item so that the group lookup and later steps can match the
                // device by it.
                taskItem.machineId = taskData.deviceInfo.machineId;
                sendStatusUpdate(taskItem, taskData);
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                // Every failure, timeouts included, goes through failedToGetDeviceInfo, which may
                // try the SSH machineId check before deciding between retrying and failing.
                failedToGetDeviceInfo(taskItem, taskData,
                        request.getStatusCode(), exception);
            }
        };

        // Targets the device-info endpoint on the device's default HTTPS port under the mgmt path.
        URI deviceUri = RestHelper.buildUri("https", taskItem.address,
                WellKnownPorts.DEFAULT_HTTPS_PORT_NUMBER, "mgmt", WellKnownPorts.DEVICE_INFO_WORKER_URI_PATH);
        // Expires sooner than a normal operation; for example an operation timeout of 60000 ms
        // makes the request expire 18000 ms from now.
        Date shortExpiration = new Date(RestHelper.getCurrentTimeInMillis() +
                (long)(RestHelper.getOperationTimeoutMillis() * MAX_PERCENT_TIMEOUT));
        RestOperation request = RestOperation.createSigned()
                .setExpiration(shortExpiration)
                .setMethod(RestOperation.RestMethod.GET)
                .setUri(deviceUri)
                .setCompletion(completion)
                .setBasicAuthorization(taskItem.userName, taskItem.password);
        // The boolean tells DeviceTrustRestRequestSender whether to send this signed request with
        // device trust authentication; both remote key-pair calls use the same pattern.
        DeviceTrustRestRequestSender.sendRequest(request, taskItem.useDeviceTrustAuthentication);
    }

    /**
     * Make sure the device info has a non-null address for this device that matches the IP address
     * of the discovery task.
     * @param deviceInfo The device info retrieved from the device.
     */
    private void verifyAndNormalizeDeviceInfo(DeviceDiscoveryTaskItemState taskItem,
                                              RestDeviceResolverDeviceState deviceInfo) {
        // A missing or mismatching self-reported address is only logged; discovery goes on in both
        // cases, and the method is called again after a refresh so the refreshed info also carries
        // the discovery address.
        if (deviceInfo.address == null || deviceInfo.address.isEmpty())
        {
            getLogger().infoFmt("Device %s does not have a configured discovery address. Some functionality may be impaired.",
                    taskItem.address);
        }
        else if (!IpHelper.checkIsSameAddress(deviceInfo.address, taskItem.address))
        {
            getLogger().warningFmt(
                    "The address provided (%s) does not match the configured discovery address (%s) on this device.",
                    taskItem.address, deviceInfo.address);
        }

        // Set the device address to the discovery address. Use the discovery address as the one
        // that all devices can use to communicate to this device, rather than the potentially
        // different address the device itself knows about.
        deviceInfo.address = taskItem.address;
    }

    /**
     * If the device group does not exist, create it. If the device already exists in the group,
     * move on.
     */
    private void verifyDeviceGroup(final DeviceDiscoveryTaskItemState taskItem, final TaskData taskData) {
        // Any failure to read the group's devices, not only a missing group, leads to an attempt
        // to create the group.
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                taskData.devicesState = request.getTypedBody(DeviceGroupDeviceCollectionState.class);
                findMachineIdInGroup(taskItem, taskData);
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                createDeviceGroup(taskItem, taskData);
            }
        };
        // Local devices collection of the group. The same path is used for the POST in
        // addPendingDevice and by the availability monitor in waitForGroupAndRestartTask.
        URI devicesUri = makeLocalUri(RestHelper.buildUriPath("shared/resolver/device-groups",
                                                              taskItem.groupName,
                                                              DeviceGroupCollectionWorker.DEVICES_URI_SUFFIX));
        RestOperation request = RestOperation.create().setUri(devicesUri).setCompletion(completion);
        sendGet(request);
    }

    /**
     * Find the machineId in a device group to make sure the device is pending or an
     * undiscovered device can be removed.
     */
    private void findMachineIdInGroup(final DeviceDiscoveryTaskItemState taskItem, final TaskData taskData) {
        // Scans every entry. An entry with this machineId supplies currentState and the self link,
        // and an UNDISCOVERED entry at the same address with another machineId is remembered as a
        // phantom. If several entries match, the last one scanned wins.
        RestDeviceResolverDeviceState currentState = null;
        for (RestDeviceResolverDeviceState deviceState : taskData.devicesState.items) {
            if (taskItem.machineId.equals(deviceState.machineId)) {
                taskData.deviceSelfLink = deviceState.selfLink;
                currentState = deviceState;
            } else if (deviceState.state == IdentifiedDeviceState.State.UNDISCOVERED &&
                    taskItem.address.equals(deviceState.address)) {
                // There is a phantom undiscovered device. Remember it so we can delete it and
                // add the real device.
                taskData.undiscoveredDeviceSelfLink = deviceState.selfLink;
            }
        }
        // With isPostActive the device must already be in the group as PENDING. For example, an
        // entry found as ACTIVE, or no entry at all, leads to a 1-second retry of the whole
        // lookup, up to 60 times, before the task fails.
        if (Boolean.TRUE.equals(taskItem.isPostActive)) {
            if (currentState == null) {
                String error = String.format("machineId %s not found in device-group %s",
                        taskItem.machineId, taskItem.groupName);
                verifyDeviceGroupAgain(error, taskItem, taskData);
                return;
            }
            if (currentState.state != IdentifiedDeviceState.State.PENDING) {
                String error = String.format(
                        "machineId %s in device-group %s has status %s  instead of PENDING",
                        taskItem.machineId, taskItem.groupName, currentState.state);
                verifyDeviceGroupAgain(error, taskItem, taskData);
                return;
            }
        } else if (currentState != null) {
            if (currentState.state == IdentifiedDeviceState.State.POST_FAILED) {
                getLogger().infoFmt("Device %s (%s) has state %s. Rediscovering.",
                        currentState.machineId, currentState.address, currentState.state);
            } else {
                getLogger().infoFmt("Device %s (%s) has state %s. Rediscovering.",
                        currentState.machineId, currentState.address, currentState.state);
            }
        }

        // Everything is okay. Proceed to the next task step.
        taskItem.step = DiscoveryStep.ADD_PENDING_DEVICE;
        sendStatusUpdate(taskItem, taskData);
    }

    /**
     * Try verifyDeviceGroup again later if the retry limit hasn't been reached. Otherwise fail
     * since there may be a problem.
     */
    private void verifyDeviceGroupAgain(String errorMessage, final DeviceDiscoveryTaskItemState taskItem,
                                        final TaskData taskData) {
        // Retries happen while the counter is 0 through 59, so the 61st failed check fails the
        // task with the address prefixed to the message. The step stays at VERIFY_DEVICE_GROUP, so
        // the status update re-reads the devices listing.
        if (taskData.verifyDeviceGroupNumRetries >= REMOTE_OPERATION_MAX_RETRIES) {
            errorMessage = String.format("Discovery failed for %s: %s", taskItem.address,
                    errorMessage);
            failTask(taskItem, errorMessage);
        } else {
            getLogger().fineFmt("%s. Will try again.", errorMessage);
            scheduleTaskOnce(new Runnable() {
                @Override
                public void run() {
                    taskData.verifyDeviceGroupNumRetries++;
                    sendStatusUpdate(taskItem, taskData);
                }
            }, (int)TimeUnit.SECONDS.toMillis(1));
        }
    }

    /**
     * Create the device group
     */
    private void createDeviceGroup(final DeviceDiscoveryTaskItemState taskItem, final TaskData taskData) {
        // A freshly created group has no devices, so findMachineIdInGroup is skipped and the flow
        // goes directly to ADD_PENDING_DEVICE with no self link or phantom link recorded.
        DeviceGroupState deviceGroupState = new DeviceGroupState();
        deviceGroupState.groupName = taskItem.groupName;
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                getLogger().fineFmt("created device-group %s", taskItem.groupName);
                taskItem.step = DiscoveryStep.ADD_PENDING_DEVICE;
                sendStatusUpdate(taskItem, taskData);
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                getLogger().warningFmt("Failed to post device-group %s: %s",
                                       taskItem.groupName, RestHelper.throwableStackToString(exception));
                failTask(taskItem,
                        String.format("Failed to post device-group %s: %s",
                                      taskItem.groupName, exception));
            }
        };
        RestOperation request = RestOperation.create().setUri(makeLocalUri("shared/resolver/device-groups"))
                .setBody(deviceGroupState).setCompletion(completion);
        sendPost(request);
    }

    /**
     * Add the device to the device group as pending.
     */
    private void addPendingDevice(final DeviceDiscoveryTaskItemState taskItem, final TaskData taskData) {
        // With isPostActive and no self link found, the link is built from the group's devices
        // path plus the machineId, so the device is written with PUT at that id instead of POST.
        if (Boolean.TRUE.equals(taskItem.isPostActive) && taskData.deviceSelfLink == null) {
            taskData.deviceSelfLink = makeLocalUri(
                    RestHelper.buildUriPath("shared/resolver/device-groups",
                    taskItem.groupName,
                    DeviceGroupCollectionWorker.DEVICES_URI_SUFFIX,
                    taskItem.machineId.toString()));
        }
        // deviceState is the same object as taskData.deviceInfo, so the fields set below change
        // the TaskData copy in place.
        RestDeviceResolverDeviceState deviceState = taskData.deviceInfo;
        // uuid is set equal to machineId, which matches the machineId-based link built above for
        // the PUT case.
        deviceState.uuid = deviceState.machineId;
        deviceState.state = IdentifiedDeviceState.State.PENDING;
        // A fresh map replaces any properties reported by the device.
        deviceState.properties = new HashMap<>();
        // The discoverer property records the local machine id; task-supplied properties are
        // merged after it, so a task property with the same key replaces it.
        deviceState.properties.put(
                DeviceGroupCollectionWorker.DISCOVERER_PROPERTY, WellKnownPorts.getMachineId());
        if (taskItem.properties != null) {
            deviceState.properties.putAll(taskItem.properties);
        }
        deviceState.generation = 0;

        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                // The stored state returned by the group service replaces the device-reported one.
                // Its selfLink becomes the link patched by later steps, and its deviceUri is what
                // refreshDeviceInfo later calls.
                taskData.deviceInfo = request.getTypedBody(RestDeviceResolverDeviceState.class);
                taskData.deviceSelfLink = taskData.deviceInfo.selfLink;
                deleteUndiscoveredDevice(taskItem, taskData);
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                getLogger().warningFmt("Failed to post device %s to device-group %s: %s",
                                       taskItem.machineId, taskItem.groupName,
                                       RestHelper.throwableStackToString(exception));
                failTask(taskItem,
                        String.format("Failed to post device %s to device-group %s: %s",
                                      taskItem.machineId, taskItem.groupName, exception));
            }
        };
        if (taskData.deviceSelfLink != null) {
            // The device link is already known, so replace the device with a put.
            RestOperation request = RestOperation.create()
                    .setUri(makeLocalUri(taskData.deviceSelfLink))
                    .setBody(deviceState)
                    .setCompletion(completion);
            sendPut(request);
        } else {
            URI devicesUri = makeLocalUri(RestHelper.buildUriPath(
                    "shared/resolver/device-groups", taskItem.groupName,
                    DeviceGroupCollectionWorker.DEVICES_URI_SUFFIX));
            RestOperation request = RestOperation.create()
                    .setUri(devicesUri)
                    .setBody(deviceState)
                    .setCompletion(completion);
            sendPost(request);
        }
    }

    /**
     * Delete the undiscovered, phantom device if it was found in the device group.
     */
    private void deleteUndiscoveredDevice(final DeviceDiscoveryTaskItemState taskItem,
                                          final TaskData taskData) {
        // Deleting the phantom is best effort: with no phantom, after a successful delete, or
        // after a failed one that is only logged, the flow continues to
        // VERIFY_GROUP_KEY_PAIR_LOCALLY.
        final DiscoveryStep nextStep = DiscoveryStep.VERIFY_GROUP_KEY_PAIR_LOCALLY;
        if (taskData.undiscoveredDeviceSelfLink == null) {
            taskItem.step = nextStep;
            sendStatusUpdate(taskItem, taskData);
            return;
        }

        getLogger().fineFmt("delete undiscovered device %s", taskData.undiscoveredDeviceSelfLink);
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                taskItem.step = nextStep;
                sendStatusUpdate(taskItem, taskData);
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                getLogger().infoFmt("Undiscovered instance of %s/%s may exist: %s",
                                    taskItem.groupName, taskItem.address, exception);
                taskItem.step = nextStep;
                sendStatusUpdate(taskItem, taskData);
            }
        };
        RestOperation request = RestOperation.create()
                .setUri(makeLocalUri(taskData.undiscoveredDeviceSelfLink))
                .setCompletion(completion);
        sendDelete(request);
    }

    /**
     * Make sure there is a DeviceGroupKeyPairState for this group locally
     */
    private void verifyGroupKeyPairLocally(final DeviceDiscoveryTaskItemState taskItem,
                                           final TaskData taskData) {
        // Queries the local key-pair collection with an OData filter on groupName; only the first
        // matching item is used.
        String filter = ODataFilterBuilder.create()
                .fieldEq("groupName", taskItem.groupName).build();
        URI queryUri = RestHelper.buildUriWithQuerySafe(
                makeLocalUri("shared/device-group-key-pairs"),
                "$filter", filter);
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                DeviceGroupKeyPairCollectionWorker.DeviceGroupKeyPairCollectionState collection =
                        request.getTypedBody(DeviceGroupKeyPairCollectionWorker.DeviceGroupKeyPairCollectionState.class);
                // Null or empty items means no key pair exists yet for the group, so one is
                // created.
                if (collection.items == null || collection.items.isEmpty()) {
                    createGroupKeyPairLocally(taskItem, taskData);
                    return;
                }
                taskData.keyPairState = collection.items.get(0);
                // A stored pair without its private key cannot be posted to the device, so the
                // device entry is marked POST_FAILED and the task fails.
                if (taskData.keyPairState.privateKey == null) {
                    String error = String.format("Cannot discover device %s in device-group %s. " +
                                   "Missing group authentication data.",
                            taskItem.address, taskItem.groupName);
                    patchDeviceAndFailTask(taskItem, taskData, error);
                    return;
                }
                taskItem.step = DiscoveryStep.UPGRADE_REST_FRAMEWORK;
                sendStatusUpdate(taskItem, taskData);
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                getLogger().warningFmt("Failed to query device-group key pairs: %s",
                                       RestHelper.throwableStackToString(exception));
                String error = String.format("Failed to get device-group key pairs: %s", exception);
                patchDeviceAndFailTask(taskItem, taskData, error);
            }
        };
        RestOperation request = RestOperation.create()
                .setUri(queryUri)
                .setCompletion(completion)
                .setBasicAuthorization("admin", "");
        sendGet(request);
    }

    /**
     * Create the DeviceGroupKeyPairState for this group locally.
     */
    private void createGroupKeyPairLocally(final DeviceDiscoveryTaskItemState taskItem,
                                           final TaskData taskData) {
        // doGenerateKeyPair asks the key-pair collection to generate the keys; the response body
        // becomes keyPairState.
        DeviceGroupKeyPairState pairState = new DeviceGroupKeyPairState();
        pairState.groupName = taskItem.groupName;
        pairState.doGenerateKeyPair = true;
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                taskData.keyPairState = request.getTypedBody(DeviceGroupKeyPairState.class);
                taskItem.step = DiscoveryStep.UPGRADE_REST_FRAMEWORK;
                sendStatusUpdate(taskItem, taskData);
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                // On the first failure the step goes back to the local lookup. isKeyPairRetry is
                // never cleared, so a second creation failure in the same run marks the device
                // POST_FAILED and fails the task.
                if (!taskData.isKeyPairRetry) {
                    // Retry the local lookup once before failing
                    taskData.isKeyPairRetry = true;
                    taskItem.step = DiscoveryStep.VERIFY_GROUP_KEY_PAIR_LOCALLY;
                    sendStatusUpdate(taskItem, taskData);
                    return;
                }
                getLogger().warningFmt("Failed to create device-group key pair: %s",
                                       RestHelper.throwableStackToString(exception));
                String error = String.format("Failed to create device-group key pair: %s", exception);
                patchDeviceAndFailTask(taskItem, taskData, error);
            }
        };
        RestOperation request = RestOperation.create()
                .setUri(makeLocalUri("shared/device-group-key-pairs"))
                .setBody(pairState)
                .setCompletion(completion);
        sendPost(request);
    }


    /**
     * Set a device's state to POST_FAILED and fail the task. This is a convenience method for a
     * very common operation.
     */
    private void patchDeviceAndFailTask(final DeviceDiscoveryTaskItemState taskItem,
                                        final TaskData taskData, String errorMessage) {
        // The PATCH has no completion handler, and the task is failed right after it is sent,
        // without waiting for its result. It patches deviceSelfLink, which addPendingDevice sets;
        // steps before that one fail with failTask alone.
        RestDeviceResolverDeviceState patchState = new RestDeviceResolverDeviceState();
        patchState.state = IdentifiedDeviceState.State.POST_FAILED;
        patchState.errors = errorMessage;
        RestOperation request = RestOperation.create()
                .setUri(makeLocalUri(taskData.deviceSelfLink))
                .setBody(patchState);
        sendPatch(request);
        failTask(taskItem, errorMessage);
    }

    /**
     * Upgrade REST framework on the device
     */
    private void upgradeRestFramework(final DeviceDiscoveryTaskItemState taskItem,
                                      final TaskData taskData) {
        final DiscoveryStep nextStep = DiscoveryStep.POST_GROUP_KEY_PAIR_REMOTELY;
        // doIgnoreFramework skips the framework upgrade entirely and goes straight to posting the
        // key pair.
        if (Boolean.TRUE.equals(taskItem.doIgnoreFramework)) {
            taskItem.step = nextStep;
            sendStatusUpdate(taskItem, taskData);
            return;
        }
        // The upgrade request carries the admin and root credentials plus the product reported by
        // the device. automaticallyUpdateFramework is false unless doUpdateFramework is exactly
        // TRUE, and internalAddress is the discovery address set by verifyAndNormalizeDeviceInfo.
        RootAccessFrameworkUpgradeState postBody = new RootAccessFrameworkUpgradeState();
        postBody.internalAddress = taskData.deviceInfo.address;
        postBody.adminUser = taskItem.userName;
        postBody.adminPassword = taskItem.password;
        postBody.product = taskData.deviceInfo.product;
        postBody.automaticallyUpdateFramework = Boolean.TRUE.equals(taskItem.doUpdateFramework);
        postBody.rootUser = taskItem.rootUser;
        postBody.rootPassword = taskItem.rootPassword;

        RestRequestCompletion frameworkCompletion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                // The step advances whatever status the upgrade task reports; the status is only
                // logged.
                TaskItemState upgradeState = request.getTypedBody(TaskItemState.class);
                getLogger().fineFmt("task %s completed with status %s", upgradeState.id, upgradeState.status);
                taskItem.step = nextStep;
                sendStatusUpdate(taskItem, taskData);
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                // Without doUpdateFramework the exception's own message becomes the device's
                // error. With it, a fixed message is stored and the exception goes only to the
                // log.
                String eString = "could not upgrade REST framework";
                if (!Boolean.TRUE.equals(taskItem.doUpdateFramework)) {
                    eString = exception.getMessage();
                    getLogger().severeFmt("Failed: invalid REST framework on %s", taskItem.address);
                }
                else {
                    getLogger().severeFmt("Failed: " + eString + " on %s: %s", taskItem.address, exception);
                }

                patchDeviceAndFailTask(taskItem, taskData, eString);
            }
        };

        // Posted to the local upgrade worker, not to the device, and wrapped in TaskCompletion,
        // whose completed callback receives a TaskItemState body.
        RestOperation request = RestOperation.create()
                .setUri(makeLocalUri("shared/chassis-framework-upgrades"))
                .setBody(postBody)
                .setCompletion(new TaskCompletion(this, frameworkCompletion));
        sendPost(request);
    }

    /**
     * Post the group key pair remotely. The private key is only sent if doPrivateKey is set
     * in taskItem.
     */
    private void postGroupKeyPairRemotely(final DeviceDiscoveryTaskItemState taskItem,
                                          final TaskData taskData) {
        // privateKey is cleared on the shared keyPairState object, so a later PATCH from
        // patchGroupKeyPairRemotely also omits it; the 404 retry repeats this clearing.
        if (!Boolean.TRUE.equals(taskItem.doPrivateKey)) {
            taskData.keyPairState.privateKey = null;
        }
        // start generation at 0 on devices
        taskData.keyPairState.generation = 0;
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                taskItem.step = DiscoveryStep.REFRESH_DEVICE_INFO;
                sendStatusUpdate(taskItem, taskData);
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                processRemoteKeyPairFailure(exception, request, taskItem, taskData);
            }
        };
        // Targets the remote key-pair collection on the device's default HTTPS port under mgmt,
        // signed and sent with the same authentication choice as getDeviceInfo.
        URI remoteUri = RestHelper.buildUri("https", taskItem.address,
                WellKnownPorts.DEFAULT_HTTPS_PORT_NUMBER, "mgmt", "shared/device-group-key-pairs");
        RestOperation request = RestOperation.createSigned()
                .setMethod(RestOperation.RestMethod.POST)
                .setUri(remoteUri)
                .setBody(taskData.keyPairState)
                .setCompletion(completion)
                .setBasicAuthorization(taskItem.userName, taskItem.password);
        DeviceTrustRestRequestSender.sendRequest(request, taskItem.useDeviceTrustAuthentication);
    }

    /**
     * Process the case where a remote device rejects the post device group key pair operation.
     * On a 400 response, patch with the keyPairState instead; on a 404 response, retry later.
     */
    private void processRemoteKeyPairFailure(Exception exception, RestOperation request,
                                             final DeviceDiscoveryTaskItemState taskItem,
                                             final TaskData taskData) {
        // Prefers the message from the device's error body; if that body cannot be read as a
        // RestErrorResponse, the exception text is used instead.
        String errorMessage = null;
        try {
            RestErrorResponse errorResponse = request.getTypedBody(RestErrorResponse.class);
            errorMessage = errorResponse.getMessage();
        } catch (Exception ignore) {
            errorMessage = exception.toString();
        }
        // A 400 from the device leads to patching the key pair on the device instead of posting
        // it; no retry count applies on this path.
        if (request.getStatusCode() == 400) {
            getLogger().infoFmt("Failed to post device-group %s keys to device %s: %s",
                    taskItem.groupName, taskItem.address, errorMessage);
            patchGroupKeyPairRemotely(taskItem, taskData);
        } else if (request.getStatusCode() == 404 &&
                taskData.postKeyPairNumRetries < REMOTE_OPERATION_MAX_RETRIES) {
            // try this again after a wait
            getLogger().infoFmt("Failed to post device-group %s keys to device %s: %s",
                    taskItem.groupName, taskItem.address, errorMessage);
            // A 404 is retried every 2 s by calling postGroupKeyPairRemotely directly. The counter
            // reaches 60 after sixty retries, so the 61st consecutive 404 falls to the last branch
            // and marks the device POST_FAILED.
            scheduleTaskOnce(new Runnable() {
                @Override
                public void run() {
                    taskData.postKeyPairNumRetries++;
                    postGroupKeyPairRemotely(taskItem, taskData);
                }
            }, REMOTE_OPERATION_WAIT_MILLIS);
        } else {
            getLogger().warningFmt("Failed to post device-group %s keys to device %s: %s",
                    taskItem.groupName, taskItem.address, exception);
            errorMessage = String.format("Failed to post device-group %s keys to device %s: %s",
                    taskItem.groupName, taskItem.address, exception);
            patchDeviceAndFailTask(taskItem, taskData, errorMessage);
        }
    }

    /**
     * Patch the group key pair remotely.
     */
    private void patchGroupKeyPairRemotely(final DeviceDiscoveryTaskItemState taskItem,
                                           final TaskData taskData) {
        // After a successful patch the device holds this group's key pair, and the flow continues
        // exactly as after a successful post.
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                getLogger().infoFmt("On device %s, patched device-group %s key pair. " +
                                "That device can no longer communicate with devices using the old key.",
                        taskItem.address, taskItem.groupName);
                taskItem.step = DiscoveryStep.REFRESH_DEVICE_INFO;
                sendStatusUpdate(taskItem, taskData);
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                getLogger().warningFmt("Failed to patch device-group %s keys to device %s: %s",
                                       taskItem.groupName, taskItem.address, exception);
                String errorMessage = String.format("Failed to update (post or patch) " +
                        "device-group %s keys on device %s.", taskItem.groupName, taskItem.address);
                patchDeviceAndFailTask(taskItem, taskData, errorMessage);
            }
        };
        // Reuses the path of the local key pair's selfLink with the device's address and default
        // HTTPS port, so the pair is addressed on the device under the same path it has locally.
        URI remoteUri = RestHelper.buildUri("https", taskItem.address,
                WellKnownPorts.DEFAULT_HTTPS_PORT_NUMBER, taskData.keyPairState.selfLink.getPath());
        RestOperation request = RestOperation.createSigned()
                .setMethod(RestOperation.RestMethod.PATCH)
                .setUri(remoteUri)
                .setBody(taskData.keyPairState)
                .setCompletion(completion)
                .setBasicAuthorization(taskItem.userName, taskItem.password);
        DeviceTrustRestRequestSender.sendRequest(request, taskItem.useDeviceTrustAuthentication);
    }

    /**
     * Re-obtain the device info if needed (aka if the machineId file was created)
     */
    private void refreshDeviceInfo(final DeviceDiscoveryTaskItemState taskItem,
                                   final TaskData taskData) {
        // Skipped unless this run created the machineId file; in that case the real device info
        // replaces the synthesized one from updateTaskWithDeviceInfo.
        final DiscoveryStep nextStep = DiscoveryStep.PATCH_DEVICE_ACTIVE;
        if (!taskData.refreshDeviceInfo) {
            taskItem.step = nextStep;
            sendStatusUpdate(taskItem, taskData);
            return;
        }

        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                taskData.deviceInfo = request.getTypedBody(RestDeviceResolverDeviceState.class);
                // The device must now report the UUID written over SSH. A mismatch or an empty
                // body marks the device POST_FAILED.
                if (taskData.deviceInfo == null || !taskItem.machineId.equals(taskData.deviceInfo.machineId)) {
                    String error = String.format("Received bad device info from %s.",
                            taskItem.address);
                    patchDeviceAndFailTask(taskItem, taskData, error);
                    return;
                }
                verifyAndNormalizeDeviceInfo(taskItem, taskData.deviceInfo);

                taskItem.step = nextStep;
                sendStatusUpdate(taskItem, taskData);
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                // Because refreshDeviceInfo is set, failedToGetDeviceInfo skips the SSH check. A
                // 404 re-runs this step after 2 s, and other errors mark the device POST_FAILED.
                failedToGetDeviceInfo(taskItem, taskData,
                        request.getStatusCode(), exception);
            }
        };
        // Calls the deviceUri from the stored device state with a request built by
        // createIdentified for the group, not with the basic credentials used by getDeviceInfo.
        URI deviceUri = RestHelper.extendUriSafe(taskData.deviceInfo.deviceUri, "mgmt",
                WellKnownPorts.DEVICE_INFO_WORKER_URI_PATH);
        RestOperation request = RestOperation.createIdentified(taskItem.groupName)
                .setUri(deviceUri).setCompletion(completion);
        sendGet(request);
    }

    /**
     * Patch the device state to ACTIVE
     */
    private void patchDeviceActive(final DeviceDiscoveryTaskItemState taskItem,
                                   final TaskData taskData) {
        // Without a refresh the patch carries only the ACTIVE state. After a refresh it carries
        // the whole refreshed device info with generation reset to 0, so the stored entry replaces
        // the synthesized values.
        RestDeviceResolverDeviceState patchState;
        if (!taskData.refreshDeviceInfo) {
            patchState = new RestDeviceResolverDeviceState();
        } else {
            // Build the patch state from the freshly retrieved device info
            patchState = taskData.deviceInfo;
            patchState.generation = 0;
        }
        patchState.state = IdentifiedDeviceState.State.ACTIVE;
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                taskData.deviceInfo = request.getTypedBody(RestDeviceResolverDeviceState.class);
                // A successful PATCH whose returned state is not ACTIVE fails the task as a group
                // validation failure; this path and the PATCH failure below call failTask without
                // marking the device POST_FAILED.
                if (taskData.deviceInfo.state != IdentifiedDeviceState.State.ACTIVE) {
                    failTask(taskItem,
                             String.format("Device %s failed device-group %s validation.",
                                           taskItem.address, taskItem.groupName));
                    return;
                }
                taskItem.step = DiscoveryStep.UPDATE_REMOTE_DEVICE_GROUP;
                sendStatusUpdate(taskItem, taskData);
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                getLogger().warningFmt("Failed to patch device %s/%s to active: %s",
                                       taskItem.groupName, taskItem.address,
                                       RestHelper.throwableStackToString(exception));
                failTask(taskItem,
                         String.format("Failed to patch device %s/%s to active: %s",
                                       taskItem.groupName, taskItem.address, exception));
            }
        };
        RestOperation request = RestOperation.create()
                .setUri(makeLocalUri(taskData.deviceSelfLink))
                .setBody(patchState)
                .setCompletion(completion);
        sendPatch(request);
    }


    /**
     * If configured, update the device group through the remote device group updater.
     */
    private void updateRemoteDeviceGroup(DeviceDiscoveryTaskItemState taskItem,
                                         final TaskData taskData) {
        // Runs only when doRemoteDeviceGroup is TRUE, otherwise the task finishes here.
        // RemoteDeviceGroupUpdater receives the device state returned by patchDeviceActive.
        if (!Boolean.TRUE.equals(taskItem.doRemoteDeviceGroup)) {
            finishTask(taskItem);
            return;
        }
        
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                finishTask(taskItem);
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                failTask(taskItem, String.format("Failed to update remote device-group for %s/%s: %s",
                        taskItem.groupName, taskItem.address, exception));
            }
        };

        RemoteDeviceGroupUpdater updater = new RemoteDeviceGroupUpdater();
        updater.updateRemoteDeviceGroup(taskItem.groupName, taskData.deviceInfo, completion);
    }
    

    /**
     * Finish the task.
     */
    private void finishTask(final DeviceDiscoveryTaskItemState taskItem) {
        // Clearing step means a later startTask does not take the restart path; this status update
        // carries no TaskData.
        getLogger().fineFmt("Discover %s/%s done.", taskItem.groupName, taskItem.address);
        taskItem.status = TaskItemState.Status.FINISHED;
        taskItem.step = null;
        sendStatusUpdate(taskItem);
    }

    /**
     * Restart discovery task. Make sure device-group is available.
     */
    private void restartTask(final DeviceDiscoveryTaskItemState taskItem) {
        // A restart does not resume from the recorded step. Once the group itself can be read,
        // waitForGroupAndRestartTask clears the step and starts over; if the group cannot be read,
        // the task fails.
        getLogger().fineFmt("Restart task %s to discover %s/%s from step %s", taskItem.id,
                            taskItem.groupName, taskItem.address, taskItem.step);
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                waitForGroupAndRestartTask(taskItem);
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                String errorMessage = String.format("Failed to get device-group %s: %s",
                                                    taskItem.groupName, exception);
                failTask(taskItem, errorMessage);
            }
        };
        URI groupUri = makeLocalUri(RestHelper.buildUriPath(
                "shared/resolver/device-groups", taskItem.groupName));
        RestOperation request = RestOperation.create().setUri(groupUri).setCompletion(completion);
        sendGet(request);
    }

    /**
     * Wait for the group to become available and then start the task again from the first step
     */
    private void waitForGroupAndRestartTask(final DeviceDiscoveryTaskItemState taskItem) {
        // An availability monitor on the group's devices collection calls back once that
        // collection is available. startTask then runs with step null, creating a new TaskData and
        // keeping the earlier startTime.
        CompletionHandler<Void> completion = new CompletionHandler<Void>() {
            @Override
            public void completed(Void aVoid) {
                getLogger().finestFmt("Task %s: Ready", taskItem.id);
                taskItem.step = null;
                startTask(taskItem);
            }

            @Override
            public void failed(Exception exception, Void aVoid) {
                String errorMessage = String.format(
                        "Failed to discover %s because device-group %s is unavailable: %s",
                        taskItem.address, taskItem.groupName, exception);
                failTask(taskItem, errorMessage);
            }
        };
        URI devicesUri = makeLocalUri(RestHelper.buildUriPath(
                "shared/resolver/device-groups", taskItem.groupName,
                DeviceGroupCollectionWorker.DEVICES_URI_SUFFIX));
        RestAvailabilityMonitor monitor = createAvailabilityMonitor(devicesUri);
        monitor.setAllAvailableCompletion(completion);
        monitor.start();
    }

    /**
     * Handle a failed device info request. On the first failure, if root credentials are given,
     * check over SSH whether the machineId file exists and create it if missing.
     */
    private void failedToGetDeviceInfo(final DeviceDiscoveryTaskItemState taskItem, final TaskData taskData,
                                       int statusCode, Exception exception) {
        // The SSH machineId check happens at most once per run. It is skipped after any retry,
        // during a refresh, without both root credentials, or on a timeout, and those cases go
        // straight to processGetDeviceInfoFailure.
        if (taskData.getDeviceInfoNumRetries > 0 || taskData.refreshDeviceInfo) {
            processGetDeviceInfoFailure(taskItem, taskData, statusCode, exception);
        } else if (taskItem.rootUser == null || taskItem.rootPassword == null) {
            // No root access. Cannot check for machineId file.
            processGetDeviceInfoFailure(taskItem, taskData, statusCode, exception);
        } else if (exception instanceof TimeoutException) {
            processGetDeviceInfoFailure(taskItem, taskData, statusCode, exception);
        } else {
            // Checks over SSH, with the root credentials, whether the machineId file exists on the
            // device.
            String command = String.format("stat %s", "/config/f5-rest-device-id");
            SSHExec sshExec = RootAccessFrameworkUpgradeTaskWorker.createSshExec(
                    command, taskItem.address, taskItem.rootUser, taskItem.rootPassword);
            CompletionHandler<Void> callback = new CompletionHandler<Void>() {
                @Override
                public void completed(Void operation) {
                    getLogger().fineFmt("Found machineId file on device %s.", taskItem.address);
                    // The file exists, so the original device-info failure is handled as usual
                    // with its status code and exception.
                    processGetDeviceInfoFailure(taskItem, taskData, statusCode, exception);
                }

                @Override
                public void failed(Exception exception, Void operation) {
                    // A failure whose message starts with the exit-status text is taken to mean
                    // the file is missing and leads to createMachineIdFile. Any other SSH failure,
                    // such as a connection error, fails the task.
                    if (exception.getMessage().startsWith("Remote command failed with exit status ")) {
                        createMachineIdFile(taskItem, taskData);
                    } else {
                        String errorMessage = String.format("Failed to check REST framework on " +
                                        "%s. %s", taskItem.address, unwrapException(exception));
                        failTask(taskItem, errorMessage);
                    }
                }
            };
            getLogger().fineFmt("Checking for machineId file on device %s.", taskItem.address);
            // Uses the same 30% share of the operation timeout as the device-info request.
            sshExec.setTimeout((long) (RestHelper.getOperationTimeoutMillis() * MAX_PERCENT_TIMEOUT));
            RootAccessFrameworkUpgradeTaskWorker.executeSsh(sshExec, callback, this);
        }
    }

    private void processGetDeviceInfoFailure(final DeviceDiscoveryTaskItemState taskItem, final TaskData taskData,
                                             int statusCode, Exception exception) {
        String errorMessage = null;
        // Maps the status code to a message, where a null message means retry. A 401 fails at
        // once, a 404 retries until getDeviceInfoNumRetries reaches 60, and a 400 or any
        // IOException in the cause chain becomes a connection error.
        if (statusCode == 401) {
            errorMessage = String.format("Authentication Failure to host %s. " +
                    "Please check the credentials provided.", taskItem.address);

        } else if (statusCode == 404) {
            // For example, the 404 seen when the counter is already 60 (the 61st attempt) produces
            // the software-not-found message instead of another retry.
            if (taskData.getDeviceInfoNumRetries >= REMOTE_OPERATION_MAX_RETRIES) {
                errorMessage = String.format("The necessary software was not found on %s. " +
                        "You may need to check Auto Update Framework and/or specify the root " +
                        "password to discover the device.", taskItem.address
                        );
            }
        } else if (statusCode == 400 || isIOExceptionRootCause(exception)) {
            errorMessage = String.format("Could not connect to host %s. %s",
                                         taskItem.address,
                                         unwrapException(exception));
        } else {
            // A TimeoutException is not an IOException, so a timeout lands here, and
            // unwrapException still supplies the timeout hint.
            errorMessage = String.format("Failed to get device info from %s. %s",
                                         taskItem.address, unwrapException(exception));
        }

        if (errorMessage != null) {
            // During a refresh the device is already stored as PENDING, so it is also marked
            // POST_FAILED.
            if (taskData.refreshDeviceInfo) {
                patchDeviceAndFailTask(taskItem, taskData, errorMessage);
            } else {
                failTask(taskItem, errorMessage);
            }

        } else {
            // The retry calls processTaskStep directly with the current step, re-running
            // GET_DEVICE_INFO or REFRESH_DEVICE_INFO without a status update.
            scheduleTaskOnce(new Runnable() {
                @Override
                public void run() {
                    taskData.getDeviceInfoNumRetries++;
                    getLogger().fineFmt("discover %s: get device info retry %s",
                                        taskItem.address, taskData.getDeviceInfoNumRetries);
                    processTaskStep(taskItem, taskData);
                }
            }, REMOTE_OPERATION_WAIT_MILLIS);
        }
    }

    /**
     * If the machineId file does not exist on the target device, create it.
     */
    private void createMachineIdFile(final DeviceDiscoveryTaskItemState taskItem,
                                     final TaskData taskData) {
        // A random UUID becomes the device's machineId by being written into the machineId file
        // over SSH with the root credentials.
        final UUID machineId = UUID.randomUUID();
        String command = String.format("echo %s > %s", machineId, "/config/f5-rest-device-id");
        SSHExec sshExec = RootAccessFrameworkUpgradeTaskWorker.createSshExec(
                command, taskItem.address, taskItem.rootUser, taskItem.rootPassword);
        CompletionHandler<Void> callback = new CompletionHandler<Void>() {
            @Override
            public void completed(Void operation) {
                getLogger().infoFmt("Created machineId file on %s: %s", taskItem.address, machineId);
                // The task item takes the written UUID, which refreshDeviceInfo later requires the
                // device to report.
                taskItem.machineId = machineId;
                updateTaskWithDeviceInfo(taskItem, taskData);
            }

            @Override
            public void failed(Exception exception, Void operation) {
                failTask(taskItem, String.format("Failed to create machineId file on %s: %s",
                        taskItem.address, exception));
            }
        };
        RootAccessFrameworkUpgradeTaskWorker.executeSsh(sshExec, callback, this);
    }

    /**
     * Create a pseudo deviceInfo representation from the taskItem, and set the step to
     * VERIFY_DEVICE_GROUP.
     */
    private void updateTaskWithDeviceInfo(final DeviceDiscoveryTaskItemState taskItem,
                                          final TaskData taskData) {
        // Without a readable device-info response only the machineId and address are known. These
        // suffice for the group steps, and refreshDeviceInfo set to true makes the run fetch the
        // real info after the key pair is posted; the step moves straight to VERIFY_DEVICE_GROUP.
        taskData.deviceInfo = new RestDeviceResolverDeviceState();
        taskData.deviceInfo.machineId = taskItem.machineId;
        taskData.deviceInfo.address = taskItem.address;
        taskData.refreshDeviceInfo = true;
        taskItem.step = DiscoveryStep.VERIFY_DEVICE_GROUP;
        sendStatusUpdate(taskItem, taskData);
    }

    /**
     * Retrieve a human-readable error string from an exception.
     */
    private String unwrapException(Throwable t) {
        // Walks the cause chain to the first TimeoutException or IOException and formats it into
        // the connectivity hint. For example, a wrapper around an IOException with message
        // "Connection refused" yields the hint ending in "Error: Connection refused". If neither
        // type is found, the innermost throwable's toString is returned, and null gives null.
        if (null == t) {
            return null;
        }
        if (t instanceof TimeoutException) {
            return String.format(IO_ERROR_MESSAGE, TIMEOUT_MESSAGE);
        }
        if (t instanceof IOException) {
            return String.format(IO_ERROR_MESSAGE, t.getMessage());
        }
        if (null != t.getCause() && t != t.getCause()) { // avoid endless recursion...
            return unwrapException(t.getCause());
        }
        return t.toString();
    }

    /**
     * True when the throwable or any cause in its chain is an IOException, not only the innermost
     * one; a null throwable gives false.
     */
    private boolean isIOExceptionRootCause(Throwable t) {
        return t instanceof IOException ||
                null != t &&
                null != t.getCause() &&
                t != t.getCause() &&
                isIOExceptionRootCause(t.getCause());
    }

}
