/*
 * Removes a device from a device group on every member, in two phases driven by POST commands. For
 * DELETE_DEVICE_FROM_GROUP, this host reads the device record locally and answers the caller. It
 * then deletes that device's machine-id entry from every other peer's copy of the group over
 * https. Next it posts DELETE_NON_LOCALHOST_DEVICES_FROM_GROUP to the removed device itself, and
 * finally deletes its own local record of that device. A device receiving
 * DELETE_NON_LOCALHOST_DEVICES_FROM_GROUP looks up the named group and deletes every non-local
 * member from its local copy. A DeviceRemovalState carries address, port, machine id and group
 * between the asynchronous callbacks, and each step starts only from the previous step's
 * completion.
 */
package com.f5.rest.workers;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestRequestMultiCompletion;
import com.f5.rest.common.RestRequestSender;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.RestWorkerState;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * worker to do removal of device from all devices present in the group.
 *
 */
public class DeviceGroupDevicesRemoverWorker extends RestWorker {

    /**
     * DELETE_DEVICE_FROM_GROUP starts the removal on a remaining member; that member then posts
     * DELETE_NON_LOCALHOST_DEVICES_FROM_GROUP to the removed device from
     * sendDeleteToDeviceToBeDeleted.
     */
    public enum RemovalCommand {
        /*
         * delete all the non local host devices present in the group this worker is running in
         */
        DELETE_NON_LOCALHOST_DEVICES_FROM_GROUP,
        /*
         * deletes a device from remote peers device-group
         */
        DELETE_DEVICE_FROM_GROUP,
    }

    /**
     * Mutable holder shared by the callbacks of one removal. In the DELETE_DEVICE_FROM_GROUP path,
     * all fields are copied from the device GET before any later step reads them. The other path
     * sets only groupName.
     */
    private static class DeviceRemovalState {
        RestReference deviceToDeleteReference;
        String deviceAddress;
        UUID machineId;
        Integer httpsPort;
        String groupName;
    }

    /**
     * Body of the POST accepted by onPost; command and a deviceReference with a non-null link are
     * both required, otherwise the post fails.
     */
    public static class DeviceGroupDevicesRemoverWorkerState extends RestWorkerState {
        public RemovalCommand command;
        public RestReference deviceReference; // to be removed device's reference
    }

    public static final String WORKER_URI_PATH = "shared/resolver/device-group-remover";

    /**
     * Milliseconds; added to the current time to set the expiration of the POST sent to the
     * removed device.
     */
    public static final int REQUEST_TIMEOUT = 10 * 1000; // 10 seconds

    public DeviceGroupDevicesRemoverWorker() {
    }

    @Override
    public void onStart(RestServer server) throws Exception {
        // Marked public before startup completes; completeStart also receives the local
        // shared/resolver/device-groups URI.
        setPublic(true);
        super.completeStart(null, RestHelper.buildLocalUriSafe(server,
                "shared/resolver/device-groups"));
    }

    @Override
    public void onPost(RestOperation post) {
        DeviceGroupDevicesRemoverWorkerState postState = post
                .getTypedBody(DeviceGroupDevicesRemoverWorkerState.class);
        // Both commands begin by GETting the device at deviceReference.link, so any missing field
        // fails the post before a request is sent.
        if (postState == null || postState.command == null || postState.deviceReference == null
                || postState.deviceReference.link == null) {
            post.fail(new IllegalArgumentException("Invalid post body"));
            return;
        }
        switch (postState.command) {
        case DELETE_NON_LOCALHOST_DEVICES_FROM_GROUP:
            deleteAllOtherDevicesInGroup(postState, post);
            break;
        case DELETE_DEVICE_FROM_GROUP:
            DeviceRemovalState removeState = new DeviceRemovalState();
            removeState.deviceToDeleteReference = postState.deviceReference;
            getAndRemoveDeviceFromGroup(removeState, post);
            break;
        default:
            post.fail(new IllegalArgumentException("unknown command"));
            return;
        }
    }

    /*
     * gets the device and delete device from its present group
     */
    private void getAndRemoveDeviceFromGroup(final DeviceRemovalState removeState,
            final RestOperation postRequest) {
        // Runs after the local GET of the device; its outcome decides whether the caller's post
        // fails or is completed.
        RestRequestCompletion getComplete = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                RestDeviceResolverDeviceState deviceState = request
                        .getTypedBody(RestDeviceResolverDeviceState.class);
                // address and machineId are required because the peer delete URIs and the filter
                // depend on them; httpsPort and groupName are copied without a check.
                if (deviceState == null || deviceState.address == null
                        || deviceState.machineId == null) {
                    // Calling failed here sends a malformed response down the same path as a
                    // transport error, to postRequest.fail.
                    failed(
                            new Exception("Bad response from patching "
                                    + removeState.deviceToDeleteReference.link), request);
                    return;
                }
                // From here on, the caller's post is completed before any peer cleanup begins, so
                // later failures are only logged and never reach the caller.
                removeState.deviceAddress = deviceState.address;
                removeState.machineId = deviceState.machineId;
                removeState.httpsPort = deviceState.httpsPort;
                removeState.groupName = deviceState.groupName;
                // proceed this request asynchronously
                postRequest.complete();
                // now get the devices present in the remote(deleted deieces)'s group except the
                // device to be deleted and the deleted one.
                getAndRemoveDeletedDeviceFromAllOtherDevicesRemoteGroup(removeState);
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                postRequest.fail(exception);
            }
        };

        // The link is rewritten to this server's own port, so the device record is read from the
        // local resolver.
        RestOperation request = RestOperation.create()
                .setUri(RestHelper.makeLocalUri(removeState.deviceToDeleteReference.link, getServer().getPort()))
                .setCompletion(getComplete);
        sendGet(request);
    }

    /*
     * gets the devices present in remote(to be deleted device) group, exclude localhost and device
     * to be deleted from that list and delete all those devices
     */
    private void getAndRemoveDeletedDeviceFromAllOtherDevicesRemoteGroup(
            final DeviceRemovalState removeState) {
        RestRequestCompletion getDevicesComplete = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                DeviceGroupDeviceCollectionState collection = request
                        .getTypedBody(DeviceGroupDeviceCollectionState.class);
                // filter out localhost device as well as the deleted device
                List<RestDeviceResolverDeviceState> deviceToDeleteList = new ArrayList<RestDeviceResolverDeviceState>();
                // A null body or null items gives an empty list, which moves straight on to
                // contacting the removed device.
                if (collection != null && collection.items != null) {
                    for (RestDeviceResolverDeviceState deviceState : collection.items) {
                        // Skips this host and the device being removed; every other member is a
                        // peer whose copy of the group still lists the removed device.
                        if (RestHelper.isLocalHost(deviceState.machineId, deviceState.httpsPort)
                                || deviceState.machineId.equals(removeState.machineId)) {
                            continue;
                        }
                        deviceToDeleteList.add(deviceState);
                    }
                }
                deleteDeviceFromRemoteDevices(deviceToDeleteList, removeState);
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                // A failed group lookup skips the peer deletes but still contacts the removed
                // device and deletes the local record.
                getLogger().warningFmt("failed to get devices %s: %s", request.getUri(), exception);
                sendDeleteToDeviceToBeDeleted(removeState);
            }
        };
        // For groupName g1, this reads the local shared/resolver/device-groups/g1/ path followed
        // by DEVICES_URI_SUFFIX.
        RestOperation request = RestOperation.create()
                .setUri(RestHelper.buildLocalUriSafe(getServer(),
                        "shared/resolver/device-groups", 
                        removeState.groupName, DeviceGroupCollectionWorker.DEVICES_URI_SUFFIX))
                .setCompletion(getDevicesComplete);
        sendGet(request);
    }

    /*
     * send delete to devices present in remote(deleted device's) device group
     */
    private void deleteDeviceFromRemoteDevices(
            List<RestDeviceResolverDeviceState> deviceToDeleteList, final DeviceRemovalState removeState) {
        // An empty list never builds a multi-completion with a count of zero; it goes directly to
        // the removed device.
        if (deviceToDeleteList.size() == 0) {
            // all removed from remote, now delete the device to be deleted from its group
            sendDeleteToDeviceToBeDeleted(removeState);
            return;
        }

        // Its count is the list size, so it expects exactly one completed or failed callback for
        // each delete sent in the loop below.
        RestRequestMultiCompletion multiCompletion = new RestRequestMultiCompletion(
                deviceToDeleteList.size()) {

            @Override
            protected void completedAll() {
                // now delete the device from its group to be deleted
                sendDeleteToDeviceToBeDeleted(removeState);
            }

            @Override
            public void completed(RestOperation request) {
                getLogger().fineFmt(
                        "Deleted removed device(%s) from device(%s)'s remote group(%s).",
                        removeState.deviceAddress, request.getUri(),
                        removeState.groupName);
                completedPending();
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                String errorMessage = "Failed in deleting requested device(%s) from group(%s) using uri %s: %s";
                // A 404 is not logged, but the failure is still passed to failedPending.
                if (request.getStatusCode() != 404) {
                    getLogger().fineFmt(errorMessage, removeState.deviceAddress,
                            removeState.groupName, request.getUri(), exception);

                }
                failedPending(exception);
            }
        };

        for (RestDeviceResolverDeviceState device : deviceToDeleteList) {
            URI uri = RestHelper.buildUri("https", device.address, device.httpsPort,
                    "mgmt", "shared/resolver/device-groups",
                    removeState.groupName, "devices",
                    removeState.machineId.toString());
            RestOperation deleteOp = RestOperation.createIdentified().setUri(uri)
                    .setCompletion(multiCompletion);
            RestRequestSender.sendDelete(deleteOp);
        }
    }

    /*
     * send delete request to device which is to be deleted, so that all devices 
     * from its group gets deleted
     */
    private void sendDeleteToDeviceToBeDeleted(final DeviceRemovalState removeState) {
        // Targets this same worker on the removed device, at its address and httpsPort under mgmt
        // plus WORKER_URI_PATH.
        URI uri = RestHelper.buildUri("https",
                removeState.deviceAddress, removeState.httpsPort,
                "mgmt",
                DeviceGroupDevicesRemoverWorker.WORKER_URI_PATH);
        DeviceGroupDevicesRemoverWorkerState removalState = new DeviceGroupDevicesRemoverWorkerState();
        // The removed device runs deleteAllOtherDevicesInGroup with the same deviceReference,
        // clearing the other members from its own copy of the group.
        removalState.command = RemovalCommand.DELETE_NON_LOCALHOST_DEVICES_FROM_GROUP;
        removalState.deviceReference =  removeState.deviceToDeleteReference;
        // Success and failure both end by deleting the local device record, so an unreachable
        // removed device still loses its local entry.
        RestRequestCompletion deleteCompletion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                deleteDevice(removeState.deviceToDeleteReference.link);
                getLogger()
                        .fineFmt("Sucessfully deleted all devices present in device(%s) group (%s), now deleting localReference of this device",
                                removeState.deviceAddress, removeState.groupName);
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                String errorMessage = "Failed to contact device %s using uri %s. "
                        + "Permanently deleting local reference to that device, "
                        + "present in group %s exception: %s";
                // A 404 is not logged; the local record is deleted either way.
                if (request.getStatusCode() != 404) {
                    getLogger().warningFmt(errorMessage, removeState.deviceAddress, request.getUri(),
                            removeState.groupName, exception);
                }

                deleteDevice(removeState.deviceToDeleteReference.link);
            }
        };

        // The expiration is REQUEST_TIMEOUT after creation, for example 10000 ms after
        // System.currentTimeMillis().
        RestOperation request = RestOperation
                .createIdentified()
                .setUri(uri)
                .setBody(removalState)
                .setCompletion(deleteCompletion)
                .setExpiration(
                        new Date(System.currentTimeMillis() + REQUEST_TIMEOUT));
        getLogger()
                .fineFmt("Sending delete to device(%s), which will remove all devices present in its group(%s)",
                        removeState.deviceAddress, removeState.groupName);
        sendPost(request);
    }

    /*
     * gets a device, called on the delete post of that device 
     */
    private void deleteAllOtherDevicesInGroup(DeviceGroupDevicesRemoverWorkerState removerState,
            final RestOperation postRequest) {
        // Reads the device locally only to learn its groupName; address and machineId are still
        // checked, as in getAndRemoveDeviceFromGroup.
        RestRequestCompletion getComplete = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                RestDeviceResolverDeviceState deviceState = request
                        .getTypedBody(RestDeviceResolverDeviceState.class);
                if (deviceState == null || deviceState.address == null
                        || deviceState.machineId == null) {
                    failed(
                            new Exception("Bad response from Get "
                                    + removerState.deviceReference.link), request);
                    return;
                }
                // Only groupName is set here, so machineId stays null for the filter in
                // getAndRemoveAllDevicesFromLocalGroup.
                DeviceRemovalState removeState = new DeviceRemovalState();
                removeState.groupName = deviceState.groupName;
                getAndRemoveAllDevicesFromLocalGroup(removeState, postRequest);
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                getLogger().warningFmt("failed to get devices %s: %s", request.getUri(), exception);
                postRequest.fail(exception);
            }
        };

        // The link came from the posting peer; makeLocalUri points it at this host's port, so the
        // lookup uses the local resolver.
        RestOperation request = RestOperation.create()
                .setUri(RestHelper.makeLocalUri(removerState.deviceReference.link, getServer().getPort()))
                .setCompletion(getComplete);
        sendGet(request);
    }

    /*
     * gets the devices present in other devices(except deleted device's) 
     * group which have same group name as deleted device's device group and deletes
     * them locally for that specific device.
     */
    private void getAndRemoveAllDevicesFromLocalGroup(final DeviceRemovalState removeState,
            final RestOperation postRequest) {
        RestRequestCompletion getDevicesComplete = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                DeviceGroupDeviceCollectionState collection = request
                        .getTypedBody(DeviceGroupDeviceCollectionState.class);

                // Collects selfLinks, which deleteDevices later rewrites into local URIs.
                ArrayList<URI> devicesToDelete = new ArrayList<URI>();
                // filter out localhost device
                if (collection != null && collection.items != null) {
                    for (RestDeviceResolverDeviceState deviceState : collection.items) {
                        // removeState.machineId is null on this path, so the equals test never
                        // matches and only the local host's entry is skipped.
                        if (RestHelper.isLocalHost(deviceState.machineId, deviceState.httpsPort)
                                || deviceState.machineId.equals(removeState.machineId)) {
                            continue;
                        }
                        devicesToDelete.add(deviceState.selfLink);
                    }
                }
                deleteDevices(devicesToDelete, postRequest);
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                getLogger().warningFmt("failed to get devices %s: %s", request.getUri(), exception);
                // Here a failed lookup fails the caller's post, unlike the peer-side path, which
                // carries on.
                postRequest.fail(exception);
            }
        };

        RestOperation request = RestOperation.create()
                .setUri(RestHelper.buildLocalUriSafe(getServer(),
                        "shared/resolver/device-groups",
                        removeState.groupName, DeviceGroupCollectionWorker.DEVICES_URI_SUFFIX))
                .setCompletion(getDevicesComplete);
        sendGet(request);
    }

    /*
     * deletes local devices
     */
    private void deleteDevices(List<URI> devicesToDelete, final RestOperation postRequest) {
        // Completes the original post only after every local delete has reported back; the count
        // is the number of selfLinks.
        RestRequestMultiCompletion multiCompletion = new RestRequestMultiCompletion(
                devicesToDelete.size()) {

            @Override
            protected void completedAll() {
                postRequest.complete();
            }

            @Override
            public void completed(RestOperation request) {
                getLogger().infoFmt("Successfully deleted %s",request.getUri());
                completedPending();
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                getLogger().warningFmt("failed to delete devices %s: %s", request.getUri(),
                        exception);
                failedPending(exception);
            }
        };

        // Each delete targets the local server, so only this host's copy of the group changes.
        for (URI deviceURI : devicesToDelete) {
            RestOperation request = RestOperation.create()
                    .setCompletion(multiCompletion)
                    .setUri(RestHelper.makeLocalUri(deviceURI, getServer().getPort()));
            sendDelete(request);
        }
    }

    /**
     * Local delete with no completion set, so neither its success nor its failure is observed or
     * logged.
     */
    private void deleteDevice(URI deviceURI) {
        RestOperation request = RestOperation.create()
                .setUri(RestHelper.makeLocalUri(deviceURI, getServer().getPort()));
        sendDelete(request);
    }
}
