/*
 * Keeps a persisted table that maps public paths to internal paths, serves each public path
 * through a pass-through worker, and checks permissions on requests. Startup loads the stored
 * table and registers five helper workers. It then reposts each stored mapping to the forwarder
 * URI and calls the base onStart only once the helpers report available, or once waiting for them
 * fails. POST adds a mapping, or turns a body that carries a storageKey and no paths into a
 * permission-checked GET against storage. DELETE removes a mapping, and both POST and DELETE
 * update the group resolver. Changes to mappings on other ports trigger a delayed save, which
 * onShutdown may flush early; the two share the saveStateScheduled flag and the uriMappings lock.
 */
package com.f5.rest.workers;

import com.f5.rest.common.CompletionHandler;
import com.f5.rest.common.RestAvailabilityMonitor;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestHelperOData;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestRequestSender;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestThreadManager;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.workers.authn.AuthnWorker;
import com.f5.rest.workers.authz.AuthzHelper;

import java.net.URI;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Worker which maps public URI paths to internal worker paths. Each mapping is
 * registered as a pass-through worker and kept in the worker state, which is
 * persisted. On restart the stored mappings are posted again.
 *
 * The worker also hosts the users, roles, auth token, group resolver and MCP
 * users workers and evaluates request permissions.
 */
public class ForwarderWorker extends RestWorker {

    /**
     * Kind name that onStart registers together with the state object through makeKind.
     */
    static final String WORKER_URI_PATH = "forwarder";

    /**
     * Delay between the first change that needs saving and the save itself. Further changes inside
     * this window are folded into the one pending saveState call by scheduleStateSave.
     */
    private static final long SAVE_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(5);

    /** The worker state which will be stored */
    private final ForwarderWorkerState state = new ForwarderWorkerState();

    // Mark when the worker starts up and can answer requests, allow for a short
    // window on startup.
    private boolean storageLoadedAcceptingRequests = false;

    /** public paths used in permission checks */
    private static final String EXTERNAL_GROUP_RESOLVER_PATH = RestHelper.normalizeUriPath(
            WellKnownPorts.makePublicUriPath("shared/resolver/groups"));
    /**
     * Base path of token items. evaluateUserPermission appends a token's uuid to it so that a
     * caller may read the item for its own token.
     */
    private static final String EXTERNAL_AUTH_TOKEN_WORKER_PATH = RestHelper.normalizeUriPath(
            WellKnownPorts.makePublicUriPath(WellKnownPorts.AUTHZ_TOKEN_WORKER_URI_PATH));
    /**
     * OData filter selecting groupName equal to the users group. A group resolver query passes for
     * any authenticated user only when its $filter is string-equal to this value and $expand is
     * present.
     */
    private static final String USERS_GROUP_FILTER_STRING
            = RestHelperOData.buildFilterExpression(
            "groupName",
            "eq",
            AuthzHelper.GROUP_RESOLVER_USERS);

    /**
     * Public login path. A POST to it is let through evaluatePermission without the per-user role
     * check.
     */
    private static final String EXTERNAL_LOGIN_WORKER = RestHelper.normalizeUriPath(
            WellKnownPorts.makePublicUriPath(AuthnWorker.WORKER_URI_PATH));

    /**
     * Helper workers are built once in the constructor, registered in onStartCompleted and
     * unregistered in onShutdown.
     */
    private final UsersWorker usersWorker;
    private final RolesWorker rolesWorker;
    private final AuthTokenWorker authTokenWorker;
    private final RestGroupResolverWorker groupResolverWorker;
    /**
     * Typed as RestWorker because the constructor picks either the real or the mock enumerator,
     * and both are registered at the same path.
     */
    private final RestWorker mcpUsersEnumeratorWorker;

    /**
     * True while a delayed save is pending. scheduleStateSave sets it. The scheduled task or
     * onShutdown clears it under the uriMappings lock, whichever runs first, so each pending
     * window produces exactly one save.
     */
    private final AtomicBoolean saveStateScheduled = new AtomicBoolean(false);

    /**
     * Only builds the helper workers; none of them is registered with the server until
     * onStartCompleted.
     */
    public ForwarderWorker() {
        usersWorker = new UsersWorker();
        rolesWorker = new RolesWorker();
        authTokenWorker = new AuthTokenWorker();
        groupResolverWorker = new RestGroupResolverWorker();

        if (WellKnownPorts.isTmosPlatform()) {
            mcpUsersEnumeratorWorker = new McpUsersEnumeratorWorker();
        } else {
            mcpUsersEnumeratorWorker = new MockMcpUsersEnumeratorWorker();
        }
    }

    /**
     * Returns an error message, or null when the mapping is acceptable. As a side effect it
     * rewrites external and internal in place to their normalized form. That form becomes the map
     * key and the registered path, so later lookups must normalize the same way.
     */
    private String validate(ForwarderWorkerRequest mapping) {
        if (null == mapping) {
            return "Invalid JSON body.";
        }

        if (null == mapping.external || mapping.external.isEmpty()) {
            return "Missing "
                    + ForwarderWorkerRequest.EXTERNAL_FIELD_NAME + " path";
        }

        mapping.external = RestHelper.normalizeUriPath(mapping.external);
        // substring(1) drops the first character of the normalized path before the prefix test. So
        // /mgmt/shared/foo passes and /shared/foo is rejected.
        if (false == mapping.external.substring(1).startsWith(
                "mgmt")) {
            return "external MUST have prefix "
                    + "mgmt" + " "
                    + mapping.external + " is invalid.";
        }

        if (null == mapping.internal || mapping.internal.isEmpty()) {
            return "Missing internal path";
        }

        mapping.internal = RestHelper.normalizeUriPath(mapping.internal);
        // The internal path gets the opposite test: /shared/foo passes, while /mgmt/shared/foo is
        // rejected.
        if (true == mapping.internal.substring(1).startsWith(
                "mgmt")) {
            return "internal MUST NOT contain "
                    + "mgmt" + " "
                    + mapping.internal + " is invalid.";
        }

        // Zero and negative ports are rejected; there is no upper bound.
        if (0 >= mapping.port) {
            return "port must be > 0";
        }

        return null;
    }

    /**
     * A non-null storageKey alone marks a body as a storage request. The other fields are checked
     * later by validateStorageRequest, after the permission check.
     */
    private boolean isStorageRequest(ForwarderStorageRequest storageRequest) {
        return (null != storageRequest && null != storageRequest.storageKey);
    }

    /**
     * Returns an error message or null. An empty storageKey fails and a parameters map is
     * required.
     */
    private String validateStorageRequest(ForwarderStorageRequest storageRequest) {
        if (null == storageRequest || null == storageRequest.storageKey) {
            return "Invalid storage request";
        }

        if (1 > storageRequest.storageKey.length()) {
            return "Invalid storageKey";
        }

        if (null == storageRequest.parameters) {
            return "Invalid storage request parameters";
        }

        // When generation is present it must be the literal any or parse as an int. For example 3
        // and -1 pass, while 1.5 or abc fail.
        if (storageRequest.parameters.containsKey("generation")) {
            if (!storageRequest.parameters.get("generation")
                    .equals("any")) {
                try {
                    Integer.parseInt(storageRequest.parameters.get("generation"));
                } catch (NumberFormatException ex) {
                    return "Invalid generation parameter";
                }
            }
        }

        return null;
    }

    @Override
    public void onStart(RestServer server) throws Exception {
        // Setup must happen before completeStart. The base onStart is not called here;
        // startupMakeForwarderWorkerAvailable calls it once the helper workers are up.
        super.setSynchronized(false);

        createLogger();

        setMaxPendingOperations(20000);

        super.makeKind(ForwarderWorker.WORKER_URI_PATH, state);

        state.selfLink = makePublicUri(getUri());

        // Load the persisted state; startup continues in onStartCompleted.
        completeStart(ForwarderWorkerState.class, getStorageUri());
    }

    @Override
    protected void onStartCompleted(Object stateFromStore, Exception stateLoadEx, Exception availabilityEx)
            throws Exception {
        // A missing stored key is the normal first-start case. It is detected by the text
        // KeyNotFoundException in the stack trace and logged at info. Other load errors and
        // availability errors are logged as severe, but startup still continues.
        if (stateLoadEx != null) {
            String stateLoadExStr = RestHelper.throwableStackToString(stateLoadEx);
            if (stateLoadExStr.contains("KeyNotFoundException")) {
                getLogger().info("No state to load.");
            } else {
                getLogger().severeFmt("State Load Exception:%s", stateLoadExStr);
            }
        }

        if (availabilityEx != null) {
            getLogger().severeFmt("Availability Exception:%s", RestHelper.throwableStackToString(availabilityEx));
        }

        // Set before the reposts below. onPost and onDelete reject everything while this flag is
        // false, so the mapping reposts would otherwise be turned away if they reach this worker.
        storageLoadedAcceptingRequests = true;

        // Null when nothing was loaded, which selects the else branch below.
        ForwarderWorkerState tempState = (ForwarderWorkerState) stateFromStore;

        // Register the helper workers and wait until they are available
        RestAvailabilityMonitor monitor = createAvailabilityMonitor();
        // Each helper is registered and its registration is added to the monitor. The completion
        // fires once all five are available.
        monitor.addResource(getServer().registerWorkerUri("shared/resolver/groups", groupResolverWorker));
        monitor.addResource(getServer().registerWorkerUri(WellKnownPorts.AUTHZ_USERS_WORKER_URI_PATH, usersWorker));
        monitor.addResource(getServer().registerWorkerUri(WellKnownPorts.AUTHZ_ROLES_WORKER_URI_PATH, rolesWorker));
        monitor.addResource(getServer().registerWorkerUri(WellKnownPorts.AUTHZ_TOKEN_WORKER_URI_PATH, authTokenWorker));
        monitor.addResource(getServer().registerWorkerUri(WellKnownPorts.MCP_USERS_WORKER_URI_PATH, mcpUsersEnumeratorWorker));

        // Both outcomes make the worker available. A failed wait is only logged, so a helper that
        // never comes up does not block the forwarder.
        CompletionHandler<Void> completion = new CompletionHandler<Void>() {
            @Override
            public void completed(Void aVoid) {
                startupMakeForwarderWorkerAvailable();
            }

            @Override
            public void failed(Exception exception, Void aVoid) {
                getLogger().severeFmt("Failed to wait for prerequisite workers, starting anyway: %s", exception);
                startupMakeForwarderWorkerAvailable();
            }
        };
        monitor.setAllAvailableCompletion(completion);

        if (tempState != null) {
            getLogger().fineFmt("Forwarder loaded with %d mappings", tempState.uriMappings.size());

            // Each stored mapping is reposted instead of being put straight into the map. On
            // reaching onPost it is therefore validated, given a pass-through worker and added to
            // the resolver, just like a new request.
            for (final ForwarderWorkerRequest mapping : tempState.uriMappings.values()) {
                // Skip mappings to this server whose internal worker isn't available,
                // and mappings on port 8102.
                if (mapping.port == getServer().getPort()) {
                    // For a mapping on this server's port, the mapping is skipped when its
                    // internal worker URI can be built but that worker is not available. When the
                    // URI cannot be built (null), the mapping is still reposted.
                    URI workerUri = RestHelper.buildLocalUriSafe(getServer(), mapping.internal);
                    if ((null != workerUri) && (false == RestServer.checkIsWorkerAvailable(workerUri))) {
                        continue;
                    }
                } else if (mapping.port == 8102) {
                    // Mappings on port 8102 are never reposted at startup.
                    continue;
                }

                // Failures are only logged; one failed repost does not stop the others or startup.
                RestOperation post = RestOperation.create().setUri(WellKnownPorts.getForwarderUri())
                        .setBody(mapping).setCompletion(new RestRequestCompletion() {
                    @Override
                    public void failed(Exception ex, RestOperation operation) {
                        getLogger().severeFmt("Failed to POST forwarder mapping %s on startup: %s",
                                RestOperation.toJson(mapping), RestHelper.throwableStackToString(ex));
                    }

                    @Override
                    public void completed(RestOperation operation) {
                    }
                });

                RestRequestSender.sendPost(post);
            }
        } else {
            getLogger().info("Forwarder was started without existing state");
        }

        // Started only after its resources, its completion and the reposts are all in place, so
        // the completion is attached before any availability can be reported.
        monitor.start();
    }

    /**
     * Runs the base RestWorker onStart from inside the monitor completion. An exception is logged
     * and not rethrown.
     */
    private void startupMakeForwarderWorkerAvailable() {

        try {
            super.onStart(getServer());
        } catch (Exception e) {
            getLogger().severe(e.toString());
        }

    }

    @Override
    public void onShutdown() {

        // Save any dangling state
        synchronized (state.uriMappings) {
            // A pending delayed save is cleared and performed now, under the same lock the
            // scheduled task takes. The two therefore never both save the same pending change.
            if (saveStateScheduled.get()) {
                saveStateScheduled.set(false);

                RestRequestCompletion saveCompletion = new RestRequestCompletion() {
                    @Override
                    public void failed(Exception ex, RestOperation operation) {
                        getLogger().severeFmt("Failed to save forwarder mapping during onShutdown(): %s",
                                RestHelper.throwableStackToString(ex));
                    }

                    @Override
                    public void completed(RestOperation operation) {
                    }
                };
                saveState(state, saveCompletion);
            }
        }

        try {
            // Copies the keys before looping so the live map is not iterated while workers are
            // unregistered. An exception ends the loop and is ignored, leaving later keys
            // registered.
            Set<String> keys = new HashSet<String>(state.uriMappings.keySet());
            for (String key : keys) {
                getServer().unRegisterWorker(key);
            }
        } catch (Exception e) {
            // Shouldn't get an exception here
        }

        // The helper workers are unregistered after the public mappings.
        getServer().unRegisterWorker(usersWorker);
        getServer().unRegisterWorker(rolesWorker);
        getServer().unRegisterWorker(authTokenWorker);
        getServer().unRegisterWorker(mcpUsersEnumeratorWorker);
        getServer().unRegisterWorker(groupResolverWorker);
    }

    @Override
    protected void onGet(RestOperation request) {
        // The whole state, with every mapping, is set as the body under the lock that guards
        // changes to uriMappings.
        synchronized (state.uriMappings) {
            request.setBody(state);
        }
        request.complete();
    }

    @Override
    protected void onPost(RestOperation request) {

        // Every POST is rejected until onStartCompleted has set the flag.
        if (!storageLoadedAcceptingRequests) {
            request.fail(new IllegalStateException(
                    "Error: the forwarder worker is still starting up and not accepting requests yet. "
                    + request.getMethod().toString()));
            getLogger().info(
                    "Error: the forwarder worker is still starting up and not accepting requests yet. "
                    + request.getMethod().toString());
            return;
        }

        // The body is read as a mapping first. Only when both paths are absent is it read again as
        // a storage request.
        ForwarderWorkerRequest payload = (ForwarderWorkerRequest) request.getBody(ForwarderWorkerRequest.class);

        // A body without external and internal paths may be a storage read
        // request, which is forwarded to storage
        if (payload.external == null && payload.internal == null) {
            ForwarderStorageRequest storagePayload = (ForwarderStorageRequest) request.getBody(ForwarderStorageRequest.class);
            if (isStorageRequest(storagePayload)) {
                // The request is rewritten to the original URI as a GET before the permission
                // check. Roles are thus evaluated against the resource actually being read, not
                // against the forwarder POST.
                request.setUri(storagePayload.originalUri);
                request.setMethod(RestOperation.RestMethod.GET);

                // evaluate the permissions
                if (!evaluatePermission(request)) {
                    // A false result means evaluatePermission has already failed the request, so
                    // it only returns here.
                    return;
                }

                // Validation runs after the permission check, so an unauthorized caller gets a 401
                // even when the storage request is malformed.
                String validationToStorageError = validateStorageRequest(storagePayload);
                if (null != validationToStorageError) {
                    request.fail(new IllegalArgumentException(validationToStorageError));
                    return;
                }

                processRequestToStorage(request);
                return;
            }
        }

        // A body without paths and without a storageKey reaches this check and fails with the
        // missing external path message.
        String validationError = validate(payload);
        if (null != validationError) {
            request.fail(new IllegalArgumentException(validationError));
            return;
        }

        synchronized (state.uriMappings) {
            // Posting an identical mapping again succeeds and returns the stored entry. Reusing
            // the same external path with a different internal path or port fails. For example,
            // with /mgmt/a mapped to /a on 8100, posting /mgmt/a to /b on 8100 fails.
            if (false != state.uriMappings.containsKey(payload.external)) {
                // The same mapping is already registered; return the existing one.
                ForwarderWorkerRequest existing = state.uriMappings.get(payload.external);
                if (false == existing.internal.equals(payload.internal) || existing.port != payload.port) {
                    request.fail(new IllegalStateException(
                            "Duplicate public registration but for different internal uri. External:"
                            + payload.external + " Internal:" + payload.internal));
                    return;
                }
                request.setBody(existing);
                request.complete();
                return;
            }

            // The duplicate check, the registration and the map insert share one lock, so two
            // concurrent POSTs for the same external path cannot both register.
            ForwarderPassThroughWorker passThrough = new ForwarderPassThroughWorker(payload, this);

            try {
                // If registration throws, the map is left unchanged and the error is returned to
                // the caller.
                getServer().registerWorkerUri(payload.external, passThrough);
            } catch (Exception e) {
                request.setBody(null);
                request.fail(e);
                return;
            }

            state.uriMappings.put(payload.external, payload);
        }

        // Mappings to other ports are saved after a delay.
        completeRequest(payload.port == getServer().getPort(), request);

        // register the entry with the group resolver
        postResolverGroupEntry(payload);
    }

    /**
     * Shared ending of a successful POST or DELETE. A mapping on this server's own port does not
     * schedule a save by itself, but it is included in whatever save runs next.
     */
    private void completeRequest(boolean isInternal, RestOperation request) {
        updateStateManagementInfo(state);
        request.complete();
        publish(request);

        if (!isInternal) {
            scheduleStateSave();
        }
    }

    /**
     * Synchronized on the worker, so only one caller sees the flag false and schedules the task.
     * Changes made within the delay ride on that single pending save.
     */
    private synchronized void scheduleStateSave() {
        if (saveStateScheduled.get()) {
            return;
        }

        this.saveStateScheduled.set(true);

        RestThreadManager.getBlockingSchedulePool().schedule(new Runnable() {
            @Override
            public void run() {

                synchronized (state.uriMappings) {
                    // Checked again under the map lock because onShutdown may already have saved
                    // and cleared the flag.
                    if (!saveStateScheduled.get()) {
                        return;
                    }
                    saveStateScheduled.set(false);
                    RestRequestCompletion saveCompletion = new RestRequestCompletion() {
                        @Override
                        public void failed(Exception ex, RestOperation operation) {
                            getLogger().severeFmt("Failed to save forwarder mapping: %s",
                                    RestHelper.throwableStackToString(ex));
                        }

                        @Override
                        public void completed(RestOperation operation) {
                            // Intentionally empty
                        }
                    };

                    // saveState is called while the map lock is held, so onPost and onDelete
                    // cannot change uriMappings during that call.
                    saveState(state, saveCompletion);
                }

            }
        }, (int) SAVE_DELAY_MILLIS, TimeUnit.MILLISECONDS);
    }

    /**
     * Adds the public path as a localhost https reference to the group named by its parent path.
     * For example, /mgmt/shared/foo/bar goes into group /mgmt/shared/foo. No completion is
     * attached to the POST.
     */
    private void postResolverGroupEntry(ForwarderWorkerRequest payload) {

        // post to resolver
        RestResolverGroupEntry entry = new RestResolverGroupEntry();
        /*
         * The group entry will be all path segments except the last one. ie. For
         * /shared/foo/bar/bam the group would be /shared/foo/bar
         */
        String topLevel = payload.external.substring(0, payload.external.lastIndexOf("/"));
        entry.groupName = topLevel;
        entry.references = new HashSet<>();
        RestReference workerReference = new RestReference(RestHelper.buildUri("https", "localhost",
                payload.external));
        entry.references.add(workerReference);
        RestOperation postToResolver = RestOperation.create().setUri(groupResolverWorker.getUri())
                .setBody(entry);
        RestRequestSender.sendPost(postToResolver);
    }

    /**
     * Builds the same entry as postResolverGroupEntry so that the resolver can match what was
     * added. Nothing is sent while the resolver worker is not started.
     */
    private void deleteResolverGroupEntry(ForwarderWorkerRequest payload) {

        // delete from resolver
        RestResolverGroupEntry entry = new RestResolverGroupEntry();
        /*
         * The group entry will be all path segments except the last one. ie. For
         * /shared/foo/bar/bam the group would be /shared/foo/bar
         */
        String topLevel = payload.external.substring(0, payload.external.lastIndexOf("/"));
        entry.groupName = topLevel;
        entry.references = new HashSet<>();
        RestReference workerReference = new RestReference(RestHelper.buildUri("https", "localhost",
                payload.external));
        entry.references.add(workerReference);

        if (!groupResolverWorker.isStarted()) {
            return;
        }

        RestOperation deleteToResolver = RestOperation.create().setUri(groupResolverWorker.getUri())
                .setBody(entry);
        RestRequestSender.sendDelete(deleteToResolver);
    }

    @Override
    protected void onDelete(RestOperation request) {

        if (!storageLoadedAcceptingRequests) {
            request.fail(new IllegalStateException(
                    "Error: the forwarder worker is still starting up and not accepting requests yet. "
                    + request.getMethod().toString()));
            getLogger().info(
                    "Error: the forwarder worker is still starting up and not accepting requests yet. "
                    + request.getMethod().toString());
            return;
        }
        // The external path comes from the query parameter named external. It is normalized the
        // same way as on POST, so it matches the stored key.
        String external = request.getParameter(ForwarderWorkerRequest.EXTERNAL_FIELD_NAME);

        if (null == external || external.isEmpty()) {
            request.fail(new IllegalArgumentException("missing external path"));
            return;
        }

        external = RestHelper.normalizeUriPath(external);

        ForwarderWorkerRequest entry = null;

        synchronized (state.uriMappings) {
            entry = state.uriMappings.get(external);
        }

        if (null == entry) {
            request.fail(new IllegalArgumentException("external path not found"));
            return;
        }

        getLogger().fineFmt("UnRegistering external=%s referer=%s",
                external, (null != request.getReferer()) ? request.getReferer() : "null");
        // The pass-through worker is unregistered before the entry is removed from the map.
        getServer().unRegisterWorker(external);

        synchronized (state.uriMappings) {
            state.uriMappings.remove(external);
        }

        // The removed entry's port decides whether a save is scheduled, the same rule as on POST.
        completeRequest(entry.port == getServer().getPort(), request);

        // remove from group resolver
        deleteResolverGroupEntry(entry);
    }

    /**
     * Evaluates a permission against a request for target resource URI
     *
     * @return A boolean indicating whether access is granted or denied. NOTE: when
     * false is returned the request has already been failed.
     */
    public boolean evaluatePermission(RestOperation request) {
        /*
         * Usually the referer is for chaining probably not important for
         * authorization context. For now check to see if it is there.
         */
        if (null == request.getReferer()) {
            // A missing referer is filled with the remote sender, which then appears in the
            // failure messages.
            request.setReferer(request.getRemoteSender());
        }

        // Checks if X-F5-Auth-Token in request header is valid
        // and existing in the authTokenWorker.
        String authToken = request.getXF5AuthToken();
        // Unknown tokens fail, and expired tokens fail and are removed. For example,
        // expirationMicros 100 with now at 150 fails. A valid token's state is attached to the
        // request.
        if (authToken != null) {
            AuthTokenItemState token = authTokenWorker.getTokenItem(authToken);
            if (token == null) {
                failPermissionValidation(request, String.format("%s does not exist.", "X-F5-Auth-Token"));
                return false;
            } else if (token.expirationMicros < RestHelper.getNowMicrosUtc()) {
                failPermissionValidation(request, String.format("%s has expired.", "X-F5-Auth-Token"));
                authTokenWorker.removeTokenItem(authToken);
                return false;
            }

            request.setXF5AuthTokenState(token);
        }

        // The basic authorization mechanism needed (either from token or header) simply request field
        request.setBasicAuthorization(request.getAuthUser(), "");

        // Bypass login and test the permissions of other resources
        if (request.getUri().getPath().equals(EXTERNAL_LOGIN_WORKER) && request.getMethod().equals(RestOperation.RestMethod.POST)) {
            // Only POST to the login path skips the user check; other methods on that path still
            // go through evaluateUserPermission.
            return true;
        }

        // Validate the requesting user's permissions
        return evaluateUserPermission(request);
    }

    /**
     * Fails with 401 and an error response. The challenge is X-Auth-Token, except that a request
     * with the device auth cookie and no token header gets the Basic challenge instead.
     */
    private void failPermissionValidation(RestOperation request, String error) {
        // authentication challenge for the 401 response
        request.setWwwAuthenticate("X-Auth-Token");
        String deviceAuthCookie = request.getCookie("BIGIPAuthCookie");
        String authToken = request.getXF5AuthToken();
        if (deviceAuthCookie != null && authToken == null) {
            request.setWwwAuthenticate("Basic realm='REST API'");
        }

        // Clear the body before failing the request
        request.setBody(null);
        request.setIsRestErrorResponseRequired(true);
        request.setStatusCode(401);

        request.fail(new SecurityException(error));
    }

    /**
     * Evaluates a permission against a request for target resource URI
     *
     * @return A boolean indicating whether access is granted or denied
     */
    private boolean evaluateUserPermission(RestOperation request) {

        /*
         * Todo: All the requests should have been validated and only return
         * false if the user is not in the required valid group or the
         * permission was not previously granted. For now the default admin will
         * be hard coded in here.
         */
        RestReference userRef = request.getAuthUserReference();
        // No user reference means no credentials were recognized, so the request fails with 401.
        if (null == userRef) {
            String error = String.format("Authorization failed: no user authentication header/token/cookie detected. Uri:%s Referrer:%s Sender:%s",
                    request.getUri(),
                    request.getReferer(),
                    request.getRemoteSender());

            failPermissionValidation(request, error);
            return false;
        }

        // The default admin passes before any path, filter or role lookup.
        if (userRef.equals(RolesWorker.getDefaultAdminReference())) {
            return true;
        }

        String path = RestHelper.normalizeUriPath(request.getUri().getPath());
        RestOperation.RestMethod verb = request.getMethod();

        /*
         * Allow all users to query the resolver group with expansion and a
         * filter on the 'users' group.
         */
        if (path.startsWith(EXTERNAL_GROUP_RESOLVER_PATH) && request.getParameter("$expand") != null) {
            // Needs $expand present and $filter exactly equal to the prebuilt users filter. Any
            // other filter falls through to the role checks.
            String filter = request.getParameter("$filter");
            if (USERS_GROUP_FILTER_STRING.equals(filter)) {
                return true;
            }
        }

        // Identity references are tried before groups, and the first role grant returns true.
        for (RestReference identityReference : request.getAuthIdentityReferences()) {
            if (rolesWorker.evaluatePermission(identityReference, path, verb)) {
                return true;
            }
        }

        /*
         * Check the user's groups after the identities.
         */
        List<RestReference> groupReferences = request.getAuthGroupReferences();
        // The group list may be null, in which case only identities and the token rule can grant
        // access.
        if (groupReferences != null) {
            for (RestReference groupReference : groupReferences) {
                if (rolesWorker.evaluatePermission(groupReference, path, verb)) {
                    return true;
                }
            }
        }

        // Supports the case where the X-F5-Auth-Token
        // is in the header, not a cookie.  In this case, need to be able to
        // permit the following GET method for the invoking user:
        //
        //   /mgmt/shared/authz/tokens/{token_id}
        String authToken = request.getXF5AuthToken();
        // A caller with a token header may read its own token item: the path must equal the token
        // path plus that token's uuid. This method runs only after evaluatePermission has accepted
        // the token.
        if (authToken != null && path.equals(RestHelper.buildUriPath(EXTERNAL_AUTH_TOKEN_WORKER_PATH, authTokenWorker.getTokenItem(authToken).uuid.toString()))) {
            return true;
        }

        String error = String.format("Authorization failed: user=%s resource=%s verb=%s uri:%s referrer:%s sender:%s",
                userRef.link.toString(),
                path,
                verb.toString(),
                request.getUri(),
                request.getReferer(),
                request.getRemoteSender());

        failPermissionValidation(request, error);

        return false;
    }

    /**
     * Forwards a storage read request to the storage worker as a GET
     */
    private void processRequestToStorage(RestOperation request) {
        // Reads the storage body again and adds storageKey as the key parameter, replacing any key
        // already in parameters. With storageKey foo and generation 3, for example, the GET query
        // carries generation=3 and key=foo. The raw response string becomes the original request's
        // body, and a failed GET fails that request.
        ForwarderStorageRequest storagePayload = (ForwarderStorageRequest) request.getBody(ForwarderStorageRequest.class);

        URI storageWorkerUri = getServer().getStorageUri();
        storagePayload.parameters.put("key", storagePayload.storageKey);

        URI storageUri = RestHelper.buildUriWithQuerySafe(storageWorkerUri, storagePayload.parameters);

        RestRequestCompletion storageGetCompletion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation operation) {
                request.setBody(operation.getBodyAsString());
                request.complete();
            }

            @Override
            public void failed(Exception ex, RestOperation operation) {
                request.fail(ex);
            }
        };

        RestOperation getFromStorage = RestOperation.create().setUri(storageUri).setCompletion(storageGetCompletion);
        RestRequestSender.sendGet(getFromStorage);
    }
}
