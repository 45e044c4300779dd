/*
 * Makes sure that a remote device's copy of a device group lists both the remote device and this
 * local device, using a chain of asynchronous REST calls in which each completion callback starts
 * the next step. It first reads the group's device list from the remote host; if that read fails,
 * it fetches the local group definition and creates the group on the remote host. It then posts
 * the remote device into the group, or patches its properties if it is already a member, and
 * finally posts the local device unless the remote list already held it. The instance fields carry
 * the flags from step to step, and each path ends by calling finalCompletion once.
 */
package com.f5.rest.workers.device;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestLogger;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestRequestSender;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.workers.DeviceGroupCollectionWorker;
import com.f5.rest.workers.DeviceGroupDeviceCollectionState;
import com.f5.rest.workers.DeviceGroupState;
import com.f5.rest.workers.RestDeviceResolverDeviceState;

import java.net.URI;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class RemoteDeviceGroupUpdater {
    private static RestLogger LOGGER = new RestLogger(RemoteDeviceGroupUpdater.class, "");

    // Input.
    private String groupName;
    private RestDeviceResolverDeviceState remoteDevice;
    private RestRequestCompletion finalCompletion;

    // State machine data, used to step through the group updating work.
    private boolean haveRemoteDevice;
    /**
     * remoteCopyOfDevice is the remote host's own entry for remoteDevice, matched by machineId,
     * and is set together with haveRemoteDevice. Its properties are the base that
     * patchPropertiesOnRemoteDevice merges onto. It stays null when this class created the group.
     */
    private RestDeviceResolverDeviceState remoteCopyOfDevice;
    /**
     * Set when the remote group list already holds an entry with this host's machine id, which
     * lets getLocalDevice finish without posting anything.
     */
    private boolean haveLocalDevice;
    private RestDeviceResolverDeviceState localDevice;

    /**
     * Ensure that the given {@code remoteDevice} contains the local device that owns this worker
     * in the given group {@code groupName}.
     *
     * @param groupName The group to update.
     * @param remoteDevice The remote device to be added to the group.
     * @param finalCompletion Called with {@link RestRequestCompletion#completed(RestOperation)}
     * when the remote device has this device in the group, or
     * {@link RestRequestCompletion#failed(Exception, RestOperation)} if something goes wrong.
     */
    public void updateRemoteDeviceGroup(String groupName,
                                    RestDeviceResolverDeviceState remoteDevice,
                                    RestRequestCompletion finalCompletion) {
        // updateRemoteDeviceGroup does not clear haveRemoteDevice, haveLocalDevice,
        // remoteCopyOfDevice or localDevice, so a second call on the same instance starts with the
        // values left by the first.
        this.groupName = groupName;
        this.remoteDevice = remoteDevice;
        this.finalCompletion = finalCompletion;

        getRemoteGroupDevices();
    }

    private void getRemoteGroupDevices() {
        // On success the listing decides which posts are still needed. Any failure, not only a
        // missing group, is taken to mean that the group must be created on the remote host.
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                DeviceGroupDeviceCollectionState remoteGroup = request.getTypedBody(DeviceGroupDeviceCollectionState.class);
                processRemoteGroupDevices(remoteGroup);

                postRemoteDeviceToRemoteGroup();
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                LOGGER.fineFmt("Group %s does not exist on %s", groupName, remoteDevice.address);
                getLocalGroup();
            }
        };

        RestOperation request = RestOperation.createIdentified(groupName)
                .setCompletion(completion)
                .setUri(getRemoteGroupUri());
        RestRequestSender.sendGet(request);
    }

    private void processRemoteGroupDevices(DeviceGroupDeviceCollectionState remoteGroup) {
        // With no items both flags stay false, so both devices will be posted.
        if (null == remoteGroup.items) {
            return;
        }
        UUID localMachineId = WellKnownPorts.getMachineId();
        for (RestDeviceResolverDeviceState device : remoteGroup.items) {
            if (null == device.machineId) {
                continue;
            }
            // The local-machine check runs first and then continues, so if remoteDevice has this
            // host's machine id, only haveLocalDevice is set. If several entries match the remote
            // id, the last one becomes remoteCopyOfDevice.
            if (device.machineId.equals(localMachineId)) {
                this.haveLocalDevice = true;
                continue;
            }
            if (device.machineId.equals(this.remoteDevice.machineId)) {
                this.haveRemoteDevice = true;
                this.remoteCopyOfDevice = device;
            }
        }
    }

    private void getLocalGroup() {
        // Reads the group definition from this host's own device resolver so that it can be copied
        // to the remote host.
        URI groupUri = RestHelper.extendUriSafe(WellKnownPorts.getDeviceResolverUri(), groupName);
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                DeviceGroupState groupState = request.getTypedBody(DeviceGroupState.class);
                createRemoteGroup(groupState);
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                LOGGER.warningFmt("Failed to get group %s: %s", groupName, exception);
                finalCompletion.failed(exception, null);
            }
        };

        RestOperation request = RestOperation.create()
                .setUri(groupUri)
                .setCompletion(completion);
        RestRequestSender.sendGet(request);
    }

    private void createRemoteGroup(final DeviceGroupState groupState) {
        // Generation is reset to 0 on the fetched state before that state is posted as a new group
        // to the remote device-groups collection.
        groupState.generation = 0l;
        URI uri = RestHelper.buildUri("https", remoteDevice.address,
                "mgmt", "shared/resolver/device-groups");
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                LOGGER.infoFmt("Group %s created on device %s.",
                        groupName, remoteDevice.address);
                // A missing autoManageLocalhost value is treated as false.
                haveRemoteDevice = Boolean.TRUE.equals(groupState.autoManageLocalhost);
                // When autoManageLocalhost is true, the remote device counts as already a member,
                // so the next step patches its properties instead of posting it.
                // remoteCopyOfDevice is null at this point, so only the pushed properties are
                // sent.
                postRemoteDeviceToRemoteGroup();
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                LOGGER.warningFmt("Failed to create group %s on device %s: %s",
                        groupName, remoteDevice.address, exception);
                finalCompletion.failed(exception, null);
            }
        };

        RestOperation request = RestOperation.createIdentified(groupName)
                .setUri(uri).setBody(groupState).setCompletion(completion);
        RestRequestSender.sendPost(request);
    }

    private void postRemoteDeviceToRemoteGroup() {
        // A remote device that is already a member is not posted again; only its properties may be
        // updated.
        if (haveRemoteDevice) {
            LOGGER.fineFmt("Remote device %s has self in group %s.",
                    remoteDevice.address, groupName);
            patchPropertiesOnRemoteDevice();
            return;
        }
        // This sets generation on the caller's remoteDevice object itself, since the field holds
        // the reference that was passed in.
        this.remoteDevice.generation = 0l;
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                LOGGER.infoFmt("Remote device %s has accepted itself into group %s.",
                        remoteDevice.address, remoteDevice.groupName);
                // After a fresh post the property patch is skipped, because the posted body
                // already carries remoteDevice.properties.
                getLocalDevice();
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                LOGGER.warningFmt("Failed to post %s to host %s group %s: %s",
                        remoteDevice.address, remoteDevice.address, groupName, exception);
                finalCompletion.failed(exception, null);
            }
        };

        RestOperation request = RestOperation.createIdentified(groupName)
                .setUri(getRemoteGroupUri())
                .setBody(remoteDevice).setCompletion(completion);
        RestRequestSender.sendPost(request);
    }

    private void patchPropertiesOnRemoteDevice() {
        // With no properties to push there is nothing to patch, and the flow goes straight to the
        // local device.
        if (null == remoteDevice.properties || remoteDevice.properties.isEmpty()) {
            getLocalDevice();
            return;
        }
        // Merge the existing properties on the remote device with the ones this device
        // is trying to push. {@code mergedProperties} starts with the existing properties
        // (so as not to remove them) and then adds the current properties, which
        // override existing values with the same key.
        Map<String, Object> mergedProperties = new TreeMap<String, Object>();
        if (this.remoteCopyOfDevice != null && this.remoteCopyOfDevice.properties != null) {
            mergedProperties.putAll(this.remoteCopyOfDevice.properties);
        }
        // For example, remote properties {a=1, b=2} and pushed properties {b=3, c=4} give {a=1,
        // b=3, c=4}.
        mergedProperties.putAll(remoteDevice.properties);

        // The patch body carries only properties. It is sent to the device entry addressed by
        // remoteDevice.uuid under the remote group's devices path.
        RestDeviceResolverDeviceState patchState = new RestDeviceResolverDeviceState();
        patchState.properties = mergedProperties;
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                LOGGER.infoFmt("Remote device %s has accepted new properties in group %s.",
                        remoteDevice.address, remoteDevice.groupName);
                getLocalDevice();
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                LOGGER.warningFmt("Failed to patch properties on device %s in group %s: %s",
                        remoteDevice.address, groupName, exception);
                // upon failure to patch the properties, log a warning
                // but do not prevent the device from being added to the group.
                getLocalDevice();
            }
        };

        RestOperation request = RestOperation.createIdentified(groupName)
                .setUri(RestHelper.extendUriSafe(getRemoteGroupUri(), this.remoteDevice.uuid.toString()))
                .setBody(patchState).setCompletion(completion);
        RestRequestSender.sendPatch(request);
    }

    private void getLocalDevice() {
        // Finishes without a post when the remote listing already held this host's machine id.
        if (this.haveLocalDevice) {
            LOGGER.infoFmt("Remote device %s has this device in group %s.",
                    remoteDevice.address, groupName);
            completeGroupUpdater();
            return;
        }

        // Looks up this host's entry in the local copy of the group, keyed by this host's machine
        // id, so that the local record can be posted to the remote group.
        URI deviceUri = RestHelper.extendUriSafe(WellKnownPorts.getDeviceResolverUri(), groupName,
                DeviceGroupCollectionWorker.DEVICES_URI_SUFFIX, WellKnownPorts.getMachineId().toString());
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                localDevice = request.getTypedBody(RestDeviceResolverDeviceState.class);
                postLocalDeviceToRemoteGroup();
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                LOGGER.warningFmt("Failed to get device %s: %s", request.getUri(), exception);
                finalCompletion.failed(exception, null);
            }
        };

        RestOperation request = RestOperation.create()
                .setUri(deviceUri).setCompletion(completion);
        RestRequestSender.sendGet(request);
    }

    private void postLocalDeviceToRemoteGroup() {
        // Generation is reset to 0 on the fetched local record before it is posted.
        this.localDevice.generation = 0l;
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                LOGGER.infoFmt("Remote device %s has accepted %s into group %s.",
                        remoteDevice.address, localDevice.address, groupName);
                completeGroupUpdater();
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                LOGGER.warningFmt("Failed to post %s to host %s group %s: %s",
                        localDevice.address, remoteDevice.address, groupName, exception);
                finalCompletion.failed(exception, null);
            }
        };

        RestOperation request = RestOperation.createIdentified(groupName)
                .setUri(getRemoteGroupUri())
                .setBody(localDevice).setCompletion(completion);
        RestRequestSender.sendPost(request);
    }

    private void completeGroupUpdater() {
        // Success is reported with a null operation, just as every failure path passes null as the
        // request.
        finalCompletion.completed(null);
    }

    private URI getRemoteGroupUri() {
        // Builds the address of the remote group's devices collection from https, the remote
        // address, mgmt, the device-groups path, the group name and the devices suffix. The member
        // GET and both device posts use this address, and the patch extends it with a device uuid.
        return RestHelper.buildUri("https", this.remoteDevice.address,
                "mgmt", "shared/resolver/device-groups", this.groupName,
                DeviceGroupCollectionWorker.DEVICES_URI_SUFFIX);
    }
}
