/*
 * Stores auth token records in a REST collection and copies the unexpired ones into two in-memory
 * maps. One map goes from UUID to record and the other from hashed token string to UUID, so
 * getTokenItem can find a token without reading storage. POST, PUT and PATCH all go through
 * addOrUpdateAuthToken, which fills in defaults, checks that identity fields are not changed,
 * works out the expiration and caches the record before the collection stores it. After a delete
 * finishes, the cache entries are removed. Once start completes, a one-shot timer runs a groomer
 * every 30 seconds; it fetches the collection, deletes expired items in batches, purges expired
 * cache entries and schedules itself again.
 */
package com.f5.rest.workers;

import com.f5.rest.common.CompletionHandler;
import com.f5.rest.common.DeviceAuthCookie;
import com.f5.rest.common.DeviceAuthToken;
import com.f5.rest.common.RestCollectionMergeResult;
import com.f5.rest.common.RestCollectionWorker;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestMultiRequestSender;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.WellKnownPorts;

import java.util.Date;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Lightweight user-token cache on top of RCW
 *
 */
public class AuthTokenWorker extends RestCollectionWorker<AuthTokenItemState, AuthTokenCollectionState> {

    /***
     * The absolute token timeout for authn tokens. Requests asking for a longer timeout are rejected, and the
     * failure message tells the caller what the absolute token timeout is.
     */
    protected static final int ABSOLUTE_TOKEN_TIMEOUT_SECONDS = 60 * 60 * 10;

    /***
     * The default amount of time the token will be valid for. The caller may set this explicitly.
     */
    protected static final int DEFAULT_TOKEN_TIMEOUT_SECONDS = 60 * 20;

    /***
     * How often the expired-token groomer will run - 30 seconds
     */
    public static final int GROOMER_INTERVAL_SECONDS = 30;

    /**
     * Only putTokenToCache and removeTokenFromCache write these two maps, and they change both
     * together, so every hash entry points to a UUID that is also in tokensByUuid. Concurrent maps
     * let getTokenItem read while request completions and grooming add or remove entries.
     */
    private final ConcurrentHashMap<UUID, AuthTokenItemState> tokensByUuid = new ConcurrentHashMap<UUID, AuthTokenItemState>();
    private final ConcurrentHashMap<String, UUID> tokensByHash = new ConcurrentHashMap<String, UUID>();
    /**
     * Handle of the grooming run that is waiting to fire. It is replaced every cycle and cancelled
     * on shutdown.
     */
    private TimerTask groomTokensTask;

    /***
     * Stats
     */
    public static final String KEY_CACHE_SIZE_STAT = "keyCacheSize";
    /**
     * Together with KEY_CACHE_SIZE_STAT, these are the names of the stats that completeGrooming
     * updates at the end of each cycle.
     */
    public static final String TOKENS_BY_UUID_SIZE_STAT = "tokensByUuidSize";
    public static final String TOKENS_BY_HASH_SIZE_STAT = "tokensByHashSize";
    public static final String LAST_GROOM_CYCLE_MICROS = "lastGroomCycleMicros";

    public AuthTokenWorker() {
        super(AuthTokenItemState.class, AuthTokenCollectionState.class);
    }

    /**
     * Finds the record in two lookups: hash to UUID, then UUID to record. Returns null before the
     * worker has started, for an unknown token, and for a token already removed from the cache.
     * Only unexpired tokens are ever cached, but a token that expired after the last grooming
     * cycle can still be returned until the next cycle purges it.
     */
    public AuthTokenItemState getTokenItem(String token) {
        if (!super.isStarted()) {
            return null;
        }

        UUID uuid = tokensByHash.get(token);
        if (uuid == null) {
            return null;
        }

        return tokensByUuid.get(uuid);
    }


    /***
     * Construct a DELETE request and send it out to delete the token from the token collection.
     * @param token hashed auth-token
     */
    protected void removeTokenItem(String token) {
        // A token that is not in the hash map is ignored and no DELETE is sent. For a known token,
        // the cache is cleared later in onDeleteCompleted, once the collection delete succeeds.
        UUID uuid = tokensByHash.get(token);
        if (uuid == null) {
            return;
        }

        RestOperation op = createRemoveTokenItemOperation(uuid);
        sendRequest(op);
    }

    /**
     * Builds a DELETE for the token's item URI, which is the token worker path followed by the
     * UUID. Success needs no action here because onDeleteCompleted clears the cache. On failure,
     * only a 404 clears the cache, because then the item is already gone from the collection and
     * no later delete would remove the cached entry.
     */
    private RestOperation createRemoveTokenItemOperation(final UUID uuid) {
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void failed(Exception ex, RestOperation operation) {
                getLogger().warningFmt(
                        "removeTokenItem failure: %s",
                        RestHelper.throwableStackToString(ex));

                // if we tried to delete an entry that maps to a hash, but is not in the collection, still remove it
                if(operation.getStatusCode() == 404){
                    removeTokenFromCache(uuid);
                }
            }

            @Override
            public void completed(RestOperation operation) {
                // NOOP
            }
        };

        RestOperation op = RestOperation.create()
                .setUri(makeLocalUri(RestHelper.buildUriPath(WellKnownPorts.AUTHZ_TOKEN_WORKER_URI_PATH, uuid.toString())))
                .setCompletion(completion)
                .setMethod(RestOperation.RestMethod.DELETE);

        return op;
    }

    /**
     * Deletes need no checks before the collection handles them. Cache cleanup happens in
     * onDeleteCompleted.
     */
    @Override
    public void onDelete(RestOperation request) {
        completeDelete(request);
    }

    @Override
    public void onPatch(RestOperation patch) {
        addOrUpdateAuthToken(patch);
    }

    /**
     * POST, PUT and PATCH share one handler. validateAndUpdateAuthToken checks the method later to
     * decide which checks apply.
     */
    @Override
    public void onPost(RestOperation patch) {
        addOrUpdateAuthToken(patch);
    }

    @Override
    public void onPut(RestOperation put) {
        addOrUpdateAuthToken(put);
    }

    @Override
    public void onStart(RestServer server) throws Exception {
        // the full state must be loaded during start (see onStartCompleted below)
        super.setFullStateRequiredOnStart(true);
        super.completeStart(
                AuthTokenCollectionState.class,
                RestHelper.buildLocalUriSafe(this.getServer(), WellKnownPorts.AUTHZ_USERS_WORKER_URI_PATH),
                RestHelper.buildLocalUriSafe(this.getServer(), WellKnownPorts.AUTHZ_ROLES_WORKER_URI_PATH)
        );
    }

    @Override
    public void onStartCompleted(Object collectionState, Exception stateLoadEx, Exception availability) throws Exception {
        // The cache is filled from the loaded collection before the base class finishes start.
        // Items that have already expired are skipped by putTokenToCache.
        this.initialize((AuthTokenCollectionState)collectionState);
        super.onStartCompleted(collectionState, stateLoadEx, availability);

        // run the first grooming cycle. Cycles are run every GROOMER_INTERVAL_SECONDS seconds afterwards
        scheduleTokenGrooming();
    }

    private void scheduleTokenGrooming(){

        Runnable groomingRunner = new Runnable() {
            @Override
            public void run() {
                groomTokens();
            }
        };

        // scheduleTaskOnce runs the groomer a single time after 30000 ms. Grooming keeps going
        // only because every path through a cycle calls this method again, either the GET failure
        // handler or completeGrooming.
        groomTokensTask = this.scheduleTaskOnce(groomingRunner, (int) TimeUnit.SECONDS.toMillis((long) GROOMER_INTERVAL_SECONDS));
    }

    /**
     * Cleaning up expired tokens from the token collection.
     * 1. Initiate a GET request to the RCW
     * 2. In the GET completion, determine if each token is expired. If yes, then DELETE it - which will trigger another cleanup
     *    of the maps and cache.
     * 3. In the finish hook, run the cache cleanup one final time, which will remove all the expired tokens. Schedule the
     *    next grooming cycle.
     */
    private void groomTokens(){
        RestRequestCompletion completion = new RestRequestCompletion() {

            @Override
            public void failed(Exception ex, RestOperation operation) {
                // grooming failed, but we should schedule a try the next time
                getLogger().fine(RestHelper.throwableStackToString(ex));

                scheduleTokenGrooming();
            }

            @Override
            public void completed(RestOperation operation) {
                // nowInMicros is taken once, so the collection deletions and the cache purge in
                // completeGrooming use the same cutoff time.
                final AuthTokenCollectionState collection = operation.getTypedBody(AuthTokenCollectionState.class);
                final long nowInMicros = RestHelper.getNowMicrosUtc();
                final int BATCH_SIZE = 10;

                // initialize a batch request to delete expired auth-tokens;
                // when it finishes, the grooming cycle is completed
                RestMultiRequestSender batchRequest =  RestMultiRequestSender.create(
                        new CompletionHandler<Void>() {
                            @Override
                            public void completed(Void operation) {
                                // Grooming completes on both success and failure of the batch.
                                // Either way the cache is purged and the next cycle is scheduled,
                                // even if some deletes failed.
                                completeGrooming(nowInMicros);
                            }

                            @Override
                            public void failed(Exception ex, Void operation) {
                                completeGrooming(nowInMicros);
                            }
                        },
                        getLogger(),
                        BATCH_SIZE,
                        true);

                // add expired tokens to delete in batches
                for(AuthTokenItemState token: collection.items){
                    // Example: a token that started at 1,000,000,000 µs with a 1200 s timeout
                    // expires at 2,200,000,000 µs. The first cycle whose now is past that value
                    // deletes it.
                    if(token.expirationMicros < nowInMicros){
                        batchRequest.add(createRemoveTokenItemOperation(token.uuid));
                    }
                }

                // run the token deletion
                batchRequest.start();
            }
        };

        // GET of the whole token collection; the completion above picks which items to delete.
        RestOperation op = RestOperation.create()
                .setUri(makeLocalUri(WellKnownPorts.AUTHZ_TOKEN_WORKER_URI_PATH))
                .setCompletion(completion);

        sendGet(op);
    }

    /**
     * Purges cache entries that expired before this cycle's timestamp, including ones whose
     * collection DELETE failed or was never sent, so getTokenItem stops returning them. Removing
     * entries while iterating values() is allowed on a ConcurrentHashMap.
     */
    private void completeGrooming(long nowInMicros){
        // clear the local map
        for(AuthTokenItemState token: tokensByUuid.values()){
            if(token.expirationMicros < nowInMicros){
                removeTokenFromCache(token.uuid);
            }
        }

        // schedule the next grooming cycle
        scheduleTokenGrooming();

        // update debug stats
        this.updateStat(KEY_CACHE_SIZE_STAT, this.keyCache.getPrimaryKeysCount(), "Number of keys in the RCW keyCache");
        this.updateStat(TOKENS_BY_UUID_SIZE_STAT, this.tokensByUuid.size(), "Number of keys in the token uuid map");
        this.updateStat(TOKENS_BY_HASH_SIZE_STAT, this.tokensByHash.size(), "Number of keys in the token hash map");
        this.updateStat(LAST_GROOM_CYCLE_MICROS, nowInMicros, "Last time (microseconds) grooming occured.");
    }

    @Override
    public void onShutdown(){
        // groomTokensTask is null when onStartCompleted never scheduled grooming.
        if(groomTokensTask != null){
            this.cancelTask(groomTokensTask);
        }

        super.onShutdown();
    }

    /**
     * Loads content from the RCW.
     * Stores non-expired content to the local maps.
     *
     * @param collectionState
     */
    private void initialize(AuthTokenCollectionState collectionState) {
        // A missing collection or item list leaves the cache empty instead of failing start.
        if (collectionState == null || collectionState.items == null) {
            return;
        }

        for (AuthTokenItemState state : collectionState.items) {
            putTokenToCache(state.uuid, state);
        }
    }

    /**
     * Handles POST, PUT and PATCH requests with a JSON body containing an instance of the class AuthTokenItemState.
     * Assigns a uuid if missing, hashes it into the token and fills in defaults before validating.
     */
    private void addOrUpdateAuthToken(RestOperation request) {
        // A uuid supplied by the client is kept, so PUT and PATCH address an existing token. A
        // POST without one gets a random UUID.
        AuthTokenItemState state = super.getStateFromRequest(request);

        if (state.uuid == null) {
            state.uuid = UUID.randomUUID();
        }

        String uuid = state.uuid.toString();

        // hash the uuid into the token
        try {
            // The token string is always derived from the UUID and any token value in the body is
            // overwritten. This keeps the hash-map key consistent with the record's uuid, and the
            // same UUID always maps to the same hash.
            state.token = DeviceAuthToken.hashAuthTokenName(uuid);
        } catch (Exception ex) {
            request.fail(new IllegalStateException(String
                    .format("Failed to hash auth-token %s. Error: %s",
                            uuid, RestHelper.throwableStackToString(ex))));
            return;
        }

        // The default name is the hashed token itself.
        if (state.name == null) {
            state.name = state.token;
        }

        if (state.address == null) {
            state.address = request.getXForwarderdFor();
        }

        validateAndUpdateAuthToken(request, state);
    }

    /**
     * Rejects a POST that has no user. For PATCH and PUT, it checks the identity fields against
     * the stored copy before defaults and expiration are applied. Other methods go straight to
     * updateAuthTokenProperties.
     */
    private void validateAndUpdateAuthToken(RestOperation request, AuthTokenItemState requestState) {

        AuthTokenItemState state = requestState;

        // we cannot create a new token without user parameters (invalid state)
        if (state.user == null && request.getMethod().equals(RestOperation.RestMethod.POST)) {
            request.fail(new IllegalStateException(String.format(
                    "Missing authentication data, user is null. Referrer: '%s'.",
                    request.getReferer())));
            return;
        } else {
            // for PATCH and PUT operations there may be no user since it is
            // not required
            if (request.getMethod().equals(RestOperation.RestMethod.PATCH)) {
                // PATCH checks the merged client view against the storage state supplied by the
                // collection base class.
                RestCollectionMergeResult<AuthTokenItemState> mergeResult = getMergeResultFromRequest(request);
                if (!isRequestValid(request, mergeResult.clientState, mergeResult.storageState)) {
                    return;
                }
            } else if (request.getMethod().equals(RestOperation.RestMethod.PUT)) {
                // PUT checks against the cached record rather than collection storage.
                AuthTokenItemState storageState = tokensByUuid.get(requestState.uuid);
                if (!isRequestValid(request, requestState, storageState)) {
                    return;
                }

            }

        }
        updateAuthTokenProperties(request, state);
    }

    /**
     * Each identity field is checked only when the client sends it, so null means "leave
     * unchanged" and passes. The first mismatch fails the request and returns false, and the
     * caller must then stop. Example: stored userName "a" with request userName "b" fails with
     * "userName cannot be changed."; request userName null passes.
     */
    private boolean isRequestValid(RestOperation request, AuthTokenItemState clientState,
            AuthTokenItemState storageState) {
        // when updating, do not allow a change in user, groupReferences,
        // userName or authProviderName
        if (clientState.user != null && !clientState.user.equals(storageState.user)) {
            request.fail(new IllegalStateException("user cannot be changed."));
            return false;
        }
        if (clientState.groupReferences != null
                && !clientState.groupReferences.equals(storageState.groupReferences)) {
            request.fail(new IllegalStateException("groupReferences cannot be changed."));
            return false;
        }
        if (clientState.userName != null && !clientState.userName.equals(storageState.userName)) {
            request.fail(new IllegalStateException("userName cannot be changed."));
            return false;
        }
        if (clientState.authProviderName != null
                && !clientState.authProviderName.equals(storageState.authProviderName)) {
            request.fail(new IllegalStateException("authProviderName cannot be changed."));
            return false;
        }
        return true;
    }

    /**
     * Applies defaults, enforces the timeout limit, computes expirationMicros and caches the
     * token. It then writes the completed state back as the body and passes the request to
     * completeRequest for storage. Because the cache is updated first, the token can resolve
     * before the collection write finishes. A token whose startTime plus timeout is already in the
     * past is not cached.
     */
    private void updateAuthTokenProperties(RestOperation request, AuthTokenItemState state) {

        // A startTime given by the client is kept, so expiration counts from that time.
        if (state.startTime == null) {
            // set the start time to now
            state.startTime = new java.util.Date();
        }

        // Zero is treated as unset, and it is also the int default when the body leaves out
        // timeout.
        if (state.timeout == 0) {
            state.timeout = DEFAULT_TOKEN_TIMEOUT_SECONDS;
        }

        // The limit is 36000 seconds. A request for 36001 fails with status 406, while exactly
        // 36000 is accepted.
        if (state.timeout > ABSOLUTE_TOKEN_TIMEOUT_SECONDS) {
            request.setStatusCode(406);
            request.fail(new IllegalStateException(String.format(
                    "Auth-token absolute timeout (%d seconds) exceeded: %d seconds",
                    ABSOLUTE_TOKEN_TIMEOUT_SECONDS, state.timeout)));
            return;
        }

        // Expiration is absolute, in microseconds since the epoch. Example: startTime 1,000,000 ms
        // with the default 1200 s gives 1,000,000,000 + 1,200,000,000 = 2,200,000,000 µs. The
        // groomer and putTokenToCache compare this value with RestHelper.getNowMicrosUtc().
        state.expirationMicros = TimeUnit.MILLISECONDS.toMicros(state.startTime.getTime())
                + TimeUnit.SECONDS.toMicros(state.timeout);

        if(state.partition == null){
            state.partition = DeviceAuthCookie.DEFAULT_PARTITION;
        }

        // add token to cache
        putTokenToCache(state.uuid, state);

        // update the body with the new startTime
        request.setBody(state);

        // finish handling the request
        completeRequest(request, false);
    }

    /**
     * Runs after the collection has removed the item. The request's state gives the UUID whose
     * cache entries must be dropped.
     */
    @Override
    public void onDeleteCompleted(RestOperation request) {
        // remove token from cache
        AuthTokenItemState tokenState = super.getStateFromRequest(request);
        removeTokenFromCache(tokenState.uuid);

        request.complete();
    }


    /**
     * Put a non-expired token item into the internal hashmaps, keyed by its uuid and by its hash.
     * @param uuid
     * @param token
     */
    private void putTokenToCache(UUID uuid, AuthTokenItemState token) {
        // Turning away expired tokens keeps out entries the groomer would only remove again.
        // Storing a token again for the same UUID overwrites both entries, because its hash comes
        // from the same UUID.
        if(token.expirationMicros < RestHelper.getNowMicrosUtc()){
            // cannot put an expired token into the cache
            return;
        }

        tokensByUuid.put(uuid, token);
        tokensByHash.put(token.token, uuid);
    }

    /**
     * Looks the record up by UUID so its hash entry can be removed as well. An unknown UUID does
     * nothing, so repeated removals from DELETE completions and grooming do no harm. The same
     * record is also removed from the inherited keyCache.
     */
    private void removeTokenFromCache(UUID uuid){
        AuthTokenItemState token = tokensByUuid.get(uuid);
        if(token == null){
            return;
        }

        if(token.token != null){
            tokensByHash.remove(token.token);
        }

        if(token.uuid != null){
            tokensByUuid.remove(token.uuid);
        }

        keyCache.remove(token);

        super.getLogger().finestFmt("Auth-token cache entry removed: %s", uuid.toString());
    }
}
