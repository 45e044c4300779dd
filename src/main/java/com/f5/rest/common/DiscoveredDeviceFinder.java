/*
 * Resolves a device address to one device-group entry using two asynchronous GET requests to local
 * services on the forwarder port. findDiscoveredDevice queries the config index for active
 * resolver device entries with that address, and its completion passes the result to
 * findDiscoveryGroupWithDevice. With no match the handler fails, and with one match it completes
 * at once. With several matches, a second request fetches the device-group key pairs so
 * getCommonDevice can choose. Each path ends in one call to finalCompletion, and failures pass
 * null as the request.
 */
package com.f5.rest.common;

import com.f5.rest.workers.DeviceGroupDeviceCollectionState;
import com.f5.rest.workers.RestDeviceResolverDeviceState;
import com.f5.rest.workers.device.DeviceGroupKeyPairCollectionWorker;
import com.f5.rest.workers.device.DeviceGroupKeyPairState;
import com.f5.rest.workers.device.IdentifiedDeviceState;

import java.net.URI;

public class DiscoveredDeviceFinder {
    private static final String REFERER = DiscoveredDeviceFinder.class.getName();
    private static final RestLogger LOGGER = new RestLogger(DiscoveredDeviceFinder.class, "");

    public static void findDiscoveredDevice(final String deviceAddress,
                                            final CompletionHandler<RestDeviceResolverDeviceState> finalCompletion) {

        // The filter requires all three conditions: the address, the resolver device kind under
        // shared/resolver/device-groups, and the ACTIVE state, so entries for the same address in
        // other states are not returned.
        String filter = ODataFilterBuilder.create()
                .fieldEq("address", deviceAddress)
                .and()
                .kindEq(RestHelper.makeKind(
                        "shared/resolver/device-groups",
                        RestDeviceResolverDeviceState.class))
                .and()
                .fieldEq("state", IdentifiedDeviceState.State.ACTIVE.toString())
                .build();

        // The index is reached through the local forwarder's port, and the same port lookup is
        // repeated for the key-pair request.
        int localPort = WellKnownPorts.getForwarderUri().getPort();
        URI configIndexUri = RestHelper.makeLocalUri(
                URI.create("shared/index/config"),
                Integer.valueOf(localPort));

        URI queryUri = RestHelper.buildUriWithQuerySafe(configIndexUri, "$filter", filter);

        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {

                DeviceGroupDeviceCollectionState collection =
                        request.getTypedBody(DeviceGroupDeviceCollectionState.class);

                findDiscoveryGroupWithDevice(deviceAddress, finalCompletion, collection);
            }

            @Override
            public void failed(Exception e, RestOperation request) {
                LOGGER.warningFmt("Failed to query device-groups: %s", RestHelper.throwableStackToString(e));
                // The failure is logged and passed on with a null request, so callers cannot rely
                // on the second argument.
                finalCompletion.failed(e, null);
            }
        };

        RestOperation request = RestOperation.create()
                .setUri(queryUri)
                .setCompletion(completion)
                .setBasicAuthorization("admin", "")
                .setReferer(REFERER);

        RestRequestSender.sendGet(request);
    }

    private static void findDiscoveryGroupWithDevice(
            final String deviceAddress,
            final CompletionHandler<RestDeviceResolverDeviceState> finalCompletion,
            final DeviceGroupDeviceCollectionState collection) {
        // A null body, a null item list and an empty list all count as not found.
        if (collection == null || collection.items == null || collection.items.isEmpty()) {
            finalCompletion.failed(new Exception(deviceAddress + " not found in any device-groups."), null);
            return;
        }

        // A single match needs no tie-break, so no key-pair request is sent.
        if (collection.items.size() == 1) {
            finalCompletion.completed(collection.items.get(0));
            return;
        }

        LOGGER.fineFmt("select group for device %s", deviceAddress);

        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                DeviceGroupKeyPairCollectionWorker.DeviceGroupKeyPairCollectionState keypairs =
                        request.getTypedBody(DeviceGroupKeyPairCollectionWorker.DeviceGroupKeyPairCollectionState.class);
                // The result must belong to a group that also has a key pair; otherwise the lookup
                // fails even though the address was indexed.
                RestDeviceResolverDeviceState device = getCommonDevice(collection, keypairs);
                if (device == null) {
                    finalCompletion.failed(new Exception(deviceAddress + " not discovered in any device-group."),
                            null);
                } else {
                    finalCompletion.completed(device);
                }
            }

            @Override
            public void failed(Exception e, RestOperation request) {
                LOGGER.warningFmt("Failed to query device-group key-pairs: %s",
                        RestHelper.throwableStackToString(e));
                finalCompletion.failed(e, null);
            }
        };

        int localPort = WellKnownPorts.getForwarderUri().getPort();
        URI uri = RestHelper.makeLocalUri(URI.create("shared/device-group-key-pairs"), Integer.valueOf(localPort));
        RestOperation request = RestOperation.create()
                .setUri(uri)
                .setCompletion(completion)
                .setReferer(REFERER);

        RestRequestSender.sendGet(request);
    }

    /**
     * Picks by key-pair order, not device order: with devices in groups g1 then g2 and key pairs
     * listed g2 then g1, the g2 device is returned. The caller has already ensured
     * deviceCollection.items holds at least two entries, so only the key-pair side is
     * null-checked, and key pairs with no group name are skipped.
     */
    private static RestDeviceResolverDeviceState getCommonDevice(
            final DeviceGroupDeviceCollectionState deviceCollection,
            final DeviceGroupKeyPairCollectionWorker.DeviceGroupKeyPairCollectionState keypairCollection) {
        if (keypairCollection == null || keypairCollection.items == null) {
            return null;
        }

        for (DeviceGroupKeyPairState keypair : keypairCollection.items) {
            if (keypair.groupName == null) {
                continue;
            }
            for (RestDeviceResolverDeviceState deviceState : deviceCollection.items) {
                if (keypair.groupName.equals(deviceState.groupName)) {
                    return deviceState;
                }
            }
        }

        return null;
    }
}
