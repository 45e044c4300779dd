/*
 * Runs the REST collection of device groups and gives each stored group a child devices worker and
 * a stats helper under "<group>/devices" and "<group>/stats". POST, PUT and PATCH bodies go
 * through one asynchronous validation chain: name syntax, parent rules, an OData filter check for
 * view groups, and a walk of the whole collection to find cycles. That chain ends in either
 * request.fail or completeRequest. A synchronized map from device URI to the devices-collection
 * workers that hold it is the shared state: refresh and availability notifications are fanned out
 * through it. Start order matters: onStart waits on the dependency workers, and onStartCompleted
 * recreates child workers for every loaded group before it subscribes to discovery config, refresh
 * and availability notifications.
 */
package com.f5.rest.workers;

import com.f5.rest.common.CompletionHandler;
import com.f5.rest.common.ODataFilterBuilder;
import com.f5.rest.common.RestAvailabilityMonitor;
import com.f5.rest.common.RestCollectionMergeResult;
import com.f5.rest.common.RestCollectionWorker;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorkerStateDifferencerParams;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.workers.device.DeviceAggregatedState;
import com.f5.rest.workers.device.DeviceHealthStats;
import com.f5.rest.workers.device.DiscoveryConfigWorkerState;
import com.f5.rest.workers.indexing.IndexSchema;
import com.f5.rest.workers.indexing.ODataExpressionParser;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Typed with single-group and collection states, so getTypedBody calls and the base class's
 * storage both work on these two classes.
 */
public class DeviceGroupCollectionWorker
        extends
        RestCollectionWorker<DeviceGroupState, DeviceGroupCollectionState> {
    /**
     * Relative path of this collection; checkForCycles and validateIfReferenced turn it into a
     * local URI to GET the stored groups from this worker.
     */
    public static final String WORKER_URI_PATH = "shared/resolver/device-groups"; //$NON-NLS-1$
    public static final String DISCOVERER_PROPERTY = RestHelper
            .makeDeviceProperty(WORKER_URI_PATH, "discoverer"); //$NON-NLS-1$

    /**
     * Maps each device to the 0 or more device group workers it is part of.
     */
    private final Map<URI, Set<DeviceGroupDevicesCollectionWorker>> workerMap = //
            new HashMap<URI, Set<DeviceGroupDevicesCollectionWorker>>();
    /**
     * Child path segment for a group's devices worker; with groupName "g1" the worker is
     * registered at makeChildPath("g1", "devices").
     */
    public static String DEVICES_URI_SUFFIX = "devices";

    // Error messages
    public static final String INVALID_GROUP_STATE = "Invalid group state."; //$NON-NLS-1$
    /**
     * Used both in the failure message that checkForCycles returns and in the severe log that
     * isValidGroupObject writes.
     */
    public static final String INVALID_CYCLIC_GROUP_STATE = "Attempt to define cyclic group."; //$NON-NLS-1$

    public DeviceGroupCollectionWorker() {
        // The two classes let the base deserialize single items and whole-collection bodies.
        super(DeviceGroupState.class, DeviceGroupCollectionState.class);
    }

    @Override
    public void onStart(RestServer server) throws Exception {

        // The full stored state is needed because onStartCompleted iterates fullState.items to
        // re-register every group's child workers.
        this.setFullStateRequiredOnStart(true);
        this.setIdempotentPostEnabled(true);
        RestWorkerStateDifferencerParams params = RestWorkerStateDifferencerParams
                .create(true);
        // Idempotent POST is turned on with differencer parameters built by create(true); repeated
        // POSTs are compared by the base class using these parameters.
        this.setIdempotentPostDifferencerParams(params);

        // create the URIs of the workers we depend on and subscribe to.
        URI infoWorkerUri = RestHelper.buildLocalUriSafe(server,
                WellKnownPorts.DEVICE_INFO_WORKER_URI_PATH);
        // The info, config, refresh and availability workers are handed to completeStart; the
        // config, refresh and availability workers are the ones subscribed to after start.
        URI configWorkerUri = RestHelper.buildLocalUriSafe(server,
                WellKnownPorts.DEVICE_CONFIG_WORKER_URI_PATH);
        URI refreshWorkerUri = RestHelper.buildLocalUriSafe(server,
                WellKnownPorts.DEVICE_REFRESH_WORKER_URI_PATH);
        URI availabilityWorkerUri = RestHelper.buildLocalUriSafe(server,
                "shared/device-availability");
        completeStart(this.collectionClass, infoWorkerUri, configWorkerUri,
                refreshWorkerUri, availabilityWorkerUri);

    }

    /**
     * This is the address on the traffic interface that we are reachable on
     * -- it will be added to groups who have autoManageLocalhost enabled.
     */
    private String localhostAddress;

    /**
     * Create the devices workers for the loaded groups and subscribe to peer notifications.
     */
    @Override
    protected void onStartCompleted(Object state, Exception stateLoadEx,
            Exception availabilityEx) throws Exception {
      // Get the local device address should we need it later.
      this.localhostAddress = WellKnownPorts.getTrafficInterfaceAddress();

      // Child workers are not persisted, so each stored group needs its devices and stats workers
      // registered again on every start.
      DeviceGroupCollectionState fullState = (DeviceGroupCollectionState) state;
        for (DeviceGroupState dg : fullState.items) {
            // devicesReference is derived from this collection's URI and the groupName, so it is
            // recomputed rather than taken from storage.
            populateDevicesReference(dg);


                // With a null request, the create methods log a registration failure instead of
                // failing an operation, and their availability callbacks do nothing.
                if (dg.isViewGroup) {
                    // req is null as we don't care about the return status of this op.
                    createViewDeviceGroupDevicesWorker(dg, null);
                } else {
                    createDevicesCollection(dg, null);
                }
        }
        // Subscriptions are made only after the child workers are registered, and
        // super.onStartCompleted runs last.
        subscribeToDiscoveryConfigWorker();
        subscribeToRefreshWorker();
        super.onStartCompleted(state, stateLoadEx, availabilityEx);
    }

    /**
     * Subscribe to changes of the discovery data.
     */
    private void subscribeToDiscoveryConfigWorker() {
        // The config worker is reached through a local URI on this server, the same path onStart
        // passed to completeStart.
        URI configWorkerUri = RestHelper.buildLocalUriSafe(this.getServer(),
                WellKnownPorts.DEVICE_CONFIG_WORKER_URI_PATH);

        // Receives every later discovery notification, as opposed to the completion below, which
        // only reports the subscription request itself.
        RestRequestCompletion callbackCompletion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation restOperation) {
                processDiscoveryConfigNotification(restOperation);
            }

            @Override
            public void failed(Exception e, RestOperation restOperation) {
                getLogger().severeFmt("callback failed: %s",
                        RestHelper.throwableStackToString(e));
            }
        };
        RestOperation subscribe = RestOperation.create().setUri(configWorkerUri)
                .setCompletion(new RestRequestCompletion() {

                    @Override
                    public void completed(RestOperation operation) {
                        // Nothing
                    }

                    @Override
                    public void failed(Exception ex, RestOperation operation) {
                        getLogger().severeFmt(
                                "failed to subscribe to config worker: %s",
                                RestHelper.throwableStackToString(ex));
                    }
                });
        try {
        // A synchronous exception from sending the subscription is logged so that startup still
        // completes; discovery changes are then not seen.
        sendPostForSubscription(subscribe, getServer(), callbackCompletion);
        } catch (Exception e) {
            getLogger().severeFmt("Error sending subscription post: %s", RestHelper.throwableStackToString(e));
        }
    }

    /**
     * Called when discovery information is updated -- primarily when our address
     * changes or becomes available.
     */
    private void processDiscoveryConfigNotification(RestOperation request) {
        // The body is read as DiscoveryConfigWorkerState; only its discoveryAddress is used.
        DiscoveryConfigWorkerState state = request
                .getTypedBody(DiscoveryConfigWorkerState.class);
        // Only the initial configuration of the discovered address adds the
        // local device to the locally managed device groups.
        boolean isInitialAddressConfig = this.localhostAddress == null && state.discoveryAddress != null;
        // Stored before the early return, so a notification carrying a null address clears the
        // field, and a later non-null address counts as initial again.
        this.localhostAddress = state.discoveryAddress;

        if (!isInitialAddressConfig) {
            return;
        }

        // GETs this collection's own URI to get every group; groups whose autoManageLocalhost is
        // Boolean TRUE get localhost posted to their devices collection, and a failed GET is
        // ignored.
        RestOperation getGroupsOperation = RestOperation.create()
                .setUri(this.getUri()).setCompletion(new RestRequestCompletion() {

            @Override
            public void completed(RestOperation operation) {
                DeviceGroupCollectionState groups = operation.getTypedBody(DeviceGroupCollectionState.class);
                for (DeviceGroupState state : groups.items) {
                    if (state.autoManageLocalhost != null && state.autoManageLocalhost) {
                        // The stored devicesReference is a public link, so it is rewritten to a
                        // local URI on this server's port before the localhost add.
                        URI devicesUri = RestHelper.makeLocalUri(state.devicesReference.link, getServer().getPort());
                        RestHelper.addLocalhostToGroup(devicesUri);
                    }
                }
                 }

            @Override
            public void failed(Exception ex, RestOperation operation) {
                // Nothing
                    }
                });
        sendGet(getGroupsOperation);
    }

    @Override
    protected void callDerivedRestMethod(RestOperation request,
            RestOperation.RestMethod method, boolean hasParameters) {
        // Non-stats POST bodies get devicesReference filled in before the base class stores or
        // compares them, and the rewritten state replaces the request body.
        if (RestOperation.RestMethod.POST == method && !isStatsRequest(request)) {
            DeviceGroupState state = request.getTypedBody(DeviceGroupState.class);
            populateDevicesReference(state);
            request.setBody(state);
        }
        super.callDerivedRestMethod(request, method, hasParameters);
    }

    /**
     * Given a core device group state, populate the sub-resource for devices.
     */
    private void populateDevicesReference(DeviceGroupState group) {
        // Overwrites any client value: groupName "g1" yields the public form of this collection's
        // URI extended with "g1" and "devices".
        group.devicesReference = new RestReference(RestHelper.makePublicUri(
                RestHelper.extendUriSafe(this.getUri(), group.groupName,
                        DEVICES_URI_SUFFIX)));
    }

    @Override
    public void onPost(RestOperation request) {
        DeviceGroupState state = request.getTypedBody(DeviceGroupState.class);
        // Validation ends in request.fail or completeRequest, and completeRequest lets the base
        // class store the group and then call onPostCompleted.
        this.validateDeviceGroup(state, request);
        // Stop the Request's processing, the Request will be picked up in onPostCompleted()
    }

    @Override
    public void onPostCompleted(RestOperation request) {
        // The POST is not completed here; the create methods complete or fail it once the new
        // child worker's availability monitor reports.
        DeviceGroupState state = request.getTypedBody(DeviceGroupState.class);
        // create worker for the device group devices collection
        if (state.isViewGroup) {
            createViewDeviceGroupDevicesWorker(state, request);
        } else {
            createDevicesCollection(state, request);
        }
    }

    @Override
    protected void onPut(final RestOperation request) {
        final DeviceGroupState putState = request
                .getTypedBody(DeviceGroupState.class);
        // devicesReference is derived again so that a PUT cannot change it.
        this.populateDevicesReference(putState);

        // get the current state of the device group and verify that
        // isViewGroup is not changed
        RestOperation getCurrentState = ((RestOperation) request.clone())
                .setUri(RestHelper.makeLocalUri(putState.selfLink, getServer().getPort()))
                .setCompletion(new RestRequestCompletion() {

                    @Override
                    public void completed(RestOperation operation) {
                        DeviceGroupState currentState = operation
                                .getTypedBody(DeviceGroupState.class);

                        // A group cannot switch between view group and device-holding group,
                        // because its registered child worker type depends on that flag.
                        if (currentState.isViewGroup != putState.isViewGroup) {
                            request.fail(new IllegalStateException("isViewGroup field cannot be modified after it has been set initially!")); //$NON-NLS-1$
                        } else {
                            // Runs the same validation chain as POST, so a PUT can still be
                            // rejected for its name, its parent or a cycle.
                            validateDeviceGroup(putState, request);
                        }
                    }

                    @Override
                    public void failed(Exception ex, RestOperation operation) {
                        request.fail(ex);
                    }
                });
        this.sendGet(getCurrentState);
    }

    @Override
    public void onPutCompleted(RestOperation request) {
        // Complete the PUT request.
        request.complete();
    }

    /**
     * A concrete subclass of the generic merge result, so getTypedBody can deserialize
     * storageState and mergedState as DeviceGroupState.
     */
    class DeviceGroupMergeResult extends
            RestCollectionMergeResult<DeviceGroupState> {
    }

    @Override
    protected void onPatch(RestOperation request) {
        DeviceGroupMergeResult state = request
                .getTypedBody(DeviceGroupMergeResult.class);
        // Applied to the merged state, which is what gets validated and stored.
        this.populateDevicesReference(state.mergedState);

        // don't allow patch to change the isViewGroup flag of the group

        if (state.storageState.isViewGroup != state.mergedState.isViewGroup) {
            request.fail(new IllegalArgumentException("isViewGroup field cannot be patched for a group!")); //$NON-NLS-1$
            return;
        }
        validateDeviceGroup(state.mergedState, request);
    }

    @Override
    public void onPatchCompleted(RestOperation request) {
        request.complete();
    }

    /**
     * Deletes an existing device group. This is allowed only if the group is
     * not an infrastructure group, doesn't have any devices and is not
     * referenced as parent by another group.
     */
    @Override
    public void onDelete(final RestOperation request) {
        // Deletion is refused in order: infrastructure groups first, then groups with devices
        // (non-view only), then groups referenced as parent.
        final DeviceGroupState group = getStateFromRequest(request);

        if (group.infrastructure) {
            request.fail(new IllegalArgumentException(
                    "You cannot delete an infrastructure group")); //$NON-NLS-1$
            return;
        }

        // View groups are not checked for member devices here, so only the parent-reference check
        // applies to them.
        if (group.isViewGroup) {
            validateIfReferenced(group, request);
        } else {

        // Get the devices for the group.
        RestOperation get = RestOperation
                .create()
                .setUri(
                        RestHelper.buildLocalUriSafe(
                                this.getServer(),
                                this.makeChildPath(group.groupName,
                                        DEVICES_URI_SUFFIX)))
                .setCompletion(new RestRequestCompletion() {
                    @Override
                    public void completed(RestOperation operation) {
                        DeviceGroupDeviceCollectionState devices = operation
                                .getTypedBody(DeviceGroupDeviceCollectionState.class);
                        // Any member blocks deletion; the body is replaced with "{}" before
                        // failing.
                        if (devices.items.size() > 0) {
                            request.setBody("{}").fail(new IllegalArgumentException( //$NON-NLS-1$
                                    "group with devices cannot be deleted")); //$NON-NLS-1$
                            } else {
                                // Only an empty group goes on to the reference check, which
                                // finishes with completeDelete.
                                validateIfReferenced(group, request);
                            }
                    }

                    @Override
                    public void failed(Exception ex, RestOperation operation) {
                        // Call the fail callbacks
                        request.fail(ex);
                    }
                });
        this.sendGet(get);
        }
    }

    @Override
    public void onDeleteCompleted(RestOperation request) {
        // Runs after the base class removes the group; if unregistering the devices path throws,
        // the stats path is not tried and the request fails.
        try {
        // unregister services for the group.
        DeviceGroupState group = getStateFromRequest(request);
        this.getServer().unRegisterWorker(
                    this.makeChildPath(group.groupName, DEVICES_URI_SUFFIX));
            this.getServer().unRegisterWorker(this.makeChildPath(group.groupName, "/stats"));
        } catch (Exception e) {
            request.fail(e);
            return;
        }
        request.complete();
    }

    @Override
    protected void generatePrimaryKey(DeviceGroupState postedState) {
        // A group posted without a name gets a random UUID string, which contains only hex digits
        // and dashes and so passes the groupName pattern.
        if (postedState.groupName == null) {
            postedState.groupName = UUID.randomUUID().toString();
        }
    }

    /**
     * Store a worker that has a device ref.
     */
    public void addDeviceReference(DeviceGroupDevicesCollectionWorker worker,
            URI deviceUri) {
        // The map lock is held only to look up or create the per-device set; the set has its own
        // lock for changes, and the notification handlers iterate it under that same lock.
        Set<DeviceGroupDevicesCollectionWorker> workers = null;
        synchronized (workerMap) {
            workers = workerMap.get(deviceUri);
            if (workers == null) {
                workers = new HashSet<DeviceGroupDevicesCollectionWorker>();
                workerMap.put(deviceUri, workers);
            }
        }
        // Duplicate adds of the same worker do not grow the set.
        synchronized (workers) {
            workers.add(worker);
        }
    }

    /**
     * Remove a worker that holds device refs.
     */
    public void removeDeviceReference(DeviceGroupDevicesCollectionWorker worker,
            URI deviceUri) {
        // Removing the last worker leaves an empty set in the map; notification handlers then
        // iterate nothing for that device.
        Set<DeviceGroupDevicesCollectionWorker> workers = null;
        synchronized (workerMap) {
            workers = workerMap.get(deviceUri);
        }
        if (workers != null) {
            synchronized (workers) {
                workers.remove(worker);
            }
        }
    }

    /**
     * Creates a device group's devices collection. The DeviceGroupDevicesCollectionWorker is responsible for
     * groups that logically contain devices, i.e. groups that are not view groups.
     */
    public void createDevicesCollection(final DeviceGroupState groupState, final RestOperation request) {
        // Registers the devices worker and the stats helper, then waits for the devices worker to
        // be available before adding localhost and completing the request.
        final String devicesCollectionUri = this.makeChildPath(
                        groupState.groupName, DEVICES_URI_SUFFIX);
        // The worker gets the group name, this collection and the group's validatorReference as it
        // is when the worker is created.
        DeviceGroupDevicesCollectionWorker devicesWorker =new DeviceGroupDevicesCollectionWorker(
                groupState.groupName, this, groupState.validatorReference);
        final String groupStatsUri = this.makeChildPath(
                groupState.groupName, "/stats");
        DeviceGroupStatsHelper statsHelperWorker = new DeviceGroupStatsHelper(this);
        // A registration failure, such as a path already taken, ends creation here, and no
        // availability monitor is started.
        try {
        this.getServer().registerWorkerUri(devicesCollectionUri, devicesWorker);
            this.getServer().registerWorkerUri(groupStatsUri, statsHelperWorker);
        } catch (Exception e) {
            if (request != null) {
                request.fail(e);
            } else {
                // called from onStart();
                getLogger().severeFmt("device group could not be created on startup. group: %s: %s", groupState.groupName, e.getMessage());
            }
            return;
        }
        // Local URI of the new devices worker, used both for the availability monitor and as the
        // target of the localhost add.
        final URI workerUri = RestHelper.buildLocalUriSafe(this.getServer(), devicesCollectionUri);
            // If autoManageLocalhost is set to true and localhost address is available
            // then we want to add the localhost to this group.
        RestAvailabilityMonitor monitor = this
                .createAvailabilityMonitor(workerUri);
        // Runs once the new worker is reachable; posting localhost before then could hit an
        // unregistered path.
        monitor.setAllAvailableCompletion(new CompletionHandler<Void>() {
            @Override
            public void completed(Void placeholder) {
                // autoManageLocalhost is a nullable Boolean, so it needs both the null check and
                // the value check; if no address is known yet, processDiscoveryConfigNotification
                // adds localhost later.
                if (groupState.autoManageLocalhost != null
                        && groupState.autoManageLocalhost &&
                        DeviceGroupCollectionWorker.this.localhostAddress != null) {
                    addLocalhostIfNotExistAlready(workerUri);
                    }
                // Startup calls pass a null request and only get the localhost add.
                if (request != null) {
                    request.complete();
                }
            }

            @Override
            public void failed(Exception ex, Void placeholder) {
                if (request != null) {
                request.fail(ex);
                }
            }
        });
        monitor.start();
            }

    /**
     * Sends one device's refreshed data to every devices-collection worker that holds that
     * device's URI; devices not in any group are ignored.
     */
    private void patchDeviceState(DeviceAggregatedState aggregatedState) {
        Set<DeviceGroupDevicesCollectionWorker> workerSet = null;

        synchronized (workerMap) {
            workerSet = workerMap.get(aggregatedState.deviceUri);
        }
        if (workerSet == null) {
            // this device is not found in any group
            return;
        }
        synchronized (workerSet) {
            for (DeviceGroupDevicesCollectionWorker worker: workerSet) {
                // drwState and deviceStats are checked on their own, so a notification can carry
                // either one, both or neither.
                if (aggregatedState.drwState != null) {
                    worker.patchDeviceState(aggregatedState.drwState, null);
                }
                // sending health stats to the specific group
                if (aggregatedState.deviceStats != null) {
                    // A fresh stats object is built for each worker, keyed by the device URI and
                    // filled from deviceStats before it is posted under the notification's
                    // machineId.
                    DeviceHealthStats healthStats = new DeviceHealthStats();
                    healthStats.deviceUri = aggregatedState.deviceUri;

                    DeviceGroupHealthStats statsTransformer = new DeviceGroupHealthStats();
                    statsTransformer.updateCompletedHealthStats(healthStats, aggregatedState.deviceStats);
                    worker.postStats(aggregatedState.machineId, healthStats);
                }
            }
        }

    }

    /**
     * Subscribe to the refresh and availability workers so we know when to update devices.
     */
    private void subscribeToRefreshWorker() {

        // Refresh notifications carry a DeviceAggregatedState; a body that deserializes to null is
        // skipped.
        RestRequestCompletion refreshNotifyCompletion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation operation) {
                DeviceAggregatedState aggregatedState = operation
                        .getTypedBody(DeviceAggregatedState.class);

                if (aggregatedState != null) {
                    patchDeviceState(aggregatedState);
                }
            }

            @Override
            public void failed(Exception ex, RestOperation operation) {
                getLogger().warningFmt("notification failed: %s", ex);
            }
        };

        // Availability notifications are passed on without being parsed; each group worker
        // interprets the operation itself.
        RestRequestCompletion availabilityCompletion = new RestRequestCompletion() {
            @Override
            // Called when local or remote devices change availability status
            public void completed(RestOperation request) {
                handleDeviceAvailabilityNotification(request);
            }

            @Override
            public void failed(Exception ex, RestOperation request) {
                getLogger().warningFmt("notification failed: %s", ex);
            }
        };

        // Shared by both subscriptions; it only logs when a subscription request fails.
        RestRequestCompletion subscribeCompletion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation response) {
                // nothing to do here. Response to subscription.
            }

            @Override
            public void failed(Exception ex, RestOperation request) {
                getLogger().warningFmt("subscription failed: %s", ex);
            }
        };

        // subscribe to device state refresh worker
        try {
            // Each subscription has its own try block, so a failure subscribing to the refresh
            // worker does not stop the availability subscription.
            RestOperation subscribe = RestOperation
                    .create()
                    .setUri(
                            this.buildLocalUri(WellKnownPorts.DEVICE_REFRESH_WORKER_URI_PATH))
                    .setCompletion(subscribeCompletion);
            sendPostForSubscription(subscribe, getServer(), refreshNotifyCompletion);
        } catch (Exception ex) {

            getLogger().warningFmt(
                    "Failed to subscribe to device refresh worker: %s", ex);
        }
        // subscribe to device availability worker
        try {
            RestOperation subscribe = RestOperation
                    .create()
                    .setUri(this
                            .buildLocalUri("shared/device-availability"))
                    .setCompletion(subscribeCompletion);
            // Availability notifications go to availabilityCompletion; it is the same path onStart
            // passed to completeStart.
            sendPostForSubscription(subscribe, getServer(),
                    availabilityCompletion);
        } catch (Exception ex) {

            getLogger().warningFmt(
                    "Failed to subscribe to availabilty refresh worker: %s",
                    ex);

        }
    }

    /**
     * Process a notification from the availability worker when the availability
     * on a device changes
     */
    private void handleDeviceAvailabilityNotification(RestOperation request) {
        // The lookup key is the local device URI, built from https, the current traffic interface
        // address and the public HTTPS port; it must match the form used as a key in
        // addDeviceReference to find any workers.
        URI deviceUri = RestHelper.buildUri("https",
                WellKnownPorts.getTrafficInterfaceAddress(),
                WellKnownPorts.getPublicHttpsPort());;
        Set<DeviceGroupDevicesCollectionWorker> workerSet = null;
        synchronized (workerMap) {
            workerSet = workerMap.get(deviceUri);
        }
        if (workerSet == null) {
            // this device is not found in any group
            return;
        }
        // Iterated under the set's lock, so add and remove calls for this device wait until every
        // worker has handled the notification.
        synchronized (workerSet) {
            for (DeviceGroupDevicesCollectionWorker worker : workerSet) {
                worker.processDeviceAvailabilityNotification(request);
            }
        }
    }

    /**
     * Queries the deviceUri/${MACHINE_ID} to see if the localhost is already
     * a member of the device group, and if NOT then adds it.
     */
    private void addLocalhostIfNotExistAlready(final URI groupDevicesUri) {
        // check all the group devices for existing localhost device
        final URI localhostUri = RestHelper.extendUriSafe(groupDevicesUri,
                WellKnownPorts.getMachineId().toString());
        // GETs "<devicesUri>/<machineId>"; success means localhost is already a member, and
        // nothing is posted.
        RestOperation getLocalhost =
                RestOperation.create()
                .setUri(localhostUri)
                .setCompletion(
                        new RestRequestCompletion() {
                            @Override
                            public void completed(RestOperation operation) {
                                getLogger().finestFmt("localhost already exists, no need to post again"); //$NON-NLS-1$
                            }

                            @Override
                            public void failed(Exception ex, RestOperation operation) {
                                // Any failure leads to an add; only failures other than 404 are
                                // logged first, since 404 is the expected "not a member" answer.
                                if (operation.getStatusCode() != 404) {
                                    getLogger().warningFmt("unexpected error checking for existence of localhost device: %s", localhostUri); //$NON-NLS-1$
                                }
                                // if localhost device does not exist then add it.
                                RestHelper.addLocalhostToGroup(groupDevicesUri);
                            }
                        });
        this.sendGet(getLocalhost);
    }

    /**
     * Every branch ends in exactly one request.fail or completeRequest, either directly or from an
     * asynchronous GET completion.
     */
    private void validateDeviceGroup(final DeviceGroupState groupState, final RestOperation request) {

        //groupName must only contain alpha-numeric, underscore and dash
        if (!groupState.groupName.matches("[\\w-]+")) {
            request.fail(new IllegalArgumentException(
                    "groupName may only contain underscores, dashes and alpha-numeric characters.")); //$NON-NLS-1$
            return;
        }

        // With no parent, a device-holding group is complete at once, while a view group is
        // rejected.
        if (groupState.parentGroupReference == null || null == groupState.parentGroupReference.link) {
            if (groupState.isViewGroup) {
                getLogger().severeFmt("Attempting to define a view device group with no groupReference. groupName: %s", groupState.groupName);
                request.fail(new IllegalStateException(INVALID_GROUP_STATE));
            } else {
                completeRequest(request);
            }
            return;
        }

        // a non-view group can't have a view group as its parent
        if (!groupState.isViewGroup) {
            // A device-holding group's parent is fetched through a clone of the request to confirm
            // the parent is not a view group before the cycle check.
            RestOperation getParent = ((RestOperation) request.clone())
                    .setUri(RestHelper.makeLocalUri(groupState.parentGroupReference.link,
                            getServer().getPort()))
                    .setCompletion(new RestRequestCompletion() {

                        @Override
                        public void completed(RestOperation operation) {
                            DeviceGroupState parent = operation
                                    .getTypedBody(DeviceGroupState.class);
                            // A failed GET, for example a parent link that does not resolve, fails
                            // the request through the failed callback instead.
                            if (parent.isViewGroup) {
                                request.fail(new IllegalStateException(
                                        "A folder group cannot have a view group as its parent")); //$NON-NLS-1$
                            } else {
                                checkForCycles(groupState, request);
                            }
                        }

                        @Override
                        public void failed(Exception ex,
                                RestOperation operation) {
                            request.fail(ex);
                        }
                    });
            this.sendGet(getParent);
            } else {
            // View groups with a parent must have a parsable deviceFilter before the cycle check
            // runs; a null filter passes.
            if (!this.validateODataFilter(groupState.deviceFilter)) {
                request.fail(new IllegalStateException(
                        "Invalid deviceFilter: " + groupState.deviceFilter)); //$NON-NLS-1$
                return;
            }
            checkForCycles(groupState, request);
        }
    }

    private boolean validateODataFilter(String filterStr) {
        // A missing filter counts as valid, and the view group then has no filter to apply.
        if (filterStr == null) {
            return true;
        }
        // Validate the filter by parsing it against a dummy search schema.
        ODataExpressionParser odataParser = new ODataExpressionParser(new IndexSchema(), null);
        try {
            odataParser.toLuceneQuery(filterStr);
            return true;
        } catch (Exception ex) {
            return false;
        }

    }

    private void checkForCycles(final DeviceGroupState groupState, final RestOperation request) {
        // Fetches the entire group collection, with no filter, so isValidGroupObject can build the
        // full child-to-parent map.
        URI deviceGroupWorkerUri = RestHelper.makeLocalUri(URI.create(WORKER_URI_PATH), getServer().getPort());
        RestOperation getDeviceGroups =  (RestOperation) request.clone();
        getDeviceGroups.setUri(deviceGroupWorkerUri)
                .setCompletion(new RestRequestCompletion() {
                    @Override
                    public void completed(RestOperation operation) {
                        DeviceGroupCollectionState deviceGroups = operation
                                .getTypedBody(DeviceGroupCollectionState.class);
                // An unknown parent link is also reported here with the cyclic-group message,
                // because walkGroupDefinitionTree treats both cases alike.
                if (!isValidGroupObject(groupState, deviceGroups)) {
                    request.fail(new IllegalStateException(String.format("Group definition: groupName: %s: %s",
                            groupState.groupName, INVALID_CYCLIC_GROUP_STATE)));
                        } else {
                    completeRequest(request);
                        }
                    }

                    @Override
                    public void failed(Exception ex, RestOperation operation) {
                        request.fail(ex);
                    }
                });
        this.sendGet(getDeviceGroups);
            }


    /**
     * Same register-then-monitor sequence as createDevicesCollection, but with a
     * ViewDeviceGroupDevicesWorker and no localhost handling.
     */
    private void createViewDeviceGroupDevicesWorker(final DeviceGroupState virtualGroupState, final RestOperation request) {

        final String devicesCollectionUri = this.makeChildPath(
                        virtualGroupState.groupName, DEVICES_URI_SUFFIX);
        final String groupStatsUri = this.makeChildPath(
                virtualGroupState.groupName, "/stats");
        DeviceGroupStatsHelper statsHelperWorker = new DeviceGroupStatsHelper(this);
        ViewDeviceGroupDevicesWorker viewDeviceGroupDevicesWorker = null;

        try {
            viewDeviceGroupDevicesWorker = new ViewDeviceGroupDevicesWorker(virtualGroupState.groupName);
            this.getServer().registerWorkerUri(devicesCollectionUri, viewDeviceGroupDevicesWorker);
            this.getServer().registerWorkerUri(groupStatsUri, statsHelperWorker);
        } catch (Exception ex) {
            if (request != null) {
                request.fail(ex);
            } else {
                // called from onStart();
                getLogger().severeFmt("virtual device group could not be created on startup. group: %s: %s", virtualGroupState.groupName, ex.getMessage());
            }
            return;
        }
        // The monitored URI comes from the registered worker itself rather than being built from
        // devicesCollectionUri.
        URI workerUri = viewDeviceGroupDevicesWorker.getUri();
        RestAvailabilityMonitor monitor = this.createAvailabilityMonitor(workerUri);
        monitor.setAllAvailableCompletion(new CompletionHandler<Void>() {
            @Override
            public void completed(Void placeholder) {
                if (request != null) {
                    request.complete();
                }
            }

            @Override
            public void failed(Exception ex, Void placeholder) {
                if (request != null) {
                    request.fail(ex);
                    // Logged only when a request exists, so an availability failure during startup
                    // goes unreported.
                    getLogger().severeFmt("virtual device group could not be created on startup. group: %s: %s", virtualGroupState.groupName, ex.getMessage());
                }
            }
        });
        monitor.start();
    }

    // helper method which checks for cycles in the device group hierarchy by walking the tree up towards the root
    // from the newly created/modified group
    private boolean isCyclicGroupDefinition(final DeviceGroupState newGroupState,
            final HashMap<RestReference, RestReference> lookupMap) {

        // The new group's reference is built from its groupName as a public URI, the same form as
        // stored selfLinks, so the walk can recognize a return to it.
        RestReference newGroupReference = new RestReference(
                RestHelper.makePublicUri(URI.create(this
                        .makeChildPath(newGroupState.groupName))));

        Set<RestReference> currentTraversal = new HashSet<RestReference>();
        currentTraversal.add(newGroupReference);

        // Negated because the walk returns true for a chain that reaches the root.
        return !walkGroupDefinitionTree(currentTraversal, newGroupState.parentGroupReference, lookupMap);
    }

    /**
     * Follows parent links from the new group's parent. Trace: C's parent is B, B's parent is A
     * and A has none, so {C} grows to {C,B,A}, the null parent returns true, and the definition is
     * not cyclic. If A's parent were C, C is already in the set and the walk returns false.
     */
    private boolean walkGroupDefinitionTree(final Set<RestReference> currentTraversal,
            final RestReference deviceGroupUri, final HashMap<RestReference, RestReference> lookupMap) {
        if (deviceGroupUri == null) {
            return true; // reached the root without a cycle
        }
        // A parent missing from the map, meaning it is not in the fetched collection, returns
        // false just like a revisited node.
        if (currentTraversal.contains(deviceGroupUri) || !lookupMap.containsKey(deviceGroupUri)) {
            return false; // found a cycle or an unknown parent group
        }
        currentTraversal.add(deviceGroupUri);
        // Recursion depth equals the length of the parent chain; each visited node is added, so
        // the walk ends within one step per map entry.
        return walkGroupDefinitionTree(currentTraversal, lookupMap.get(deviceGroupUri), lookupMap);
    }

    // helper method which walks the device group tree recursively from the new
    // group being added/modified and validates if we are
    // walking up recursively to come back to same node
    private boolean isValidGroupObject(final DeviceGroupState newGroupState,
            final DeviceGroupCollectionState deviceGroups) {

        // The map holds one entry per group, pointing to that group's parent reference or null for
        // a root; the new group's entry is added first, then one entry for each stored group.
        HashMap<RestReference, RestReference> lookupMap = new HashMap<RestReference, RestReference>();

        RestReference newGroupReference = new RestReference(
                RestHelper.makePublicUri(URI.create(this
                        .makeChildPath(newGroupState.groupName))));
        lookupMap.put(newGroupReference, newGroupState.parentGroupReference);

        // Map every existing group to its parent group.
        for (DeviceGroupState deviceGroupState : deviceGroups.items) {
            // Stored groups are keyed by their selfLink, so the parent references being walked
            // must match these links exactly.
            lookupMap.put(new RestReference(deviceGroupState.selfLink), deviceGroupState.parentGroupReference);
        }
        boolean isCyclic = this.isCyclicGroupDefinition(newGroupState, lookupMap);
        if (isCyclic) {
            getLogger().severeFmt("Group definition: groupName: %s: %s", newGroupState.groupName, INVALID_CYCLIC_GROUP_STATE);
        }
        return !isCyclic;
    }

    /**
     * Queries this collection for groups whose parentGroupReference link equals this group's
     * selfLink; any match blocks the delete.
     */
    private void validateIfReferenced(final DeviceGroupState virtualGroupState, final RestOperation request) {
        URI deviceGroupWorkerUri = RestHelper.makeLocalUri(URI.create(WORKER_URI_PATH), getServer().getPort());
        ODataFilterBuilder filterBuilder = ODataFilterBuilder
                .create()
                .field("parentGroupReference/link").eq(virtualGroupState.selfLink.toString());
        String filter = filterBuilder.build();
        URI groupReferenceQueryUri = RestHelper.buildUriWithQuerySafe(
                deviceGroupWorkerUri,
                "$filter", filter);
        RestOperation getDeviceGroups =  (RestOperation) request.clone();
        getDeviceGroups.setUri(groupReferenceQueryUri)
                .setCompletion(new RestRequestCompletion() {
                    @Override
                    public void completed(RestOperation operation) {
                        DeviceGroupCollectionState deviceGroups = operation
                                .getTypedBody(DeviceGroupCollectionState.class);
                        // An empty or null result is the only path to completeDelete.
                        if (deviceGroups.items == null || deviceGroups.items.size() == 0) {
                            completeDelete(request);
                        } else {
                            // With a single referrer, its name goes in the message when the item
                            // is non-null.
                            if (deviceGroups.items.size() == 1) {
                                if (deviceGroups.items.get(0) != null) {
                                    request.fail(new IllegalStateException(String.format(
                                            "Attempting to delete a group that is referenced by another group. Referencing groupName: %s", deviceGroups.items.get(0).groupName)));
                                } else {
                                    request.fail(new IllegalStateException(
                                            "Attempting to delete a group that is referenced by another group."));
                                }

                            } else {
                                // For several referrers the names are joined with ", "; with
                                // referrers "a" and "b" the message ends "Referencing groupNames:
                                // a, b", and null items show as "<undefined>".
                                if (deviceGroups.items.get(0) != null) {
                                    StringBuilder sb = new StringBuilder("Attempting to delete a group that is referenced by other groups. Referencing groupNames: ");
                                    for (int i = 0; i < deviceGroups.items.size() - 1; i++) {
                                        sb.append(deviceGroups.items.get(i) != null ?
                                                deviceGroups.items.get(i).groupName : "<undefined>");
                                        sb.append(", ");
                                    }
                                    // The last name is appended outside the loop so the list has
                                    // no trailing separator.
                                    int lastIndex = deviceGroups.items.size() - 1;
                                    sb.append(deviceGroups.items.get(lastIndex) != null ?
                                            deviceGroups.items.get(lastIndex).groupName : "<undefined>");

                                    request.fail(new IllegalStateException(sb.toString()));
                                } else {
                                    request.fail(new IllegalStateException(
                                            "Attempting to delete a group that is referenced by other groups."));
                                }
                            }
                        }
                    }

                    @Override
                    public void failed(Exception ex, RestOperation operation) {
                        request.fail(ex);
                    }
                });
        this.sendGet(getDeviceGroups);

    }

}
