/*
 * Attaches signed query tokens to requests bound for identified devices, caching one token per
 * device address, or per address and group, for up to 300 seconds. A request whose cached token is
 * fresh is signed and sent at once; otherwise it joins a queue drained by a state machine that
 * handles one request at a time. For each queued request the group comes from the request or from
 * a config-index lookup by address, with key-pair groups used to choose among several matches; a
 * token URL is then fetched from that group's key-pair resource. Every success and failure path
 * sends or fails the request and then polls the queue again, so the machine stops only when it
 * finds the queue empty.
 */
package com.f5.rest.common;

import com.f5.rest.workers.DeviceGroupDeviceCollectionState;
import com.f5.rest.workers.RestDeviceResolverDeviceState;
import com.f5.rest.workers.device.DeviceGroupKeyPairCollectionWorker;
import com.f5.rest.workers.device.DeviceGroupKeyPairState;
import com.f5.rest.workers.device.IdentifiedDeviceState;

import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * Cache signed tokens for identified device requests.
 */
public class DeviceAuthTokenCache {
    /**
     * Tokens whose age in whole seconds reaches this value are not reused and are fetched again.
     */
    public static final int MAX_TOKEN_AGE_SECONDS = 300;
    private static final String REFERER = "device-auth-token-cache";
    private static final RestLogger LOGGER = new RestLogger(DeviceAuthTokenCache.class, "");

    /** key is device address or device address + group */
    private static char KEY_SEPARATOR = '/';

    /**
     * The DeviceToken holds the signed query and timestamp for
     * a group associated with a device.
     */
    private static class DeviceToken {
        /**
         * The group is stored so that flushDeviceGroupFromCache can find entries by group,
         * whatever key they were stored under; timestamp is in milliseconds and queryParam is the
         * raw query string appended to the request URI.
         */
        String groupName;
        String queryParam;
        long timestamp;
    }

    /**
     * Guarded by the lock on this, together with requestQueue; true while some thread is driving
     * the queue, so a second caller only enqueues.
     */
    private boolean isRunning = false;
    private Queue<RestOperation> requestQueue = new LinkedList<RestOperation>();
    /**
     * Guarded by its own monitor rather than by this, so cache reads and flushes do not wait on
     * the queue lock.
     */
    private Map<String, DeviceToken> deviceTokenMap = new HashMap<String, DeviceToken>();

    /**
     * Send identified device request.
     */
    public void sendIdentifiedDeviceRequest(RestOperation request) {
        // The IDENTIFIED flag is cleared before the request is sent by any path below.
        request.getRestOperationFlags().remove(RestOperation.RestOperationFlags.IDENTIFIED);

        // The address is made canonical so that different spellings of the same host map to one
        // cache key.
        String deviceAddress = IpHelper.makeCanonicalAddress(request.getUri().getHost());
        if (addDeviceTokenFromCache(request, deviceAddress)) {
            RestRequestSender.sendRequest(request);
            return;
        }

        // Enqueuing and reading the old isRunning happen under one lock, so exactly one caller
        // sees false and starts the drain loop.
        boolean wasRunning;
        synchronized (this) {
           wasRunning = isRunning;
           isRunning = true;
           requestQueue.add(request);
        }

        if (!wasRunning) {
            LOGGER.finest("Start up state machine");
            sendRequestFromQueue();
        }
    }

    private String getKey(String deviceAddress, String groupName) {
        return groupName == null ? deviceAddress : (deviceAddress + KEY_SEPARATOR + groupName);
    }

    private boolean addDeviceTokenFromCache(RestOperation request, String deviceAddress) {
        DeviceToken token;
        String key = getKey(deviceAddress, request.getIdentifiedGroupName());
        synchronized (deviceTokenMap) {
            token = deviceTokenMap.get(key);
        }

        if (token != null) {
            long currentTime = RestHelper.getCurrentTimeInMillis();
            // Integer division truncates: a token stamped at 1,000,000 ms and read at 1,299,999 ms
            // is 299 s old and reused, while at 1,300,000 ms it is 300 s old and refreshed.
            int tokenAge = (int) ((currentTime - token.timestamp) / 1000);

            if (tokenAge < MAX_TOKEN_AGE_SECONDS) {
                addTokenToQuery(request, token.queryParam);
                request.getRestOperationFlags().add(RestOperation.RestOperationFlags.SIGNED);
                return true;
            }
        }
        return false;
    }

    /**
     * Each call handles one request and starts its asynchronous work; the completion callbacks
     * call back into here, which is what advances the queue.
     */
    private void sendRequestFromQueue() {
        RestOperation originalRequest;
        synchronized (this) {
            originalRequest = requestQueue.poll();
            // An empty queue is the only place isRunning is reset, and that happens under the same
            // lock as enqueuing, so a request added concurrently is never stranded.
            if (originalRequest == null) {
                LOGGER.finest("Shut down state machine");
                isRunning = false;
                return;
            }
        }

        final String rawDeviceAddress = originalRequest.getUri().getHost();
        final String deviceAddress = IpHelper.makeCanonicalAddress(rawDeviceAddress);

        // The cache is checked again because a request queued earlier may have filled it for this
        // address while this one waited.
        if (addDeviceTokenFromCache(originalRequest, deviceAddress)) {
            sendRequestAndContinueStateMachine(originalRequest);
            return;
        }

        final String groupName = originalRequest.getIdentifiedGroupName();
        if (groupName == null) {
            findDiscoveryGroupWithDevice(originalRequest, deviceAddress);
        } else {
            refreshTokenMapAndSendRequest(originalRequest, deviceAddress, groupName);
        }
    }

    /**
     * Queries the local config index for device-group entries with this address whose state is
     * ACTIVE or PENDING_DELETE, then passes the typed result to the overload below.
     */
    private void findDiscoveryGroupWithDevice(final RestOperation originalRequest,
            final String deviceAddress) {

        String filter =
                ODataFilterBuilder.create()
                .fieldEq("address", deviceAddress)
                .and()
                .kindEq(RestHelper.makeKind("shared/resolver/device-groups",
                                            RestDeviceResolverDeviceState.class))
                .and()
                .lparen()
                .fieldEq("state", IdentifiedDeviceState.State.ACTIVE.toString())
                .or()
                .fieldEq("state", IdentifiedDeviceState.State.PENDING_DELETE.toString())
                .rparen()
                .build();

        // All internal queries go to localhost on the forwarder's port.
        int localPort = WellKnownPorts.getForwarderUri().getPort();
        URI configIndexUri = RestHelper.makeLocalUri(URI.create("shared/index/config"), localPort);
        URI queryUri = RestHelper.buildUriWithQuerySafe(configIndexUri, "$filter", filter);

        // On success the result is handed to the overload; on failure the original request is
        // failed and the queue continues.
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                DeviceGroupDeviceCollectionState collection =
                        request.getTypedBody(DeviceGroupDeviceCollectionState.class);

                findDiscoveryGroupWithDevice(originalRequest, deviceAddress, collection);
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                failRequestAndContinueStateMachine(originalRequest, exception);
            }
        };

        RestOperation request = RestOperation.create()
                .setUri(queryUri)
                .setCompletion(completion)
                .setBasicAuthorization("admin", "")
                .setReferer(REFERER);

        RestRequestSender.sendGet(request);
    }

    private void findDiscoveryGroupWithDevice(final RestOperation originalRequest,
            final String deviceAddress, DeviceGroupDeviceCollectionState collection) {

        // No match fails the request; one match is used directly; several matches need the
        // key-pair list to choose from.
        if (collection == null || collection.items == null || collection.items.isEmpty()) {
            failRequestAndContinueStateMachine(originalRequest,
                    new Exception(deviceAddress + " not found in any device-groups."));
        } else if (collection.items.size() == 1) {
            String groupName = collection.items.get(0).groupName;
            LOGGER.fineFmt("device %s in group %s", deviceAddress, groupName);
            refreshTokenMapAndSendRequest(originalRequest, deviceAddress, groupName);
        } else {
            selectGroupAndSendRequest(originalRequest, deviceAddress, collection);
        }
    }

    /**
     * Fetches all device-group key pairs and uses the first one whose group also contains this
     * device; if none matches, the request fails.
     */
    private void selectGroupAndSendRequest(final RestOperation originalRequest,
            final String deviceAddress, final DeviceGroupDeviceCollectionState collection) {

        LOGGER.fineFmt("select group for device %s", deviceAddress);

        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                DeviceGroupKeyPairCollectionWorker.DeviceGroupKeyPairCollectionState keypairs =
                            request.getTypedBody(DeviceGroupKeyPairCollectionWorker.DeviceGroupKeyPairCollectionState.class);

                String groupName = getCommonGroupName(collection, keypairs);
                if (groupName == null) {
                    failRequestAndContinueStateMachine(originalRequest, new Exception(
                            deviceAddress + " not discovered in any device-group."));
                } else {
                    LOGGER.fineFmt("device %s selected group %s", deviceAddress, groupName);
                    refreshTokenMapAndSendRequest(originalRequest, deviceAddress, groupName);
                }
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                failRequestAndContinueStateMachine(originalRequest, exception);
            }
        };

        int localPort = WellKnownPorts.getForwarderUri().getPort();
        URI uri = RestHelper.makeLocalUri(
                URI.create("shared/device-group-key-pairs"), localPort);

        RestOperation request = RestOperation.create()
                .setUri(uri)
                .setCompletion(completion)
                .setReferer(REFERER);

        RestRequestSender.sendGet(request);
    }

    /**
     * Returns the first key-pair group, in key-pair collection order, that also appears in the
     * device's group list. deviceCollection.items is assumed non-null, which holds for the caller
     * since it is reached only with more than one item.
     */
    private String getCommonGroupName(
            DeviceGroupDeviceCollectionState deviceCollection,
            DeviceGroupKeyPairCollectionWorker.DeviceGroupKeyPairCollectionState keypairCollection) {

        if (keypairCollection != null && keypairCollection.items != null) {
            for (DeviceGroupKeyPairState keypair : keypairCollection.items) {
                if (keypair.groupName != null) {
                    for (RestDeviceResolverDeviceState deviceState : deviceCollection.items) {
                        if (keypair.groupName.equals(deviceState.groupName)) {
                            return keypair.groupName;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds the local URI shared/device-group-key-pairs/<group>/token-url?address=<address>,
     * fetches the token URL, caches its query, signs the request and sends it.
     */
    private void refreshTokenMapAndSendRequest(final RestOperation originalRequest,
            final String deviceAddress, final String groupName)
    {
        URI queryUri;
        try {
            String path = RestHelper.buildUriPath(
                    "shared/device-group-key-pairs", groupName, "token-url");

            int localPort = WellKnownPorts.getForwarderUri().getPort();
            URI uri = RestHelper.makeLocalUri(URI.create(path), localPort);

            queryUri = RestHelper.buildUriWithQuery(uri, "address", deviceAddress);
        } catch (Exception e) {
            failRequestAndContinueStateMachine(originalRequest, e);
            return;
        }

        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation authRequest) {
                DeviceGroupKeyPairCollectionWorker.TokenUrlResponse tokenUrlResponse =
                        authRequest.getTypedBody(DeviceGroupKeyPairCollectionWorker.TokenUrlResponse.class);
                // A missing body or token URL throws here and is caught below, failing only this
                // request.
                try {
                    DeviceToken token = new DeviceToken();
                    token.groupName = groupName;
                    token.timestamp = RestHelper.getCurrentTimeInMillis();
                    token.queryParam = tokenUrlResponse.tokenUrl.getQuery();

                    // The key uses the group named on the request, not the resolved one, so a
                    // request with no group is cached under the bare address even after a lookup
                    // picked a group.
                    String key = getKey(deviceAddress, originalRequest.getIdentifiedGroupName());

                    LOGGER.fineFmt("refresh device %s group %s", deviceAddress, groupName);
                    synchronized (deviceTokenMap) {
                        deviceTokenMap.put(key, token);
                    }
                    // The request is marked SIGNED only after its query has been extended with the
                    // token.
                    addTokenToQuery(originalRequest, token.queryParam);
                    originalRequest.getRestOperationFlags().add(RestOperation.RestOperationFlags.SIGNED);
                    sendRequestAndContinueStateMachine(originalRequest);
                } catch (Exception e) {
                    failRequestAndContinueStateMachine(originalRequest, e);
                }
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                failRequestAndContinueStateMachine(originalRequest, exception);
            }
        };

        RestOperation authRequest = RestOperation.create()
                .setUri(queryUri)
                .setCompletion(completion)
                .setReferer(REFERER);
        RestRequestSender.sendGet(authRequest);
    }

    /**
     * Appends the token query to whatever query the request URI already has, via
     * buildUriWithQuerySafe.
     */
    private static void addTokenToQuery(RestOperation request, String newQuery) {
        URI oldUri = request.getUri();
        URI newUri = RestHelper.buildUriWithQuerySafe(oldUri, newQuery);
        request.setUri(newUri);
    }

    /**
     * The request is sent before the queue is polled, so requests go out in queue order.
     */
    private void sendRequestAndContinueStateMachine(RestOperation originalRequest) {
        RestRequestSender.sendRequest(originalRequest);
        sendRequestFromQueue();
    }

    /**
     * Failing the request reports the error to its own completion; the queue then continues as it
     * does after a success.
     */
    private void failRequestAndContinueStateMachine(RestOperation request, Exception exception) {
        request.fail(exception);
        sendRequestFromQueue();
    }

    /**
     * Flush all of the cached keys for a device.
     */
    public void flushDeviceTokenFromCache(String deviceAddress) {
        LOGGER.fineFmt("flush device %s", deviceAddress);
        String prefix = deviceAddress + KEY_SEPARATOR;
        synchronized (deviceTokenMap) {
            // Removal goes through the iterator so the map can be changed during the scan.
            Iterator<Map.Entry<String, DeviceToken>> iterator = deviceTokenMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, DeviceToken> entry = iterator.next();
                String key = entry.getKey();
                if (key.equals(deviceAddress) || key.startsWith(prefix)) {
                    LOGGER.fineFmt("remove key %s", key);
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Flush all of the cached keys associated with a group.
     */
    public void flushDeviceGroupFromCache(String groupName) {
        LOGGER.fineFmt("flush group %s", groupName);
        synchronized (deviceTokenMap) {
            Iterator<Map.Entry<String, DeviceToken>> iterator = deviceTokenMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, DeviceToken> entry = iterator.next();
                DeviceToken token = entry.getValue();
                // Matching is on the token's stored group, so entries keyed by the bare address
                // are also removed when their token came from this group.
                if (groupName.equals(token.groupName)) {
                    LOGGER.fineFmt("remove key %s", entry.getKey());
                    iterator.remove();
                }
            }
        }
    }
}
