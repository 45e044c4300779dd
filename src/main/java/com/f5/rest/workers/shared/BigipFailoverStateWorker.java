/*
 * Keeps this BIG-IP's REST device group "tm-shared-all-big-ips" in line with the icrd
 * network-failover device group. At startup it makes sure the REST group exists and checks local
 * device-info, unregistering when the version is not icrd-capable. It sets the gossip peer group
 * if that is unset, then waits until icrd answers on /tm/cm/device-group before scheduling the
 * first poll. Each poll is a chain of asynchronous steps over one ProcessingState: every callback
 * sets the next ProcessingStep and calls processStep, ending at COMPLETE_POLLING_CYCLE, which
 * schedules the next run through the shared timerTask. The state field holds what GET returns and
 * what PATCH changes; POST asks for an immediate cycle, deferred through isPostReceived while one
 * is running.
 */
package com.f5.rest.workers.shared;

import com.f5.mgmt.tm.cm.Device;
import com.f5.mgmt.tm.cm.DeviceGroup;
import com.f5.mgmt.tm.cm.DeviceGroupDevices;
import com.f5.rest.common.IcrdUtil;
import com.f5.rest.common.IpHelper;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestRequestMultiCompletion;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.RestWorkerUriNotFoundException;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.workers.CollectionState;
import com.f5.rest.workers.DeviceGroupCollectionWorker;
import com.f5.rest.workers.DeviceGroupDeviceCollectionState;
import com.f5.rest.workers.DeviceGroupState;
import com.f5.rest.workers.DeviceInfoState;
import com.f5.rest.workers.RestDeviceResolverDeviceState;
import com.f5.rest.workers.device.DeviceDiscoveryTaskItemState;
import com.f5.rest.workers.device.DeviceTrustTokenGeneratorWorker;
import com.f5.rest.workers.device.DiscoveryConfigWorkerState;
import com.f5.rest.workers.device.IdentifiedDeviceState;
import com.f5.rest.workers.gossip.GossipWorkerState;
import com.f5.rest.workers.task.TaskCompletion;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * This worker tracks BIG-IP failover state and manages the ICR framework's device discovery
 * REST API in that context.
 *
 * GET just returns last known local state
 * POST forces immediate re-evaluation/update
 * PATCH changes whether polling is enabled and the poll period
 *
 * Every (configurable) poll period
 *
 * Get list of device-groups and find the network failover device-group
 * Get the devices of that group and the local device
 *
 * If localhost is not yet in the REST device-group, set localhost configsyncIp as discovery address
 * If its address there differs from configsyncIp, patch it
 *
 * Get local device failover state
 * If not active, stop processing
 *
 * For each device in the failover group,
 * If device doesn't exist in the REST device-group or its discovery failed, discover it.
 * Remove REST devices that are not in the failover group.
 */
public class BigipFailoverStateWorker extends RestWorker {

    public static final String WORKER_URI_PATH = "tm/shared/bigip-failover-state";

    /**
     * icrd collection read twice over: repeatedly at startup until icrd has registered it, and at
     * the start of every cycle to find the network-failover group.
     */
    private static final String ICRD_DEVICE_GROUPS_PATH = "/tm/cm/device-group";

    /**
     * icrd device list read once per cycle to find the self device and to map failover member
     * names to Device entries carrying configsyncIp and failoverState.
     */
    private static final String ICRD_DEVICES_PATH = "/tm/cm/device";

    /**
     * Value of DeviceGroup.networkFailover that selects the failover group; the constant is the
     * receiver of equals, so a null networkFailover simply never matches.
     */
    private static final String ENABLED = "enabled";

    /**
     * Local failoverState required before updateRestDeviceGroup adds or removes any REST device.
     */
    private static final String ACTIVE = "active";

    /**
     * Typed wrappers give getTypedBody a concrete class to parse icrd collection bodies into, with
     * the item type fixed by the generic argument.
     */
    private static class IcrdDeviceGroupCollection extends CollectionState<DeviceGroup> {
    }

    private static class IcrdDeviceGroupDevicesCollection extends CollectionState<DeviceGroupDevices> {
    }

    private static class IcrdDeviceCollection extends CollectionState<Device> {
    }

    /**
     * Default delay between cycles: one hour is 3,600,000 ms, well inside int range, so the cast
     * loses nothing.
     */
    private static final int DEVICE_GROUP_POLL_PERIOD = (int) TimeUnit.HOURS.toMillis(1);

    /**
     * Retry delay of 60,000 ms used only while icrd still answers the device-group path with
     * RestWorkerUriNotFoundException.
     */
    private static final int ICRD_STARTUP_POLL_PERIOD = (int) TimeUnit.MINUTES.toMillis(1);

    /**
     * Created only in startWorkerAndPoller and null before then; cycles write
     * networkFailoverDeviceGroup, failoverState and nextPollTime into it, and PATCH writes
     * isEnabled and pollCyclePeriodMillis.
     */
    private BigipFailoverState state;

    /**
     * The scheduled task for the next poll.
     * Each time the worker is posted, the task must be canceled and
     * a new task rescheduled.
     */
    private TimerTask timerTask;

    /**
     * Post received while a polling cycle is running. We just note that a post was
     * received so that we can restart polling cycle when worker completes the current cycle.
     */
    private boolean isPostReceived;

    /**
     * Set at the start of every cycle and cleared in completePollingCycle; onPost reads it under
     * the worker lock to decide between an immediate poll and a deferred one.
     */
    public boolean isAwakeProcessingTask;

    /**
     * On non-BIG-IP products the worker removes itself and nothing else runs. Otherwise it is
     * public and not replicated, and completeStart is given the device-info, device-group resolver
     * and gossip worker URIs, the same three workers the later startup steps call.
     */
    public void onStart(RestServer server) throws Exception {
        if (!WellKnownPorts.isBigIpProduct()) {
            unregisterThisWorker();
            return;
        }
        setPublic(true);
        setReplicated(false);
        completeStart(null,
                      makeLocalUri(WellKnownPorts.DEVICE_INFO_WORKER_URI_PATH),
                      makeLocalUri("shared/resolver/device-groups"),
                      makeLocalUri("shared/gossip"));
    }

    private void unregisterThisWorker() {
        getServer().unRegisterWorker(this);
    }

    /**
     * Does not call the base hook here; super.onStartCompleted runs later in startWorkerAndPoller,
     * after the device-group, device-info and gossip steps have each finished or failed.
     */
    @Override
    protected void onStartCompleted(Object loadedState, Exception stateEx, Exception availaEx) throws Exception {
        getDeviceGroupOnStart();
    }

    /**
     * First startup step: GET the REST device group. Success goes straight to the device-info
     * check; any failure leads to an attempt to create the group.
     */
    private void getDeviceGroupOnStart() {
        String groupPath = RestHelper.buildUriPath("shared/resolver/device-groups",
                                                   "tm-shared-all-big-ips");
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                getLocalDeviceInfo();
            }
            @Override
            public void failed(Exception exception, RestOperation request) {
                // A 404 is the normal answer when the group has never been created, so only other
                // status codes are logged.
                if (request.getStatusCode() != 404) {
                    getLogger().warningFmt("Failed to get device-group %s: %s",
                                           "tm-shared-all-big-ips",
                                           RestHelper.throwableStackToString(exception));
                }
                createDeviceGroup();
            }
        };
        RestOperation request =
                RestOperation.create()
                    .setUri(makeLocalUri(groupPath))
                    .setCompletion(completion);
        sendGet(request);
    }

    /**
     * Local URI of the devices sub-collection of the REST group, read once per cycle by
     * getRestDeviceGroup and listing the entries that updateRestDeviceGroup compares with icrd.
     */
    private URI getDeviceGroupDevicesUri() {
        String devicesPath = RestHelper.buildUriPath("shared/resolver/device-groups",
                                                     "tm-shared-all-big-ips",
                                                     DeviceGroupCollectionWorker.DEVICES_URI_SUFFIX);
        return makeLocalUri(devicesPath);
    }

    /**
     * POSTs a new infrastructure group that auto-manages localhost. Success and failure both
     * continue to getLocalDeviceInfo, so startup never stops here even without the group.
     */
    private void createDeviceGroup() {
        DeviceGroupState dgState =
                new DeviceGroupState();
        dgState.groupName = "tm-shared-all-big-ips";
        dgState.displayName = "HA Peer Group";
        dgState.infrastructure = true;
        dgState.autoManageLocalhost = true;
        dgState.description = "BIG-IP HA Peer Group";
        RestRequestCompletion completion = new RestRequestCompletion() {
            public void completed(RestOperation request) {
                getLocalDeviceInfo();
            }
            public void failed(Exception exception, RestOperation request) {
                getLogger().warningFmt(
                        "Failed to create device group %s. " +
                        "This may cause later failures when synchronizing the REST framework if you create a sync-failover group. " +
                        "%s",
                        "tm-shared-all-big-ips",
                        RestHelper.throwableStackToString(exception));
                getLocalDeviceInfo();
            }
        };
        RestOperation request =
                RestOperation.create()
                    .setUri(makeLocalUri("shared/resolver/device-groups"))
                    .setBody(dgState)
                    .setCompletion(completion);
        sendPost(request);
    }

    private void getLocalDeviceInfo() {
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                // A null body or missing version goes into the try block below; a null body makes
                // the field read throw, which is routed to failed and also unregisters the worker.
                DeviceInfoState infoState = request.getTypedBody(DeviceInfoState.class);
                try {
                    if (infoState.version == null
                            || !IcrdUtil.isIcrdDeviceInfo(infoState)) {
                        getLogger().infoFmt("unregister because BIG-IP version is %s", infoState.version);
                        unregisterThisWorker();
                        return;
                    }
                } catch(Exception exception) {
                    // Calling failed directly reuses its logging and unregistering, and the return
                    // keeps getGossipState from running as well.
                    failed(exception, request);
                    return;
                }
                getGossipState();
            }
            @Override
            public void failed(Exception exception, RestOperation request) {
                getLogger().warningFmt("Failed to get local device-info. " +
                        "So this device cannot automatically synchronize the REST framework " +
                        "if you create a sync-failover group. " +
                        "%s",
                        RestHelper.throwableStackToString(exception));
                unregisterThisWorker();
            }
        };
        RestOperation request =
                RestOperation.create()
                    .setUri(makeLocalUri(WellKnownPorts.DEVICE_INFO_WORKER_URI_PATH))
                    .setCompletion(completion);
        sendGet(request);
    }

    /**
     * Reads only gossipPeerGroup from the gossip worker. An existing value is left as it is; a
     * null one is set by postGossipState. A read failure still starts the poller.
     */
    private void getGossipState() {
        URI gossipUri = makeLocalUri("shared/gossip");
        URI queryUri = RestHelper.buildUriWithQuerySafe(
                gossipUri,
                "$select",
                "gossipPeerGroup"
                );
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                GossipWorkerState gossipState = request.getTypedBody(GossipWorkerState.class);
                if (gossipState.gossipPeerGroup != null) {
                    getLogger().fineFmt("gossipPeerGroup = %s",
                                        gossipState.gossipPeerGroup);
                    startWorkerAndPoller();
                    return;
                }
                postGossipState();
            }
            @Override
            public void failed(Exception exception, RestOperation request) {
                getLogger().warningFmt("Failed to get gossip peer group: %s",
                                       RestHelper.throwableStackToString(exception));
                startWorkerAndPoller();
            }
        };
        RestOperation request =
                RestOperation.create()
                    .setUri(queryUri)
                    .setCompletion(completion);
        sendGet(request);
    }

    /**
     * Sets the REST device group name as the gossip peer group; success and failure alike go on to
     * startWorkerAndPoller.
     */
    private void postGossipState() {
        GossipWorkerState postState = new GossipWorkerState();
        // The auto-discovery device-group name is used as the gossip peer group.
        postState.gossipPeerGroup = "tm-shared-all-big-ips";
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                startWorkerAndPoller();
            }
            @Override
            public void failed(Exception exception, RestOperation request) {
                getLogger().warningFmt("Failed to post gossip peer group: %s",
                                       RestHelper.throwableStackToString(exception));
                startWorkerAndPoller();
            }
        };
        RestOperation request =
                RestOperation.create()
                    .setUri(makeLocalUri("shared/gossip"))
                    .setBody(postState)
                    .setCompletion(completion);
        sendPost(request);
    }

    /**
     * Runs once at the end of the startup chain. It builds fresh state (enabled, hourly period),
     * finishes the deferred base start with null arguments, and then begins waiting for icrd; a
     * failure from the base hook is logged but polling still starts.
     */
    private void startWorkerAndPoller() {
        state = new BigipFailoverState();
        state.isEnabled = true;
        state.pollCyclePeriodMillis = DEVICE_GROUP_POLL_PERIOD;
        try {
            super.onStartCompleted(null, null, null);
        } catch (Exception exception) {
            getLogger().warningFmt("Unexpected startup failure: %s",
                                   RestHelper.throwableStackToString(exception));
        }
        getLogger().infoFmt("Waiting for icrd to register %s", ICRD_DEVICE_GROUPS_PATH);
        checkAvailabilityAndStartPoller();
    }

    /**
     * Waits for icrd without a retry limit. A response, or any error other than
     * RestWorkerUriNotFoundException, schedules the first cycle with zero delay; the not-found
     * error means icrd has not registered the path yet, so the check repeats after
     * ICRD_STARTUP_POLL_PERIOD.
     */
    private void checkAvailabilityAndStartPoller() {
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                scheduleNextPoll(0);
            }
            @Override
            public void failed(Exception exception, RestOperation request) {
                if (! (exception instanceof RestWorkerUriNotFoundException)) {
                    getLogger().warningFmt("Failed to wait for icrd: %s",
                                           RestHelper.throwableStackToString(exception));
                    scheduleNextPoll(0);
                    return;
                }
                getLogger().fineFmt("continue waiting on %s", exception);
                scheduleTaskOnce(new Runnable() {
                            public void run() {
                                checkAvailabilityAndStartPoller();
                            }
                        },
                        ICRD_STARTUP_POLL_PERIOD);
            }
        };
        // icrd is reached through an authorized local URI on this server's own port, with basic
        // authorization as user admin, the same pattern each icrd call in a cycle uses.
        RestOperation request =
                RestOperation.create()
                    .setUri(RestHelper.makeAuthorizedLocalUri(
                            URI.create(ICRD_DEVICE_GROUPS_PATH),
                            getServer().getPort()))
                    .setCompletion(completion)
                    .setBasicAuthorization("admin", "");
        sendGet(request);
    }


    /**
     * Steps of one cycle. The usual path is groups, trust-cache clear, failover members, icrd
     * devices, REST group, localhost check, then update and completion. Clearing and member
     * listing run only when a failover group with a devices link exists. SET_DISCOVERY_ADDRESS
     * goes straight to completion, and any failed request jumps to COMPLETE_POLLING_CYCLE.
     */
    private static enum ProcessingStep {
        START_POLLING_CYCLE,
        GET_ICRD_DEVICE_GROUPS,
        CLEAR_DEVICE_TRUST_CACHE,
        GET_FAILOVER_GROUP_DEVICES,
        GET_ICRD_DEVICES,
        GET_REST_DEVICE_GROUP,
        VERIFY_REST_LOCALHOST_DEVICE,
        SET_DISCOVERY_ADDRESS,
        PATCH_LOCALHOST_ADDRESS,
        UPDATE_REST_DEVICE_GROUP,
        COMPLETE_POLLING_CYCLE,
    }

    /**
     * Per-cycle scratch data; each scheduled run builds a new instance, so nothing here carries
     * over to the next cycle except what steps copy into state.
     */
    private static class ProcessingState {

        // start
        ProcessingStep step;

        // A multi-step operation will temporarily store dynamic information here
        // that is only used when processing the response for each step.

        // GET_ICRD_DEVICE_GROUPS
        DeviceGroup failoverGroup;

        // GET_FAILOVER_GROUP_DEVICES
        List<String> deviceNames;

        // GET_ICRD_DEVICES
        Device localhost;
        /**
         * Failover members other than localhost, matched against icrd devices; stays null when no
         * member names were read, which turns off discovery in updateRestDeviceGroup.
         */
        List<Device> devices;

        // GET_REST_DEVICE_GROUP
        List<RestDeviceResolverDeviceState> restDevices;
        /**
         * The REST group entry that RestHelper.isLocalHost recognises as this machine, or null
         * when there is none.
         */
        RestDeviceResolverDeviceState restLocalhost;

    }

    /**
     * Central dispatcher: each step method finishes by setting the next step and calling back
     * here, either directly or from a request callback. A step that did neither would leave
     * isAwakeProcessingTask true and schedule no further poll.
     */
    private void processStep(final ProcessingState processingState) {
        getLogger().fineFmt("step %s", processingState.step);
        switch (processingState.step) {
        case START_POLLING_CYCLE:
            startPollingCycle(processingState);
            break;
        case GET_ICRD_DEVICE_GROUPS:
            getIcrdDeviceGroups(processingState);
            break;
        case CLEAR_DEVICE_TRUST_CACHE:
            clearDeviceGroupCache(processingState);
            break;
        case GET_FAILOVER_GROUP_DEVICES:
            getFailoverGroupDevices(processingState);
            break;
        case GET_ICRD_DEVICES:
            getIcrdDevices(processingState);
            break;
        case GET_REST_DEVICE_GROUP:
            getRestDeviceGroup(processingState);
            break;
        case VERIFY_REST_LOCALHOST_DEVICE:
            verifyRestLocalhostDevice(processingState);
            break;
        case SET_DISCOVERY_ADDRESS:
            setDiscoveryAddress(processingState);
            break;
        case PATCH_LOCALHOST_ADDRESS:
            patchLocalhostAddress(processingState);
            break;
        case UPDATE_REST_DEVICE_GROUP:
            updateRestDeviceGroup(processingState);
            break;
        case COMPLETE_POLLING_CYCLE:
            completePollingCycle(processingState);
            break;
        default:
            break;
        }
    }

    /**
     * timerTask is cleared because the task that started this cycle has already fired, so
     * completePollingCycle's scheduleNextPoll has no stale task to cancel.
     */
    private void startPollingCycle(final ProcessingState processingState) {
        isAwakeProcessingTask = true;
        timerTask = null;
        processingState.step = ProcessingStep.GET_ICRD_DEVICE_GROUPS;
        processStep(processingState);
    }

    /**
     * Finds the first icrd group whose networkFailover is "enabled", records its name in state and
     * keeps the group object for the later member lookup. A failed request ends the cycle before
     * anything else runs.
     */
    private void getIcrdDeviceGroups(final ProcessingState processingState) {
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                IcrdDeviceGroupCollection collection = request.getTypedBody(IcrdDeviceGroupCollection.class);
                if (collection != null && collection.items != null) {
                    for (DeviceGroup item : collection.items) {
                        if (ENABLED.equals(item.networkFailover)) {
                            state.networkFailoverDeviceGroup = item.name;

                            // The first network failover group supplies the device-group devices.
                            processingState.failoverGroup = item;
                            break;
                        }
                    }
                }
                // Without a failover group or a devices link, trust-cache clearing and member
                // listing are skipped. deviceNames stays null, so devices stays null and no
                // discovery happens this cycle.
                if (processingState.failoverGroup == null
                        || RestReference.isNullOrEmpty(processingState.failoverGroup.devicesReference)) {
                    processingState.step = ProcessingStep.GET_ICRD_DEVICES;
                } else {
                    processingState.step = ProcessingStep.CLEAR_DEVICE_TRUST_CACHE;
                }
                processStep(processingState);
            }
            @Override
            public void failed(Exception exception, RestOperation request) {
                getLogger().warningFmt("Failed to get device-groups from icrd: %s",
                                       RestHelper.throwableStackToString(exception));
                processingState.step = ProcessingStep.COMPLETE_POLLING_CYCLE;
                processStep(processingState);
            }
        };
        RestOperation request =
                RestOperation.create()
                    .setUri(RestHelper.makeAuthorizedLocalUri(
                            URI.create(ICRD_DEVICE_GROUPS_PATH),
                            getServer().getPort()))
                    .setCompletion(completion)
                    .setBasicAuthorization("admin", "");
        sendGet(request);
    }

    /**
     * By clearing the device-trust cache, we ensure that a new token will
     * be generated for the device-discovery operations.
     */
    private void clearDeviceGroupCache(final ProcessingState processingState) {
        // Sends DELETE to the device-trust token generator. Success moves on to the failover
        // member list; failure ends the cycle before any discovery.
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                processingState.step = ProcessingStep.GET_FAILOVER_GROUP_DEVICES;
                processStep(processingState);
            }
            @Override
            public void failed(Exception exception, RestOperation request) {
                getLogger().warningFmt("Failed to delete device-trust cache: %s",
                                       RestHelper.throwableStackToString(exception));
                processingState.step = ProcessingStep.COMPLETE_POLLING_CYCLE;
                processStep(processingState);
            }
        };
        RestOperation request =
                RestOperation.create()
                    .setUri(makeLocalUri(DeviceTrustTokenGeneratorWorker.WORKER_URI_PATH))
                    .setCompletion(completion);
        sendDelete(request);
    }

    /**
     * Reads the failover group's member names from its devicesReference on icrd. An empty or
     * unparsable body yields an empty list, not null; devices then becomes empty, and
     * updateRestDeviceGroup deletes every non-local REST entry.
     */
    private void getFailoverGroupDevices(final ProcessingState processingState) {
        final RestReference devicesReference = processingState.failoverGroup.devicesReference;
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                IcrdDeviceGroupDevicesCollection collection = request.getTypedBody(IcrdDeviceGroupDevicesCollection.class);
                processingState.deviceNames = new ArrayList<String>();
                if (collection != null && collection.items != null) {
                    for (DeviceGroupDevices device : collection.items) {
                        processingState.deviceNames.add(device.name);
                    }
                }
                processingState.step = ProcessingStep.GET_ICRD_DEVICES;
                processStep(processingState);
            }
            @Override
            public void failed(Exception exception, RestOperation request) {
                getLogger().warningFmt("Failed to get device-group %s from icrd: %s",
                                       devicesReference.link,
                                       RestHelper.throwableStackToString(exception));
                processingState.step = ProcessingStep.COMPLETE_POLLING_CYCLE;
                processStep(processingState);
            }
        };
        RestOperation request =
                RestOperation.create()
                    .setUri(RestHelper.makeAuthorizedLocalUri(devicesReference.link, getServer().getPort()))
                    .setCompletion(completion)
                    .setBasicAuthorization("admin", "");
        sendGet(request);
    }

    private void getIcrdDevices(final ProcessingState processingState) {
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                // Both branches continue to the REST group step. state.failoverState becomes the
                // self device's failoverState, or null when no self device was found; a failed
                // request ends the cycle and leaves the previous value in state.
                IcrdDeviceCollection collection = request.getTypedBody(IcrdDeviceCollection.class);
                if (collection != null && collection.items != null) {
                    processIcrdDeviceCollection(processingState, collection);
                }

                // When we cannot get failover state for the local device, we store null.
                state.failoverState = processingState.localhost == null ?
                                                null :
                                                processingState.localhost.failoverState;
                processingState.step = ProcessingStep.GET_REST_DEVICE_GROUP;
                processStep(processingState);
            }
            @Override
            public void failed(Exception exception, RestOperation request) {
                getLogger().warningFmt("Failed to get device-groups from icrd: %s",
                                       RestHelper.throwableStackToString(exception));
                processingState.step = ProcessingStep.COMPLETE_POLLING_CYCLE;
                processStep(processingState);
            }
        };
        RestOperation request =
                RestOperation.create()
                    .setUri(RestHelper.makeAuthorizedLocalUri(URI.create(ICRD_DEVICES_PATH),
                                                              getServer().getPort()))
                    .setCompletion(completion)
                    .setBasicAuthorization("admin", "");
        sendGet(request);
    }

    /**
     * Set processingState's localhost and devices fields.
     * Only call this if collection and its items are not null.
     */
    private void processIcrdDeviceCollection(final ProcessingState processingState, final IcrdDeviceCollection collection) {
        // If the device group wasn't found, then there's nothing to discover and so
        // leave processingState.devices field null.

        // Fill in local device
        for (Device device : collection.items) {
            // icrd reports selfDevice as text, so the match is on the string "true"; the first
            // such device is taken as localhost.
            if (device.selfDevice != null && device.selfDevice.equals("true")) {
                processingState.localhost = device;
                break;
            }
        }

        // Example: names [a, b], with a the self device and c absent from the icrd list, give
        // devices [b]. Names missing from the icrd list are logged and skipped, and the self
        // device is never added.
        if (processingState.deviceNames != null) {
            processingState.devices = new ArrayList<Device>();
            for (String deviceName : processingState.deviceNames) {
                Device device = findDeviceByName(collection.items, deviceName);
                if (device == null) {
                    getLogger().warningFmt("Cannot add %s to failover device-group: Not found in LTM devices.",
                                           deviceName);
                    continue;
                }

                // We already found our localhost above
                if (device != processingState.localhost) {
                    // Reference comparison is enough because localhost and device are both taken
                    // from the same collection.items list.
                    processingState.devices.add(device);
                }
            }
        }
    }

    /**
     * Linear search for the first item with exactly this name; returns null when none matches,
     * which the caller logs.
     */
    private Device findDeviceByName(List<Device> items, String deviceName) {
        for (Device item : items) {
            if (deviceName.equals(item.name)) {
                return item;
            }
        }
        return null;
    }

    private void getRestDeviceGroup(final ProcessingState processingState) {
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                DeviceGroupDeviceCollectionState collection = request.getTypedBody(DeviceGroupDeviceCollectionState.class);
                // items can be null; verifyRestLocalhostDevice and the lookup helpers all treat a
                // null restDevices as an empty group.
                processingState.restDevices = collection.items;
                processingState.step = ProcessingStep.VERIFY_REST_LOCALHOST_DEVICE;
                processStep(processingState);
            }
            @Override
            public void failed(Exception exception, RestOperation request) {
                getLogger().warningFmt("Failed to get device-group %s: %s",
                          "tm-shared-all-big-ips",
                        RestHelper.throwableStackToString(exception));
                processingState.step = ProcessingStep.COMPLETE_POLLING_CYCLE;
                processStep(processingState);
            }
        };
        RestOperation request =
                RestOperation.create()
                    .setUri(getDeviceGroupDevicesUri())
                    .setCompletion(completion);
        sendGet(request);
    }

    /**
     * Decides the next step from the REST and icrd views of localhost. No REST localhost leads to
     * setting the discovery address; a REST address different from configsyncIp leads to a PATCH;
     * a matching address, or no usable icrd localhost or configsyncIp, goes straight to the update
     * step.
     */
    private void verifyRestLocalhostDevice(final ProcessingState processingState) {
        // processingState.restDevices may be null.
        if (processingState.restDevices != null) {
            for (RestDeviceResolverDeviceState device : processingState.restDevices) {
                if (RestHelper.isLocalHost(device.machineId, device.httpsPort)) {
                    processingState.restLocalhost = device;
                    break;
                }
            }
        }

        // Only a valid localhost configsyncIp is used as this BIG-IP's address.
        if (processingState.localhost != null && isConfigsyncIpValid(processingState.localhost)) {
            if (processingState.restLocalhost == null) {
                processingState.step = ProcessingStep.SET_DISCOVERY_ADDRESS;
            } else if (!processingState.restLocalhost.address.equals(processingState.localhost.configsyncIp)) {
                processingState.step = ProcessingStep.PATCH_LOCALHOST_ADDRESS;
            } else {
                processingState.step = ProcessingStep.UPDATE_REST_DEVICE_GROUP;
            }
        } else {
            // No localhost or no valid address: leave the localhost address unchanged.
            processingState.step = ProcessingStep.UPDATE_REST_DEVICE_GROUP;
        }
        processStep(processingState);
    }

    /**
     * Returns false for null, the literal "none" or text that IpHelper does not accept as an IP
     * address. In the last two cases it also sets localhost.configsyncIp to null, so the check
     * changes the icrd Device.
     */
    private boolean isConfigsyncIpValid(Device localhost) {
        if (localhost.configsyncIp == null) {
            return false;
        }
        if (localhost.configsyncIp.equals("none")) {
            localhost.configsyncIp = null;
            return false;
        }
        if (! IpHelper.checkIsIpAddress(localhost.configsyncIp)) {
            getLogger().warningFmt("From icrd, localhost has bad configsyncIp: %s", localhost.configsyncIp);
            localhost.configsyncIp = null;
            return false;
        }
        return true;
    }

    /**
     * PUTs the local configsyncIp as discoveryAddress to the device config worker. Both outcomes
     * end the cycle here, so discovery and removal wait for a later cycle.
     */
    private void setDiscoveryAddress(final ProcessingState processingState) {
        final DiscoveryConfigWorkerState putState = new DiscoveryConfigWorkerState();
        putState.discoveryAddress = processingState.localhost.configsyncIp;
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                getLogger().infoFmt("Set discovery address to %s", putState.discoveryAddress);
                processingState.step = ProcessingStep.COMPLETE_POLLING_CYCLE;
                processStep(processingState);
            }
            @Override
            public void failed(Exception exception, RestOperation request) {
                getLogger().warningFmt(
                        "Failed to set discovery address to %s. So REST synchronization cannot be configured yet. %s",
                        putState.discoveryAddress, RestHelper.throwableStackToString(exception));
                processingState.step = ProcessingStep.COMPLETE_POLLING_CYCLE;
                processStep(processingState);
            }
        };
        RestOperation request =
                RestOperation.create()
                    .setUri(makeLocalUri(WellKnownPorts.DEVICE_CONFIG_WORKER_URI_PATH))
                    .setBody(putState)
                    .setCompletion(completion);
        sendPut(request);
    }

    /**
     * PATCHes only the address of the REST localhost entry, through its selfLink, to the current
     * configsyncIp. Success continues to the update step; failure ends the cycle.
     */
    private void patchLocalhostAddress(final ProcessingState processingState) {
        final RestDeviceResolverDeviceState patchState =
                new RestDeviceResolverDeviceState();
        patchState.address = processingState.localhost.configsyncIp;
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                getLogger().infoFmt("Set %s localhost address to %s",
                                    "tm-shared-all-big-ips", patchState.address);
                processingState.step = ProcessingStep.UPDATE_REST_DEVICE_GROUP;
                processStep(processingState);
            }
            @Override
            public void failed(Exception exception, RestOperation request) {
                getLogger().warningFmt(
                           "Failed to set localhost address to %s in device-group. So REST synchronization cannot be configured yet. %s",
                           patchState.address, RestHelper.throwableStackToString(exception));
                processingState.step = ProcessingStep.COMPLETE_POLLING_CYCLE;
                processStep(processingState);
            }
        };
        RestOperation request =
                RestOperation.create()
                    .setUri(makeLocalUri(processingState.restLocalhost.selfLink))
                    .setBody(patchState)
                    .setCompletion(completion);
        sendPatch(request);
    }

    /**
     * The active check applies only when icrd localhost is known. With a null localhost the code
     * goes on, skips discovery, which needs localhost, and removes every non-local REST entry.
     */
    private void updateRestDeviceGroup(final ProcessingState processingState) {

        // We only support auto-discovery on active devices. So don't change anything if we are not active
        if (processingState.localhost != null && !ACTIVE.equals(processingState.localhost.failoverState)) {
            // Standby or any other non-active state ends the cycle with the REST group untouched.
            getLogger().fineFmt("Localhost failover state %s", processingState.localhost.failoverState);
            processingState.step = ProcessingStep.COMPLETE_POLLING_CYCLE;
            processStep(processingState);
            return;
        }

        // Example: two devices to discover and one entry to delete raise the pending count from 1
        // to 4. The final completedPending releases the initial 1, so completedAll runs once the
        // three requests and the release are all counted.
        RestRequestMultiCompletion multiCompletion =
            new RestRequestMultiCompletion(1) {

                // The initial pending count of one is completed after all requests are sent,
                // so completedAll also runs when no request is sent.

                @Override
                protected void completedAll() {
                    processingState.step = ProcessingStep.COMPLETE_POLLING_CYCLE;
                    processStep(processingState);
                }
            };

        // Discover icrd devices in rest device-group
        if (processingState.localhost != null && processingState.devices != null) {
            for (Device device : processingState.devices) {
                RestDeviceResolverDeviceState deviceState = findRestDevice(processingState.restDevices, device);
                // A REST entry matches an icrd device by address equal to configsyncIp. Missing
                // entries and entries in POST_FAILED are (re)discovered; entries in any other
                // state are left alone.
                if (deviceState == null || deviceState.state == IdentifiedDeviceState.State.POST_FAILED) {
                    multiCompletion.incrementPendingCount();
                    discoverDevice(device, multiCompletion);
                }
            }
        }

        // Remove rest devices other than localhost that are not in the icrd failover group
        if (processingState.restDevices != null) {
            for (RestDeviceResolverDeviceState deviceState : processingState.restDevices) {
                // The REST entry for this machine is never deleted, whatever the icrd data says.
                if (!RestHelper.isLocalHost(deviceState.machineId, deviceState.httpsPort)) {
                    // Without an icrd localhost, every non-local device is removed.
                    if (processingState.localhost == null ||
                            findIcrdDevice(processingState.devices, deviceState) == null) {
                        // The count is raised before each DELETE is sent, so a quick completion
                        // cannot bring the count to zero early.
                        multiCompletion.incrementPendingCount();
                        deleteDevice(deviceState, multiCompletion);
                    }
                }
            }
        }

        // Releases the initial count of one; with no requests sent, this alone leads to
        // completedAll and the end of the cycle.
        multiCompletion.completedPending();
    }

    /**
     * Returns the first REST entry whose address equals the device's configsyncIp, or null for a
     * null list or no match.
     */
    private RestDeviceResolverDeviceState findRestDevice(List<RestDeviceResolverDeviceState> items, Device device) {
        if (items != null) {
            for (RestDeviceResolverDeviceState item : items) {
                if (item.address.equals(device.configsyncIp)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first icrd device whose configsyncIp equals the REST entry's address, or null
     * when items is null or nothing matches.
     */
    private Device findIcrdDevice(List<Device> items, RestDeviceResolverDeviceState deviceState) {
        if (items != null) {
            for (Device item : items) {
                if (item.configsyncIp.equals(deviceState.address)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Builds a discovery task that adds the device's configsyncIp to the REST group as admin using
     * device-trust authentication. The POST to the discovery task worker gets a TaskCompletion
     * wrapping completion, whose two callbacks each count down the shared multiCompletion once.
     */
    private void discoverDevice(Device device, final RestRequestMultiCompletion multiCompletion) {
        final DeviceDiscoveryTaskItemState taskItem = new DeviceDiscoveryTaskItemState();
        taskItem.groupName = "tm-shared-all-big-ips";
        taskItem.address = device.configsyncIp;
        taskItem.userName = "admin";
        getLogger().infoFmt("discover %s in group %s", taskItem.address, taskItem.groupName);

        // Use device-trust authentication for auto-discovery.
        taskItem.doPrivateKey = true;
        taskItem.doRemoteDeviceGroup = true;
        taskItem.useDeviceTrustAuthentication = true;

        // Don't wait for ICR framework to register (sync with) this device before deeming the
        // request as complete.
        taskItem.doIgnoreFramework = true;
        RestRequestCompletion completion = new RestRequestCompletion() {

            @Override
            public void completed(RestOperation request) {
                getLogger().fineFmt("completed discovery of %s", taskItem.address);
                multiCompletion.completedPending();
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                getLogger().warningFmt("Failed to discover %s: %s",
                                       taskItem.address,
                                       RestHelper.throwableStackToString(exception));
                // We will retry auto-discovery on next poll.
                multiCompletion.failedPending(exception);
            }
        };
        RestOperation request =
                RestOperation.create()
                .setUri(makeLocalUri("shared/device-discovery-tasks"))
                .setBody(taskItem)
                .setCompletion(new TaskCompletion(this, completion));
        sendPost(request);
    }

    /**
     * The shared multiCompletion is the DELETE's own completion, so each response counts down the
     * pending count that updateRestDeviceGroup raised for it.
     */
    private void deleteDevice(RestDeviceResolverDeviceState deviceState, RestRequestMultiCompletion multiCompletion) {
        RestOperation request =
                RestOperation.create()
                    .setUri(makeLocalUri(deviceState.selfLink))
                    .setCompletion(multiCompletion);
        sendDelete(request);
    }

    /**
     * Synchronized with onPost so the flag read and the busy-flag reset happen together. A POST
     * received during the cycle starts a new one at once, even when polling is disabled; otherwise
     * the next poll is scheduled only if enabled, and disabling leaves no timer until POST or
     * PATCH.
     */
    private synchronized void completePollingCycle(ProcessingState processingState) {
        isAwakeProcessingTask = false;
        if (isPostReceived) {
            isPostReceived = false;
            scheduleNextPoll(0);
            return;
        }
        if (state.isEnabled) {
            scheduleNextPoll(state.pollCyclePeriodMillis);
        }
    }

    /**
     * Cancels any pending task first, so at most one scheduled poll exists, and records in state
     * when the new one is due. Example: a delay of 0 sets nextPollTime to now and runs a cycle as
     * soon as the scheduler does.
     */
    private void scheduleNextPoll(int delay) {
        if (timerTask != null) {
            timerTask.cancel();
        }
        state.nextPollTime = new Date(RestHelper.getCurrentTimeInMillis() + delay);
        // Each run starts from a new ProcessingState at START_POLLING_CYCLE.
        timerTask = scheduleTaskOnce(new Runnable() {
                public void run() {
                    ProcessingState processingState = new ProcessingState();
                    processingState.step = ProcessingStep.START_POLLING_CYCLE;
                    processStep(processingState);
                }
            }, delay);
    }

    /**
     * Answers at once without waiting for a cycle. During a cycle it only sets isPostReceived, so
     * several POSTs in one cycle lead to a single rerun; otherwise it replaces the pending timer
     * with an immediate poll.
     */
    public void onPost(RestOperation request) {
        synchronized (this) {
            if (isAwakeProcessingTask) {
                isPostReceived = true;
            } else {
                scheduleNextPoll(0);
            }
        }
        request.complete();
    }

    /**
     * Returns the last recorded state and sends no request of its own, so the values may be up to
     * one poll period old.
     */
    public void onGet(RestOperation request) {
        request.setBody(state);
        request.complete();
    }

    /**
     * Boxed fields, so a field left out of the PATCH body is null and is left unchanged.
     */
    public static class PatchRequestState {
        public Boolean isEnabled;
        public Integer pollCyclePeriodMillis;
    }

    /**
     * Enabling schedules an immediate cycle; disabling cancels the pending timer but lets a
     * running cycle finish, and that cycle then does not reschedule. A new period reschedules the
     * next poll that many ms from now; sent together with enabling, it replaces the immediate
     * poll, since scheduleNextPoll cancels the earlier task.
     */
    public void onPatch(RestOperation request) {
        PatchRequestState patchState = request.getTypedBody(PatchRequestState.class);
        if (patchState.isEnabled != null &&
                patchState.isEnabled != state.isEnabled) {
            state.isEnabled = patchState.isEnabled;
            if (state.isEnabled) {
                scheduleNextPoll(0);
            } else if (timerTask != null) {
                timerTask.cancel();
                timerTask = null;
            }
        }
        if (patchState.pollCyclePeriodMillis != null &&
                patchState.pollCyclePeriodMillis != state.pollCyclePeriodMillis) {
            state.pollCyclePeriodMillis = patchState.pollCyclePeriodMillis;
            scheduleNextPoll(state.pollCyclePeriodMillis);
        }
        request.setBody(state);
        request.complete();
    }

    /**
     * Cancels only the pending timer before the base shutdown; a cycle whose requests are already
     * in flight is not stopped.
     */
    public void onShutdown() {
        if (timerTask != null) {
            timerTask.cancel();
        }
        super.onShutdown();
    }

}
