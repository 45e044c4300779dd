/*
 * Copies this machine's device entries from every resolver device-group except the named one to
 * the groups of the same name on a remote device. copyLocalDeviceGroupsTo stores the target and
 * completion, then queries the local config index. The query's completion filters the results and
 * starts a chain of POSTs, where each post's completion sends the next, so at most one post is in
 * flight at a time. The final completion is called once when the list is empty or the query
 * returns no items, and failed only if the query fails.
 */
package com.f5.rest.workers.gossip;

import com.f5.rest.common.ODataFilterBuilder;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestLogger;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestRequestSender;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.workers.DeviceGroupCollectionWorker;
import com.f5.rest.workers.DeviceGroupDeviceCollectionState;
import com.f5.rest.workers.RestDeviceResolverDeviceState;

import java.net.URI;
import java.util.LinkedList;

/**
 * Copies the devices of the local (resolver) device-groups, other than the given group,
 * to the matching device-groups on a remote device.
 */
public class LocalDeviceGroupCopier {
    /**
     * Group whose devices are excluded from the copy.
     */
    private String groupName;
    private Integer localPort;
    /**
     * Target URI, completion and remaining work for the current copy; a second call before the
     * first finishes overwrites them.
     */
    private URI deviceUri;
    private RestRequestCompletion finalCompletion;
    private LinkedList<RestDeviceResolverDeviceState> devicesToPost;

    private static RestLogger LOGGER = new RestLogger(LocalDeviceGroupCopier.class, "");

    LocalDeviceGroupCopier(String groupName, Integer localPort) {
        this.groupName = groupName;
        this.localPort = localPort;
    }

    /**
     * Returns at once; the outcome is reported through finalCompletion.
     */
    public void copyLocalDeviceGroupsTo(URI deviceUri, RestRequestCompletion finalCompletion) {
        this.deviceUri = deviceUri;
        this.finalCompletion = finalCompletion;
        getLocalDevicesToPost();
    }

    private void getLocalDevicesToPost() {
        RestRequestCompletion completion = new RestRequestCompletion() {

            @Override
            public void completed(RestOperation request) {
                DeviceGroupDeviceCollectionState collection = request
                        .getTypedBody(DeviceGroupDeviceCollectionState.class);
                // A missing body or item list counts as success with nothing to copy.
                if (collection == null || collection.items == null) {
                    completeGroupCopier();
                    return;
                }
                LinkedList<RestDeviceResolverDeviceState> devicesToPost = new LinkedList<>();
                for (RestDeviceResolverDeviceState deviceState : collection.items) {
                    if (!groupName.equals(deviceState.groupName)) {
                        devicesToPost.add(deviceState);
                    }
                }
                // The queue is set only after filtering, and the POST chain is started from here.
                LocalDeviceGroupCopier.this.devicesToPost = devicesToPost;
                postDeviceToRemoteDeviceGroup();
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                // The request is passed as null, so callers must not depend on it.
                finalCompletion.failed(exception, null);
            }
        };

        // Selects resolver device-group entries whose machineId equals this machine's id.
        String filter = ODataFilterBuilder.create().kindEq(RestHelper.makeKind("shared/resolver/device-groups",
                RestDeviceResolverDeviceState.class)).and().fieldEq("machineId",
                        WellKnownPorts.getMachineId().toString()).build();

        URI configIndexUri = RestHelper.makeLocalUri(URI.create("shared/index/config"), localPort);
        URI queryUri = RestHelper.buildUriWithQuerySafe(configIndexUri, "$filter", filter);

        RestOperation request = RestOperation.create().setUri(queryUri).setCompletion(completion)
                .setBasicAuthorization("admin", "");
        RestRequestSender.sendGet(request);
    }

    /**
     * Also reached from each post's completion, so the queue drains one device at a time until it
     * is empty.
     */
    private void postDeviceToRemoteDeviceGroup() {
        if (devicesToPost.isEmpty()) {
            completeGroupCopier();
            return;
        }
        // The device is removed before posting, so a failure can only requeue it explicitly.
        final RestDeviceResolverDeviceState deviceState = devicesToPost.poll();
        // The remote path is mgmt/shared/resolver/device-groups/<device's groupName> followed by
        // the devices suffix.
        URI devicesUri = RestHelper.extendUriSafe(deviceUri, "mgmt",
                "shared/resolver/device-groups", deviceState.groupName,
                DeviceGroupCollectionWorker.DEVICES_URI_SUFFIX);

        RestRequestCompletion completion = new RestRequestCompletion() {

            @Override
            public void completed(RestOperation request) {
                postDeviceToRemoteDeviceGroup();
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                LOGGER.infoFmt("Failed to post device %s to group %s: %s", deviceState.address,
                        deviceState.groupName, exception);
                // retry once with the generation reset
                if (deviceState.generation > 1) {
                    // Resetting to 0 stops a second retry: for example, generation 5 fails, is
                    // requeued as 0, and if it fails again it is dropped. A device whose
                    // generation is 0 or 1 is never retried.
                    deviceState.generation = 0;
                    devicesToPost.add(deviceState);
                }
                // The chain continues after a failure, so one bad device does not stop the rest or
                // fail the whole copy.
                postDeviceToRemoteDeviceGroup();
            }
        };

        RestOperation request = RestOperation.createIdentified(this.groupName).setUri(devicesUri).setBody(deviceState)
                .setCompletion(completion);
        LOGGER.fineFmt("post %s", request.getUri());
        RestRequestSender.sendPost(request);
    }

    private void completeGroupCopier() {
        // Success is reported even if some posts failed and were dropped.
        finalCompletion.completed(null);
    }

}
