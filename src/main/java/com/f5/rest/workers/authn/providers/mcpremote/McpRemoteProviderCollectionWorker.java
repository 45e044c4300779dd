/*
 * Keeps a collection of at most one remote authentication provider, whose id is derived from a
 * fixed name, along with the login, users and user-groups helper workers that each stored provider
 * needs. Startup first waits for the device-info worker to become available. It then polls that
 * worker's version until one is reported, and completes start only when the version is at least
 * the minimum; otherwise the worker unregisters itself. After state loads, helpers are rebuilt for
 * stored providers, and if no stored provider has links matching this server's, the default
 * provider is posted to this worker. POSTs start their helpers before the base collection stores
 * the item, and PUT and PATCH are refused.
 */
package com.f5.rest.workers.authn.providers.mcpremote;

import com.f5.rest.common.CompletionHandler;
import com.f5.rest.common.RestAvailabilityMonitor;
import com.f5.rest.common.RestCollectionWorker;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.VersionUtil;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.workers.DeviceInfoState;
import com.f5.rest.workers.authn.providers.ProviderHelper;
import com.f5.rest.workers.device.DeviceInfoWorker;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class McpRemoteProviderCollectionWorker
        extends RestCollectionWorker<McpRemoteProviderState, McpRemoteProviderCollectionState> {

    /**
     * Compared with the device version through VersionUtil.compareVersion: a result of zero or
     * more lets startup complete, and a negative result unregisters the worker.
     */
    public static final String MINIMUM_REQUIRED_VERSION = "11.5";

    /**
     * These three links point to this provider's users, user-groups and login endpoints. They are
     * computed in onStartCompleted from the server's local URI and the fixed id, then compared
     * with each stored item's links.
     */
    private RestReference usersReference = null;
    private RestReference groupsReference = null;
    private RestReference loginReference = null;

    /**
     * The only provider name the collection uses: onPost rejects any body whose id is not the UUID
     * derived from this name.
     */
    public static final String SINGLE_REMOTE_PROVIDER_NAME = "tmos";

    public McpRemoteProviderCollectionWorker() {
        super(McpRemoteProviderState.class, McpRemoteProviderCollectionState.class);
    }

    /**
     * Path of this collection, built from the provider base path and the fixed name; it is also
     * the base for the helper links and the target of the self-post.
     */
    public static final String WORKER_URI_PATH = RestHelper
            .buildUriPath(WellKnownPorts.AUTHN_PROVIDER_PATH, SINGLE_REMOTE_PROVIDER_NAME);

    @Override
    public void onStart(RestServer server) throws Exception {
        setFullStateRequiredOnStart(true);

        // Runs once every monitored resource is available, so checkVersion only GETs device info
        // after that worker is reachable; any monitoring failure unregisters the worker.
        CompletionHandler<Void> completion = new CompletionHandler<Void>() {

            @Override
            public void completed(Void operation) {
                checkVersion();
            }

            @Override
            public void failed(Exception ex, Void operation) {
                failStartup(RestHelper.throwableStackToString(ex));
            }
        };

        // Only the device-info worker is monitored, so startup waits on nothing else.
        RestAvailabilityMonitor monitor = createAvailabilityMonitor()
                .setAllAvailableCompletion(completion)
                .addResource(makeLocalUri(DeviceInfoWorker.WORKER_URI_PATH));

        monitor.start();
    }

    /**
     * Reads the device version and decides whether this worker may start. While the version is
     * null it reschedules itself every 10 seconds, with no retry limit in this code.
     */
    private void checkVersion() {

        RestOperation op = RestOperation.create().setUri(makeLocalUri(DeviceInfoWorker.WORKER_URI_PATH))
                .setCompletion(new RestRequestCompletion() {
                    @Override
                    public void failed(Exception ex, RestOperation operation) {
                        failStartup(RestHelper.throwableStackToString(ex));
                    }

                    @Override
                    public void completed(RestOperation operation) {
                        DeviceInfoState deviceInfo = operation.getTypedBody(DeviceInfoState.class);
                        // A null version means device info is not filled in yet, so this case
                        // retries instead of failing startup.
                        if (deviceInfo.version == null) {
                            getLogger().fine("Version info is unavailable, trying again in 10 seconds.");
                            // TimeUnit.SECONDS.toMillis(10) gives 10000 ms, which is cast to int
                            // because scheduleTaskOnce takes an int delay.
                            scheduleTaskOnce(new Runnable() {
                                public void run() {
                                    checkVersion();
                                }
                            }, (int) TimeUnit.SECONDS.toMillis(10));
                            return;
                        }

                        // A version equal to the minimum compares as 0 and still starts; only a
                        // negative comparison takes the failure branch.
                        if (VersionUtil.compareVersion(deviceInfo.version, MINIMUM_REQUIRED_VERSION) >= 0) {
                            try {
                                // An exception from completeStart is routed to failStartup, so a
                                // failed start also unregisters the worker.
                                completeStart(McpRemoteProviderCollectionWorker.this.collectionClass);
                            } catch (Exception ex) {
                                failStartup(RestHelper.throwableStackToString(ex));
                            }
                        } else {
                            failStartup(String.format("Not starting %s, requires version %s or greater.",
                                    McpRemoteProviderCollectionWorker.class.getName(), MINIMUM_REQUIRED_VERSION));
                        }
                    }
                });

        sendGet(op);
    }

    /**
     * Every startup failure path ends here: the message is logged at fine level and the worker is
     * removed from the server.
     */
    private void failStartup(String msg) {
        getLogger().fineFmt(msg);
        getServer().unRegisterWorker(this);
    }

    /**
     * Runs after state load, with state holding the stored collection or null. It computes the
     * expected links, starts helpers for stored providers, and lets the base class finish. It then
     * posts the default provider when no stored item matched. The stateLoadEx and availabilityEx
     * arguments are only passed through to the base class.
     */
    @Override
    protected void onStartCompleted(Object state, Exception stateLoadEx, Exception availabilityEx) throws Exception {

        // This is the same name-based id that onPost requires, so the links built from it describe
        // where this server's default provider lives.
        String id = generatePrimaryKey(SINGLE_REMOTE_PROVIDER_NAME).toString();
        usersReference = new RestReference(ProviderHelper.makeUsersUri(
                RestHelper.makePublicUri(RestHelper.buildLocalUri(getServer(), WORKER_URI_PATH)), id));

        groupsReference = new RestReference(ProviderHelper.makeUsersGroupsUri(
                RestHelper.makePublicUri(RestHelper.buildLocalUri(getServer(), WORKER_URI_PATH)), id));

        loginReference = new RestReference(ProviderHelper
                .makeLoginUri(RestHelper.makePublicUri(RestHelper.buildLocalUri(getServer(), WORKER_URI_PATH)), id));

        // The result is null when nothing was stored; the condition below treats null and an empty
        // item list alike, leaving isLocalFound false.
        McpRemoteProviderCollectionState collectionState = (McpRemoteProviderCollectionState) state;

        // the local provider is still posted when no state was loaded
        boolean isLocalFound = false;
        if (collectionState != null && collectionState.items != null && collectionState.items.size() > 0) {

            // Helpers for all stored providers are gathered into one list and started in a single
            // call.
            List<RestWorker> allHelpers = new ArrayList<>();

            // An item's helpers are added before the match test, so the matching item also gets
            // its helpers. Because the loop stops at the first match, items after it get none.
            for (McpRemoteProviderState providerState : collectionState.items) {
                allHelpers.addAll(
                        ProviderHelper.makeHelpers(this, providerState.id.toString(), McpRemoteProviderLoginWorker.class,
                                McpRemoteProviderUsersCollectionWorker.class,
                                McpRemoteProviderUserGroupsCollectionWorker.class));

                // All three links must match for an item to count as this server's default
                // provider; a single difference causes the default to be posted again.
                if (usersReference.link.equals(providerState.usersReference.link)
                        && groupsReference.link.equals(providerState.groupsReference.link)
                        && loginReference.link.equals(providerState.loginReference.link)) {
                    isLocalFound = true;
                    break;
                }
            }

            // A helper start failure is only logged. Startup still proceeds, and the default
            // provider may still be posted.
            ProviderHelper.startWorkers(this, allHelpers, new CompletionHandler<Void>() {

                @Override
                public void completed(Void operation) {
                    // nothing to do
                }

                @Override
                public void failed(Exception ex, Void operation) {
                    getLogger().warningFmt("failed to create helpers: %s", RestHelper.throwableStackToString(ex));
                }

            });
        }

        // Called before postLocalWorkers, which sends a POST back to this same worker.
        super.onStartCompleted(state, stateLoadEx, availabilityEx);

        if (!isLocalFound) {
            postLocalWorkers();
        }
    }

    /**
     * Posts a provider that has only the fixed name set to this worker's own path, so it goes
     * through onPost. The outcome is only logged; after a failure the default is posted again at
     * the next start if still not found.
     */
    private void postLocalWorkers() {

        RestRequestCompletion postProviderCompletion = new RestRequestCompletion() {

            @Override
            public void failed(Exception ex, RestOperation response) {
                getLogger().warningFmt("Failed to create mcp remote auth provider: %s",
                        RestHelper.throwableStackToString(ex));
            }

            @Override
            public void completed(RestOperation response) {
                getLogger().fine("Created mcp remote auth provider");
            }
        };

        McpRemoteProviderState providerState = new McpRemoteProviderState();
        providerState.name = SINGLE_REMOTE_PROVIDER_NAME;

        RestOperation post = RestOperation.create().setUri(makeLocalUri(WORKER_URI_PATH)).setBody(providerState)
                .setCompletion(postProviderCompletion);

        sendPost(post);

    }

    /**
     * Accepts only the single named provider. It fills in the login, users and groups links from
     * this worker's URI and the id, then builds and starts the three helpers for that id. Only
     * after they start is the request handed to the base collection to store, and a helper failure
     * fails the request instead.
     */
    @Override
    public void onPost(RestOperation request) {

        McpRemoteProviderState state = request.getTypedBody(McpRemoteProviderState.class);

        // A body whose id equals the UUID from SINGLE_REMOTE_PROVIDER_NAME passes; any other id,
        // including a null id, fails the request.
        if (!generatePrimaryKey(SINGLE_REMOTE_PROVIDER_NAME).equals(state.id)) {
            request.fail(new IllegalStateException("Only a single remote mcp auth provider allowed."));
            return;
        }

        state.loginReference = new RestReference(
                RestHelper.makePublicUri(ProviderHelper.makeLoginUri(getUri(), state.id.toString())));
        state.usersReference = new RestReference(
                RestHelper.makePublicUri(ProviderHelper.makeUsersUri(getUri(), state.id.toString())));
        state.groupsReference = new RestReference(
                RestHelper.makePublicUri(ProviderHelper.makeUsersGroupsUri(getUri(), state.id.toString())));

        // An error while building the helpers fails the request before any helper is started or
        // anything is stored.
        List<RestWorker> helpers = null;
        try {
            helpers = ProviderHelper.makeHelpers(this, state.id.toString(), McpRemoteProviderLoginWorker.class,
                    McpRemoteProviderUsersCollectionWorker.class, McpRemoteProviderUserGroupsCollectionWorker.class);
        } catch (Exception e) {
            request.fail(e);
            return;
        }

        ProviderHelper.startWorkers(this, helpers, new CompletionHandler<Void>() {

            @Override
            public void completed(Void operation) {
                // The qualified super call reaches the collection's onPost from inside the
                // anonymous handler, where a plain super would mean the handler's own superclass.
                McpRemoteProviderCollectionWorker.super.onPost(request);
            }

            @Override
            public void failed(Exception ex, Void operation) {
                getLogger().warningFmt("failed to create helpers: %s", RestHelper.throwableStackToString(ex));
                request.fail(ex);
            }

        });
    }

    /**
     * PUT and PATCH are both refused, so a stored item's id and links are only ever set by onPost.
     */
    @Override
    public void onPut(RestOperation request) {
        disallow(request);

    }

    @Override
    public void onPatch(RestOperation request) {
        disallow(request);
    }

    /**
     * Fails with the method and URI in the message, for example "PUT not supported for" followed
     * by the request URI.
     */
    private void disallow(RestOperation request) {
        request.fail(
                new IllegalStateException(String.format("%s not supported for %s", request.getMethod(), request.getUri())));
    }

    /**
     * Builds a name-based version 3 (MD5) UUID from the name's bytes in the platform default
     * charset. The same name always yields the same id, which is what lets onPost and
     * onStartCompleted agree on it.
     */
    public static UUID generatePrimaryKey(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes());
    }

    /**
     * Replaces the base key generation so that a posted item's id comes from its name; a null name
     * throws NullPointerException in getBytes.
     */
    @Override
    protected void generatePrimaryKey(McpRemoteProviderState postedState) {
        postedState.id = generatePrimaryKey(postedState.name);
    }

}
