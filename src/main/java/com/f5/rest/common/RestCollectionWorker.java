/*
 * Base class for a REST worker that serves a collection of typed items: it checks each request
 * before it is dispatched, runs the per-item store, index and key-cache steps, and turns a
 * whole-collection PUT or DELETE into a series of item operations. Startup in completeStart waits
 * on several async steps at once (stored state, all stored children, dependency availability and,
 * when public, URI registration) before onStartCompleted registers the URI templates. A request
 * first passes onRequest, which checks it against the in-memory key cache and queues it by item
 * key; callDerivedRestMethod then loads the stored item, checks generations and calls the
 * onPost/onPut/onPatch/onDelete hooks. Those hooks end in the completeX methods, which save or
 * delete in storage, update the key cache and write the item and collection state to the index.
 * The key cache, the collection state and the reflected primary and natural key fields are shared
 * by all of these paths.
 */
package com.f5.rest.common;

import com.f5.rest.common.RestOperation.ParsedCollectionEntry;
import com.f5.rest.common.RestOperation.RestMethod;
import com.f5.rest.common.RestWorkerState.RestWorkerStateDescription;
import com.f5.rest.common.RestWorkerStateDifferenceResult.EqualityResult;
import com.f5.rest.workers.CollectionState;
import com.f5.rest.workers.GenericCollectionExampleState;
import com.f5.rest.workers.RestResolverGroupEntry;
import com.f5.rest.workers.RoleResource;
import com.f5.rest.workers.RolesWorker;
import com.f5.rest.workers.RolesWorkerState;
import com.f5.rest.workers.UserRoleWorker;
import com.f5.rest.workers.authz.AuthzHelper;
import com.f5.rest.workers.storage.StorageItemState;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class RestCollectionWorker<T extends RestWorkerState, V extends CollectionState<T>> extends
        RestWorker{
    /**
     * Key under which makeExampleState places its single example item, appended to the example
     * collection's selfLink.
     */
    protected static final String EXAMPLE_ITEM_KEY = "item";

    /**
     * Stat bumped by one when a POST hits an existing item and when a PUT, PATCH or DELETE names
     * an id the key cache does not hold.
     */
    public static final String STAT_NAME_CACHE_HITS = "keyCacheHits";

    /**
     * Item type; used with reflection to find the key fields and to parse request and storage
     * bodies into items.
     */
    protected Class<T> itemClass;

    protected Class<V> collectionClass;

    /**
     * Explicit item kind; null means getItemKind derives it from the URI path and item class, and
     * onStart resets it to null when it equals that derived value.
     */
    protected String itemKind = null;

    protected String collectionKind = null;

    /**
     * Collection-level state; completeStart fills in its kind, selfLink, generation and
     * lastUpdateMicros, and it is indexed next to every changed item.
     */
    protected V state;

    /**
     * When true, the items read from storage at start are handed to onStartCompleted; needs the
     * key cache, or completeStart throws.
     */
    private boolean isFullStateRequiredOnStart;

    /**
     * Guards completeStart so a second call only logs a warning and returns.
     */
    private boolean completeStartCalled;

    /**
     * When true, per-item stats are registered at start and on POST and removed on DELETE.
     */
    private boolean itemSuffixesEnabled;

    /**
     * Paths registered with the server in onStartCompleted; set to null right after, so it must be
     * changed before start.
     */
    private List<String> uriTemplates;

    /**
     * When set, each POST and DELETE also adds or removes an index entry that links the parent
     * collection to the item.
     */
    private URI parentCollection;

    /**
     * Defaults to true; read in completeStart, so it must be set before start.
     */
    private boolean isKeyCacheEnabled = true;

    /**
     * Cached result of makeExampleState, built on the first getExampleState call.
     */
    private GenericCollectionExampleState<T> stateExample;

    /**
     * When true, a POST matching an existing item succeeds if the stored item equals the posted
     * one under idempotentPostDifferencerParams.
     */
    private boolean isIdempotentPostEnabled;

    private RestWorkerStateDifferencerParams idempotentPostDifferencerParams;

    /**
     * Reflected primary key field of the item class; set by initializePoJoFieldCaches in
     * completeStart, so key helpers cannot run before start.
     */
    Field primaryKeyField;

    /**
     * Reflected natural key fields of the item class, filled in the same call as primaryKeyField.
     */
    List<Field> naturalKeyFields;

    /**
     * Indicates whether removal of collection child should handle removal
     * of stored data containing of child state in database. Setting to true requires
     * isPersisted == true and isReplicated == false (as gossip requires info if workers
     * is 'obliterating' or not)
     */
    private boolean isObliteratedOnDelete = false;

    public static final String ERR_NULL_PRIMARY_KEY = "Null or empty primary key";

    /**
     * Format whose %s takes the rejected key, used when a POSTed key equals a helper URI suffix.
     */
    public static final String ERR_RESERVED_SUFFIX = "Cannot create item with primary key %s, it is reserved";

    /**
     * Format whose %s takes the natural key description (or primary key) of the duplicate item.
     */
    public static final String ERR_DUPLICATE_KEY_FMT = "Duplicate item. Key already exists: %s";

    public static final String ERR_INVALID_JSON_PREFIX = "Invalid JSON posted - could not deserialize to ";

    /**
     * In-memory index of primary keys, natural keys and generations of all items; only created
     * when isKeyCacheEnabled is true at start, and callers lock on it for check-then-put.
     */
    protected RestCollectionKeyCache<T> keyCache;

    /**
     * The monitor's default timeout converted from microseconds to seconds; TimeUnit truncates, so
     * a default of 90,500,000 micros gives 90 seconds.
     */
    private long dependencyAvailabilityTimeoutSeconds = TimeUnit.SECONDS
            .convert(RestAvailabilityMonitor.DEFAULT_ALL_AVAILABLE_TIMEOUT_MICROS, TimeUnit.MICROSECONDS);

    /**
     * Path segment placed between the parent collection URI and an item key to form the forward
     * reference index key.
     */
    private static String SUBCOLLECTION_PATH = "subcol";

    /**
     * Uses derived kinds for both the item and the collection.
     */
    public RestCollectionWorker(Class<T> itemClass, Class<V> collectionClass) {
        this(itemClass, collectionClass, null, null);
    }

    /**
     * Sets the default worker flags for a collection; any of them can be changed by a subclass
     * before start.
     */
    public RestCollectionWorker(Class<T> itemClass, Class<V> collectionClass, String itemKind,
            String collectionKind) {

        this.itemClass = itemClass;
        this.collectionClass = collectionClass;
        this.itemKind = itemKind;
        this.collectionKind = collectionKind;
        this.itemSuffixesEnabled = false;
        this.uriTemplates = new ArrayList<String>();
        // Each item gets its own path plus presentation, stats and example-stats helper paths,
        // which onRequest routes through handleHelperRequest.
        this.uriTemplates.add("/*");
        this.uriTemplates.add("/*/presentation/*");
        this.uriTemplates.add("/*/stats/*");
        this.uriTemplates.add("/*/example-stats/*");
        super.setFineGrainedCollection(true);
        super.setIndexed(true);
        super.setSynchronized(true);
        super.setReplicated(true);
        super.setReplicationMethod(ReplicationMethod.COLLECTION);
        super.setPublic(true);
        super.setEagerlyConsistent(true);
    }

    /**
     * Drops explicit kinds that equal the derived ones, so only a real override is kept, then
     * starts loading the collection state.
     */
    @Override
    public void onStart(RestServer server) throws Exception {
        if (this.itemKind != null && this.itemKind.equals(makeItemKind())) {
            this.itemKind = null;
        }

        if (this.collectionKind != null && this.collectionKind.equals(makeCollectionKind())) {
            this.collectionKind = null;
        }

        completeStart(this.collectionClass);
    }

    @Override
    public synchronized void completeStart(Type stateType, URI... uris) {
        if (this.completeStartCalled) {
            getLogger().warning("completeStartCalled called twice");
            return;
        }
        this.completeStartCalled = true;

        // Full state on start comes from the child load that only runs with the key cache, so this
        // pairing is rejected before any work starts.
        if (this.isFullStateRequiredOnStart && !this.isKeyCacheEnabled) {
            throw new IllegalStateException("Cannot have fullStateRequiredOnStart enabled and key cache disabled");
        }

        createLogger();
        setStateClass(this.collectionClass);
        // Two fresh states: this.state becomes the live collection state, while loadedState
        // collects what storage returns and is passed to onStartCompleted.
        this.state = createCollectionStateSafe();
        final V loadedState = createCollectionStateSafe();
        // Starts empty; it gets the stored items only when isFullStateRequiredOnStart is set.
        loadedState.items = new ArrayList<T>();
        this.state.kind = getCollectionKind();
        this.state.selfLink = makePublicUri(getUri());

        // Completions involved in starting:
        // 1. completion on loading the state.
        // 2. completion on loading all the child values.
        // 3. completion on all availability resources.
        int asyncOperationCount = this.isKeyCacheEnabled ? 3 : 2;
        if (isPublic()) {
            // 4. completion on register public uri.
            asyncOperationCount++;
        }
        URI configIndexUri = getConfigIndexUri();
        // With no dependencies given, the config index is the only one; either way it is added
        // once, so the availability monitor always has at least one URI.
        if (uris == null || uris.length == 0) {
            uris = new URI[] {
                    configIndexUri
            };
        }
        List<URI> urisList = new ArrayList<URI>(Arrays.asList(uris));
        if (!urisList.contains(configIndexUri)) {
            urisList.add(configIndexUri);
        }

        // Fine-grained permissions edit the user's role, so the user-role worker is added as a
        // dependency.
        if (hasFineGrainedPermissions()) {
            URI userRoleUri = super.makeLocalUri("shared/user-role");
            if (!urisList.contains(userRoleUri)) {
                urisList.add(userRoleUri);
            }
        }

        setDependencies(urisList.toArray(new URI[urisList.size()]));

        // Must run before the key cache is built, which takes the reflected key fields.
        initializePoJoFieldCaches();
        if (this.isKeyCacheEnabled) {
            this.keyCache = new RestCollectionKeyCache<T>(this.primaryKeyField, this.naturalKeyFields, getLogger());
        }

        final RestRequestMultiCompletion multiCompletion = new RestRequestMultiCompletion(asyncOperationCount) {
            Exception storageException = null;
            Exception availabilityException = null;

            @Override
            protected void completedAll() {
                try {
                    // The worker can be unregistered while loads are pending; start is then
                    // dropped without calling onStartCompleted.
                    if (!getServer().checkIsWorkerRegistered(getUri().getPath())) {
                        Logger.getAnonymousLogger().fine("Aborting start, worker shutdown");
                        return;
                    }
                    copyRestWorkerStateFields(RestCollectionWorker.this.state, loadedState);
                    onStartCompleted(loadedState, this.storageException, this.availabilityException);
                } catch (Throwable e) {
                    getLogger().severe(RestHelper.throwableStackToString(e));
                    getServer().unRegisterWorker(RestCollectionWorker.this);
                }
            }

            @Override
            public void failed(Exception ex, RestOperation operation) {
                // Sorts the failure by the operation's method: a null operation or a GET is a
                // storage load, a null method is the availability callback, a POST is the public
                // URI registration (only logged); each failure still counts toward the total.
                if (operation == null) {
                    this.storageException = ex;
                } else if (operation.getMethod() == null) {
                    this.availabilityException = ex;
                } else if (operation.getMethod() == RestMethod.GET) {
                    this.storageException = ex;
                } else if (operation.getMethod() == RestMethod.POST) {
                    getLogger().fineFmt("Unable to register public uri: %s", RestHelper.throwableStackToString(ex));
                } else {
                    getLogger().warningFmt("Unexpected error; cannot determine source: %s", operation.getMethod());
                }
                super.failed(ex, operation);
            }
        };

        // Load this state.
        loadState(new RestRequestCompletion() {
            @Override
            public void completed(RestOperation operation) {
                @SuppressWarnings("unchecked")
                V loadedState = (V) operation.getBody(RestCollectionWorker.this.collectionClass);
                RestCollectionWorker.this.state.generation = loadedState.generation;
                RestCollectionWorker.this.state.lastUpdateMicros = loadedState.lastUpdateMicros;
                multiCompletion.completed(operation);
            }

            @Override
            public void failed(Exception ex, RestOperation operation) {
                multiCompletion.failed(ex, operation);
            }
        });

        // start query for availability of the dependencies
        if (uris != null && uris.length > 0) {
            RestAvailabilityMonitor m = createAvailabilityMonitor();
            for (URI u : uris) {
                m.addResource(u);
            }
            m.setAllAvailableTimeoutSeconds(this.dependencyAvailabilityTimeoutSeconds);
            m.setAllAvailableCompletion(new CompletionHandler<Void>() {
                @Override
                public void completed(Void request) {
                    multiCompletion.completed(RestOperation.create());
                }

                @Override
                public void failed(Exception ex, Void request) {
                    multiCompletion.failed(ex, RestOperation.create());
                }
            });
            m.start();
        }

        // start load all child values.
        if (this.isKeyCacheEnabled) {
            // Fills the key cache with every stored item so POST duplicate checks and 404 checks
            // for PUT, PATCH and DELETE work from the start.
            loadChildValues(new RestRequestCompletion() {
                @SuppressWarnings("unchecked")
                @Override
                public void completed(RestOperation operation) {
                    V storageState = (V) operation.getBody(RestCollectionWorker.this.collectionClass);
                    // Only the full-state mode keeps the stored items for onStartCompleted;
                    // otherwise loadedState.items stays empty.
                    if (RestCollectionWorker.this.isFullStateRequiredOnStart && loadedState.items != null) {
                        loadedState.items = storageState.items;
                    }

                    for (T item : storageState.items) {
                        RestCollectionWorker.this.keyCache.put(item);
                    }

                    multiCompletion.completed(operation);

                }

                @Override
                public void failed(Exception ex, RestOperation operation) {
                    multiCompletion.failed(ex, operation);
                }
            });
        }

        if (isPublic()) {
            // A subscription setup failure aborts start and unregisters the worker; the
            // multi-completion then never fires.
            try {
                registerSubscriptionsHelper();
            } catch (Exception e) {
                getLogger().severe(RestHelper.throwableStackToString(e));
                getServer().unRegisterWorker(this);
                return;
            }
            registerPublicUri(getUri().getPath(), multiCompletion);
        }
    }

    public void setParentCollection(URI parentCollection) {
        this.parentCollection = parentCollection;
    }

    public URI getParentCollection() {
        return this.parentCollection;
    }

    /**
     * Runs the base start, registers the URI templates, re-registers stats for each loaded item
     * when suffixes are enabled, and adds a replicated collection to the resolver group.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onStartCompleted(Object state, Exception stateLoadEx, Exception availabilityEx)
            throws Exception {
        super.onStart(getServer());

        getServer().registerCollectionWorker(this.uriTemplates, this);
        // The templates are only needed for registration; afterwards getUriTemplates returns null.
        this.uriTemplates = null;

        // Items are only present here in full-state mode; otherwise the list is empty and no stats
        // are touched.
        if (this.itemSuffixesEnabled) {
            // stats code - for each item that we have, add associated stats
            V storageState = (state == null ? null : (V) state);

            RestWorkerHelperMisc statsWorker = getStatsWorker();
            if (statsWorker != null && storageState != null && storageState.items != null
                    && !storageState.items.isEmpty()) {
                for (T item : storageState.items) {
                    Object objKey = getPrimaryKeySafe(item);
                    if (objKey == null) {
                        // shouldn't ever happen, but if it does, then at least
                        // warn about it.
                        getLogger().warningFmt(
                                "Failed to get primary key for item loaded from storage:"
                                        + RestHelper.toJsonNoHtmlEscaping(item));
                        continue;
                    }
                    String itemId = objKey.toString();
                    try {
                        // Removing first makes the add work the same whether or not a stat for
                        // this id already exists.
                        statsWorker.removeItemStat(itemId);
                        statsWorker.addItemStat(itemId);
                    } catch (Exception e) {
                        getLogger().warningFmt("Failed to register item stats for item id:%s threw:%s", itemId,
                                RestHelper.throwableStackToString(e));
                    }
                }
            }
        }

        // Announces the public URI to the collection-replicated group; onShutdown sends the
        // matching DELETE.
        if (this.isReplicated()) {
            URI publicUri = RestHelper.makePublicUri(getUri());
            RestResolverGroupEntry entry = new RestResolverGroupEntry();
            entry.groupName = "/mgmt/shared/collection-replicated";
            entry.references = new HashSet<RestReference>();
            entry.references.add(new RestReference(publicUri));
            RestOperation postToResolver = RestOperation.create().setUri(WellKnownPorts.getGroupResolverWorkerUri())
                    .setBody(entry);
            sendPost(postToResolver);
        }
    }

    /**
     * Checks and rewrites each request before it is queued, so item existence and duplicates are
     * caught without touching storage. Each branch either fails or completes the request and
     * returns, or falls through with the item key used to queue it; a null key means a
     * collection-level operation.
     */
    @Override
    public void onRequest(RestOperation request) {

        if (request == null) {
            return;
        }

        String key = null;

        switch (request.getMethod()) {
            case GET:
                // Helper paths (stats, presentation, example-stats) are served here; everything
                // else goes through normal dispatch.
                if (handleHelperRequest(request)) {
                    return;
                }
                break;
            case POST:
                if (isStatsRequest(request)) {
                    String itemId = getItemIdFromHelperRequest(request);
                    if (itemId != null) {
                        // Stats POSTs on an item are rejected with 404 when the key cache does not
                        // hold that id.
                        if (this.isKeyCacheEnabled && !this.keyCache.containsPrimaryKey(itemId)) {
                            request.setStatusCode(404);
                            request.fail(new RestWorkerUriNotFoundException("item not present"));
                            return;
                        }
                    }
                    getStatsWorker().onPostStats(request);
                    return;
                }
                // POST is only allowed on the collection root, never on an item URI.
                if (!validateNoItemId(request, "POST for a resource is not supported")) {
                    return;
                }
                @SuppressWarnings("unchecked")
                final T postedState = getStateFromRequest(request);
                // A new item starts at generation 1 when the client sent none.
                if (postedState.generation == 0) {
                    postedState.generation = 1;
                }
                boolean generatePrimaryKey = false;
                Object primaryKey = getPrimaryKeySafe(postedState);
                // A missing or empty primary key is generated later, after the duplicate check, so
                // a match by natural key can reuse the existing item's key.
                if (primaryKey == null || primaryKey.toString().equals("")) {
                    generatePrimaryKey = true;
                    generateNaturalKeys(postedState);
                }

                if (primaryKey != null) {
                    key = primaryKey.toString();
                }

                boolean isDuplicateItem = false;
                if (this.isKeyCacheEnabled) {
                    // The lock keeps these lookups consistent with the check-and-put in
                    // completePost.
                    synchronized (this.keyCache) {
                        boolean itemHasUniquePK = primaryKey != null
                                && !this.keyCache.containsPrimaryKey(primaryKey.toString());
                        // A new primary key whose natural key already belongs to another item is
                        // rejected, naming the natural key fields.
                        if (itemHasUniquePK && this.keyCache.containsNaturalKey(postedState)) {
                            String errMsg = String
                                    .format("received unique primary key with duplicate natural keys: %s",
                                            getNaturalKeyFieldsDescription(postedState));
                            request.fail(new IllegalArgumentException(errMsg));
                            doNotDispatchRequest(request, key);
                            return;
                        }

                        if (this.keyCache.contains(postedState)) {
                            isDuplicateItem = true;
                        }
                    }
                }

                postedState.kind = getItemKind();
                postedState.lastUpdateMicros = RestHelper.getNowMicrosUtc();

                // A duplicate always fails unless idempotent POST is on; then the stored item is
                // loaded and compared.
                if (isDuplicateItem) {
                    updateRelativeStat(STAT_NAME_CACHE_HITS, 1.0);
                    String itemId = this.keyCache.getPrimaryKeyFromNatural(postedState);
                    if (!this.isIdempotentPostEnabled) {
                        request.fail(new IllegalArgumentException(getDuplicateKeyPostError(postedState)));
                        doNotDispatchRequest(request, key);
                        return;
                    }
                    // A generated key field is passed to the comparison so the key generated for
                    // the stored item is not counted as a difference.
                    final Field generatedKeyField = generatePrimaryKey ? this.primaryKeyField : null;
                    final String finalKey = primaryKey != null ? primaryKey.toString() : itemId;
                    loadChildResourceState(finalKey, new RestRequestCompletion() {
                        @SuppressWarnings("unchecked")
                        @Override
                        public void completed(RestOperation operation) {
                            T storageItem = operation.getTypedBody(RestCollectionWorker.this.itemClass);
                            // Equal states make the POST succeed with the stored item as body; a
                            // difference fails it as a duplicate.
                            if (RestHelper.isDuplicateState(postedState, storageItem, generatedKeyField,
                                    RestCollectionWorker.this.idempotentPostDifferencerParams)) {
                                request.setBody(storageItem);
                                request.complete();
                            } else {
                                request.fail(new IllegalArgumentException(
                                        getDuplicateKeyPostError(postedState)));
                            }
                            doNotDispatchRequest(request, finalKey);
                        }

                        @Override
                        public void failed(Exception ex, RestOperation operation) {
                            request.fail(ex);
                        }
                    });
                    return;
                }

                // Only UUID keys can be generated; any other type throws from generatePrimaryKey.
                if (generatePrimaryKey) {
                    generatePrimaryKey(postedState);
                    // get the primary key again in case it changed
                    primaryKey = getPrimaryKeySafe(postedState);
                }

                if (primaryKey != null) {
                    key = primaryKey.toString();
                    // The selfLink is the request URI extended by the key; a POST to /items with
                    // key a gets the public form of /items/a.
                    postedState.selfLink = makePublicUri(RestHelper.extendUriSafe(request.getUri(),
                            primaryKey.toString()));

                    // Keys equal to a helper suffix such as stats would collide with helper paths,
                    // so they are rejected.
                    if (keyIsReservedSuffix(key)) {
                        String errMsg = String.format(ERR_RESERVED_SUFFIX, key);
                        request.fail(new IllegalArgumentException(errMsg));
                        return;
                    }
                }

                request.setBody(postedState);
                break;
            case PUT:
                // A PUT to the root is either one item named by the key in its body or a full
                // collection replacement with an items array.
                String itemId = getItemIdFromRequest(request);
                if (itemId == null) {
                    // we don't support states where the collection has fields
                    // aside from the items array. If this is a PUT to the
                    // root, it is for a collection
                    JsonElement parsedBody = request.getParsedBody();
                    // Non-object bodies fail before any body parsing.
                    if (!parsedBody.isJsonObject()) {
                        request.fail(new IllegalArgumentException("PUT to collection must have a body"));
                        return;
                    } else {

                        JsonObject parsedBodyObject = parsedBody.getAsJsonObject();
                        @SuppressWarnings("unchecked")
                        Object rawPkValue = getPrimaryKeySafe(request.getTypedBody(this.itemClass));
                        // if either we have pk or body is not a collection
                        // put, assume we are putting a resource
                        if (rawPkValue != null || !parsedBodyObject.has("items")) {
                            if (rawPkValue == null) {
                                request.fail(new IllegalArgumentException(
                                        "PUT to collection must have either items or primary key present"));
                                return;
                            }
                            itemId = rawPkValue.toString();
                        } else {
                            // Collection PUT: leaves key null and is handled in
                            // callDerivedRestMethod.
                            break;
                        }
                    }
                }
                // The 404 is decided from the key cache alone, before storage is read.
                if (this.isKeyCacheEnabled && !this.keyCache.containsPrimaryKey(itemId)) {
                    updateRelativeStat(STAT_NAME_CACHE_HITS, 1.0);
                    request.setStatusCode(404);
                    request.fail(new IllegalArgumentException("item not found at " + request.getUri().getPath()));
                    doNotDispatchRequest(request, itemId);
                    return;
                }
                // Adds the id to the URI when it came from the body, so later steps see an item
                // URI; this is a substring test on the path.
                if (!request.getUri().getPath().contains(itemId)) {
                    request.setUri(RestHelper.extendUriSafe(request.getUri(), itemId));
                }
                key = itemId;
                break;
            case PATCH:
                String patchId = getItemIdFromRequest(request);
                // PATCH only applies to a single item.
                if (patchId == null) {
                    request.fail(new IllegalArgumentException("PATCH to collection not supported"));
                    return;
                }
                if (this.isKeyCacheEnabled && !this.keyCache.containsPrimaryKey(patchId)) {
                    updateRelativeStat(STAT_NAME_CACHE_HITS, 1.0);
                    request.setStatusCode(404);
                    request.fail(new IllegalArgumentException("item not found at " + request.getUri().getPath()));
                    doNotDispatchRequest(request, patchId);
                    return;
                }
                if (!request.getUri().getPath().contains(patchId)) {
                    request.setUri(RestHelper.extendUriSafe(request.getUri(), patchId));
                }
                key = patchId;
                break;
            case DELETE:
                // Stats DELETEs go straight to the stats worker.
                if (isStatsRequest(request)) {
                    getStatsWorker().onDeleteStats(request);
                    return;
                }

                String deleteId = getItemIdFromRequest(request);
                if (deleteId == null) {
                    // An empty body on the root means delete every item, handled later by
                    // onDeleteForCollection.
                    if (request.isBodyEmpty()) {
                        break;
                    }

                    JsonElement parsedBody = request.getParsedBody();
                    if (!parsedBody.isJsonObject()) {
                        request.fail(new IllegalArgumentException("Invalid JSON for collection delete"));
                        return;
                    }
                    @SuppressWarnings("unchecked")
                    Object rawPkValue = getPrimaryKeySafe(request.getTypedBody(this.itemClass));
                    // Like PUT, a body with a key, or one without items, names a single item whose
                    // URI is built from the key.
                    if (rawPkValue != null || !parsedBody.getAsJsonObject().has("items")) {
                        if (rawPkValue == null) {
                            request.fail(new IllegalArgumentException(
                                    "DELETE to collection must have an item with primary key present"));
                            return;
                        }
                        deleteId = rawPkValue.toString();
                        URI itemDeleteUri = RestHelper.extendUriSafe(request.getUri(), deleteId);
                        if (itemDeleteUri == null) {
                            request.fail(new IllegalArgumentException("could not create item uri"));
                            return;
                        }
                        request.setUri(itemDeleteUri);
                    } else {
                        // An items array deletes each listed item through the same step-by-step
                        // path as a collection PUT.
                        JsonArray itemsArray = parsedBody.getAsJsonObject().get("items").getAsJsonArray();
                        if (itemsArray.size() == 0) {
                            request.fail(new IllegalArgumentException(
                                            "DELETE to root collection uris with items array must contain at least 1 item to delete"));
                            return;
                        }

                        // A difference result with only deletions, so processPutDifferenceResult
                        // runs DELETING, then finds UPDATING and POSTING empty and completes.
                        RestWorkerStateDifferenceResult fakeDifference = new RestWorkerStateDifferenceResult();
                        fakeDifference.itemsDeleted = new ArrayList<Object>();
                        fakeDifference.itemsAdded = new ArrayList<Object>();
                        fakeDifference.itemsChanged = new ArrayList<Object>();
                        fakeDifference.itemsChangedFrom = new ArrayList<Object>();
                        Iterator<JsonElement> it = itemsArray.iterator();
                        while(it.hasNext()) {
                            fakeDifference.itemsDeleted.add(it.next());
                        }
                        // Allows one operation timeout per thousand items, at least one: 2,500
                        // items give 2,500/1000 + 1 = 3.
                        adjustRequestExpirationByFactor(request,
                                Math.max(1, fakeDifference.itemsDeleted.size() / 1000 + 1));
                        processPutDifferenceResult(fakeDifference, request, PutProcessingStage.DELETING,
                                fakeDifference.itemsDeleted.iterator());
                        return;
                    }
                }

                // Item DELETE of an unknown id fails with 404 from the key cache.
                if (this.isKeyCacheEnabled && !this.keyCache.containsPrimaryKey(deleteId)) {
                    updateRelativeStat(STAT_NAME_CACHE_HITS, 1.0);
                    request.setStatusCode(404);
                    request.fail(new IllegalArgumentException("item not found at " + request.getUri().getPath()));
                    doNotDispatchRequest(request, deleteId);
                    return;
                }
                key = deleteId;
                break;
            default:
                break;
        }

        dispatchOrQueue(request, key);
    }

    /**
     * Unsynchronized workers schedule right away; synchronized ones schedule only when the base
     * class reports the key can run now.
     */
    private void dispatchOrQueue(RestOperation request, String key) {
        if (!isSynchronized() || super.dispatchOrQueueSynchronized(request, key)) {
            super.scheduleRequestProcessing(request);
        }
    }

    @Override
    protected void callDerivedRestMethod(final RestOperation request, RestMethod method, boolean hasParameters) {
        switch (method) {
            case GET:
                if (hasParameters) {
                    onQuery(request);
                } else {
                    onGet(request);
                }
                break;
            case POST:
                @SuppressWarnings("unchecked")
                final T postedState = getStateFromRequest(request);
                // POSTing items from a collection PUT have their selfLink cleared, so they get
                // key, selfLink, kind and timestamp here.
                if (postedState.selfLink == null) {
                    // Only update metadata if not already set
                    boolean generatePrimaryKey = false;
                    Object primaryKey = getPrimaryKeySafe(postedState);
                    if (primaryKey == null || primaryKey.toString().equals("")) {
                        generatePrimaryKey = true;
                        generateNaturalKeys(postedState);
                    }

                    if (generatePrimaryKey) {
                        generatePrimaryKey(postedState);
                        // get the primary key again in case it changed
                        primaryKey = getPrimaryKeySafe(postedState);
                    }

                    if (primaryKey != null) {
                        postedState.selfLink = makePublicUri(RestHelper.extendUriSafe(request.getUri(),
                                primaryKey.toString()));
                    }
                    postedState.kind = getItemKind();
                    postedState.lastUpdateMicros = RestHelper.getNowMicrosUtc();
                    request.setBody(postedState);
                }
                onPost(request);
                break;
            case PUT:
                @SuppressWarnings("unchecked")
                final T puttedState = getStateFromRequest(request);
                String itemId = getItemIdFromRequest(request);
                // Root PUT: an item named in the body or a collection replacement.
                if (itemId == null) {
                    // we don't support states where the collection has fields
                    // aside from the items array. If this is a PUT to the
                    // root, it is for a collection
                    JsonElement parsedBody = request.getParsedBody();
                    JsonObject parsedBodyObject = parsedBody.getAsJsonObject();
                    @SuppressWarnings("unchecked")
                    Object rawPkValue = getPrimaryKeySafe(request.getTypedBody(this.itemClass));
                    if (rawPkValue != null || !parsedBodyObject.has("items")) {
                        itemId = rawPkValue.toString();
                    } else {
                        // skipDeletes keeps stored items that are missing from the body.
                        boolean skipDeletes = parsedBodyObject.has("skipDeletes")
                                && parsedBodyObject.get("skipDeletes").getAsBoolean();
                        // The collection generation is only enforced when the body asks for it and
                        // carries a nonzero generation; body 5 against collection 6 fails with
                        // "Invalid generation 5, expected 6".
                        boolean enforceGeneration = puttedState.generation != 0
                                && parsedBodyObject.has("enforceCollectionLevelGeneration")
                                && parsedBodyObject.get("enforceCollectionLevelGeneration").getAsBoolean();
                        // if we have generation and we're enforcing it and it is mismatched
                        // with the collection, fail
                        if (enforceGeneration && puttedState.generation != this.state.generation) {
                            request.fail(new IllegalStateException(String.format("Invalid generation %d, expected %d",
                                    puttedState.generation, this.state.generation)));
                            return;
                        }
                        onPutForCollection(request, skipDeletes);
                        return;
                    }
                }
                puttedState.kind = getItemKind();
                // The selfLink is built from the worker URI and the id, not the request URI.
                puttedState.selfLink = makePublicUri(RestHelper.extendUriSafe(getUri(), itemId));
                puttedState.lastUpdateMicros = RestHelper.getNowMicrosUtc();
                // The stored item is loaded so callDerivedPutMethod can compare generations and
                // keep the stored key.
                loadChildResourceState(itemId, new RestRequestCompletion() {
                    @Override
                    public void completed(RestOperation operation) {
                        @SuppressWarnings("unchecked")
                        T storageRequestState = getStateFromRequest(operation);
                        RestCollectionWorker.this.callDerivedPutMethod(request, puttedState, storageRequestState);
                    }

                    @Override
                    public void failed(Exception ex, RestOperation operation) {
                        request.fail(ex);
                    }
                });
                break;
            case PATCH:
                final String patchId = getItemIdFromRequest(request);
                @SuppressWarnings("unchecked")
                final T patchState = getStateFromRequest(request);
                loadChildResourceState(patchId, new RestRequestCompletion() {
                    @Override
                    public void completed(RestOperation operation) {
                        @SuppressWarnings("unchecked")
                        T storageRequestState = getStateFromRequest(operation);
                        // Merges the raw JSON of the stored item and the patch, so only fields
                        // present in the patch change.
                        T mergedItem = RestCollectionWorker.this.getMergedItem(operation.getParsedBody(),
                                request.getParsedBody());
                        RestCollectionWorker.this.callDerivedPatchMethod(request, patchState, storageRequestState,
                                mergedItem);
                    }

                    @Override
                    public void failed(Exception ex, RestOperation operation) {
                        request.fail(ex);
                    }
                });
                break;
            case DELETE:
                String deleteId = getItemIdFromRequest(request);
                boolean itemBodySent = false;
                // Root DELETE: an empty body deletes everything; otherwise the body must name the
                // item.
                if (deleteId == null) {
                    // a DELETE to the collection root with an empty body
                    // deletes all items; otherwise the body names the item
                    if (request.isBodyEmpty()) {
                        onDeleteForCollection(request);
                        return;
                    }
                    itemBodySent = true;
                }
                try {
                    // A body that parses into an item with a key is used as the item to delete;
                    // parsing failures fall back to loading by id.
                    if (request.getContentLength() != 0 && request.getParsedBody().isJsonObject()) {
                        @SuppressWarnings("unchecked")
                        T itemBody = request.getTypedBody(this.itemClass);
                        deleteId = getPrimaryKeySafe(itemBody).toString();
                        itemBodySent = itemBody != null && deleteId != null;
                    }
                } catch (Exception e) {
                    // the body is not an item of our item class
                    itemBodySent = false;
                }
                if (itemBodySent) {
                    if (!request.getUri().getPath().contains(deleteId)) {
                        request.setUri(RestHelper.extendUriSafe(request.getUri(), deleteId));
                    }
                    @SuppressWarnings("unchecked")
                    T state = getStateFromRequest(request);
                    // Natural keys are regenerated so key cache removal finds the item's natural
                    // key entries.
                    generateNaturalKeys(state);
                    request.setBody(state);
                    onDelete(request);
                    break;
                }

                // Without an item body, the stored item becomes the body so completeDelete and the
                // key cache see its full state.
                loadChildResourceState(deleteId, new RestRequestCompletion() {
                    @Override
                    public void completed(RestOperation loadRequest) {
                        request.setBody(loadRequest.getBodyAsString());
                        @SuppressWarnings("unchecked")
                        T itemBody = request.getTypedBody(RestCollectionWorker.this.itemClass);
                        String itemId = getPrimaryKeySafe(itemBody).toString();
                        if (!request.getUri().getPath().contains(itemId)) {
                            request.setUri(RestHelper.extendUriSafe(request.getUri(), itemId));
                        }
                        onDelete(request);
                    }

                    @Override
                    public void failed(Exception ex, RestOperation loadRequest) {
                        request.fail(ex);
                    }
                });
                break;
            default:
                request.fail(new UnsupportedOperationException());
                break;
        }
    }

    /**
     * Attempts to generate a primary key using a UUID as a primary key.
     *
     * @param postedState The client state from the POST request.
     */
    protected void generatePrimaryKey(T postedState) {
        if (this.primaryKeyField.getType() == UUID.class) {
            try {
                UUID primaryKey = UUID.randomUUID();
                this.primaryKeyField.set(postedState, primaryKey);
            } catch (IllegalAccessException e) {
                getLogger().severe("could not set primary key");
            }
        } else {
            throw new IllegalArgumentException("primary key was not set and cannot be generated");
        }
    }

    /**
     * Merge without a generation bump, converting both items to JSON first.
     */
    protected T getMergedItem(T storageItem, T clientPatch) {
        return this.getMergedItem(new JsonWrapper(storageItem).getJsonElement(),
                new JsonWrapper(clientPatch).getJsonElement());
    }

    /**
     * The merged JSON is parsed back into the item class.
     */
    protected T getMergedItem(JsonElement storageItem, JsonElement clientPatch) {
        return RestOperation.fromJson(getMergedItemAsParsedJson(storageItem, clientPatch, false),
                this.itemClass);
    }

    /**
     * Copies each patch field over the stored JSON, except selfLink, kind and the primary key, and
     * returns the changed stored object. A patch generation of 0 is dropped, so the stored
     * generation stays. With incrementGeneration the merged generation is raised by one (merged 4
     * gives 5) and lastUpdateMicros is reset; it throws when a nonzero client generation differs
     * from the merged one.
     */
    protected JsonElement getMergedItemAsParsedJson(JsonElement storageItem, JsonElement clientPatch,
            boolean incrementGeneration) {
        JsonObject clientPatchJson = clientPatch.getAsJsonObject();
        JsonObject storageItemJson = storageItem.getAsJsonObject();
        Long clientGeneration = null;
        if (clientPatchJson.has("generation")) {
            long gen = clientPatchJson.get("generation").getAsLong();
            // a generation of 0 means the client generation is not
            // checked against the stored one
            if (gen == 0) {
                // Removing it from the patch object means the loop below leaves the stored
                // generation in place.
                clientPatchJson.remove("generation");
            } else {
                clientGeneration = Long.valueOf(gen);
            }
        }

        for (Entry<String, JsonElement> entry : clientPatchJson.entrySet()) {
            String fieldName = entry.getKey();
            if (fieldName.equals("selfLink")) {
                continue;
            }
            if (fieldName.equals("kind")) {
                continue;
            }
            if (fieldName.equals(this.primaryKeyField.getName())) {
                continue;
            }
            if (storageItemJson.has(fieldName)) {
                storageItemJson.remove(fieldName);
            }
            storageItemJson.add(fieldName, entry.getValue());
        }

        if (incrementGeneration) {
            // Read after the loop, so a nonzero patch generation has already replaced the stored
            // value here.
            long storageGen = storageItemJson.get("generation").getAsLong();
            if (clientGeneration != null && clientGeneration.longValue() != storageGen) {
                throw new IllegalStateException(String.format(
                        "Invalid generation %d, expected %d",
                        clientGeneration, storageGen));
            }
            storageItemJson.remove("generation");
            storageItemJson.addProperty("generation", ++storageGen);
            storageItemJson.remove("lastUpdateMicros");
            storageItemJson.addProperty("lastUpdateMicros", RestHelper.getNowMicrosUtc());
        }
        return storageItemJson;
    }

    /**
     * Assigns the stored primary key to an item that is PUT to this collection. The primary key cannot be changed.
     *
     * @param storageItem The item representing the current state stored under this self link.
     * @param puttedItem The item put to this collection.
     */
    void setPrimaryKeyFromStoredItem(T storageItem, T puttedItem) {
        Object puttedPrimaryKey = getPrimaryKeySafe(puttedItem);
        Object storagePrimaryKey = getPrimaryKeySafe(storageItem);

        setPrimaryKeySafe(puttedItem, storagePrimaryKey);
        if (puttedPrimaryKey != null && !puttedPrimaryKey.equals(storagePrimaryKey)) {
            getLogger().fine(
                    String.format("attempt to change primary key %s rejected", this.primaryKeyField.getName()));
        }
    }

    /**
     * Safely get the value of the primary key of a specified item.
     *
     * @param item A POJO item derived from RestWorkerState.
     * @return The corresponding primary key field value.
     */
    Object getPrimaryKeySafe(T item) {
        Object pkValue = null;
        try {
            pkValue = this.primaryKeyField.get(item);
        } catch (IllegalAccessException e) {
            getLogger().log(Level.SEVERE, "can't get field " + this.primaryKeyField.getName(), e);
        }
        return pkValue;
    }

    /**
     * Safely set the primary key of a specified item.
     *
     * @param item A POJO item derived from RestWorkerState.
     * @param val The value to set the corresponding primary key field to.
     */
    void setPrimaryKeySafe(T item, Object val) {
        try {
            this.primaryKeyField.set(item, val);
        } catch (IllegalAccessException e) {
            getLogger().log(Level.SEVERE, "can't get field " + this.primaryKeyField.getName(), e);
        }
    }

    /**
     * Common method to copy the members of RestWorkerState after duplicating a collection worker state.
     *
     * @param from The collection state we are copying from.
     * @param to The collection state we are copying to.
     */
    void copyRestWorkerStateFields(V from, V to) {
        to.selfLink = from.selfLink;
        to.generation = from.generation;
        to.kind = from.kind;
        to.lastUpdateMicros = from.lastUpdateMicros;
    }

    /**
     * Generates keys that uniquely identifies the item for example: for a user object, natural key could be name (this
     * needs to be unique, so cannot be used as pk)
     *
     * @param state
     */
    public void generateNaturalKeys(T state) {
    }

    @Override
    public void onPost(RestOperation request) {
        // behavior is equivalent to completePost(request, false)
        completePost(request, false);
    }

    /**
     * Completes with the onPostCompleted callback, which a subclass must override since the
     * default fails the request.
     */
    public void completePost(RestOperation request) {
        completePost(request, true);
    }

    /**
     * Completes a POST to this collection: checks the key cache for duplicates, then stores (if persisted) and
     * indexes the posted item.
     *
     * @param callbackRequested If true, onPostCompleted is called once the item has been stored.
     */
    public void completePost(final RestOperation request, boolean callbackRequested) {
        @SuppressWarnings("unchecked")
        final T postedState = getStateFromRequest(request);
        Object rawPk = getPrimaryKeySafe(postedState);
        if (rawPk == null) {
            request.fail(new IllegalStateException(ERR_NULL_PRIMARY_KEY));
            return;
        }

        if (this.isKeyCacheEnabled) {
            synchronized (this.keyCache) {
                if (this.keyCache.contains(postedState)) {
                    request.fail(new IllegalArgumentException(getDuplicateKeyPostError(postedState)));
                    return;
                }

                this.keyCache.put(postedState);
            }
        }

        // Persisted workers save first and index in the completion; others only index.
        if (isPersisted()) {
            handlePostEvent(request, ModifyEvent.save, callbackRequested);
        } else {
            handlePostEvent(request, ModifyEvent.index, callbackRequested);
        }
    }

    /**
     * The parent's public URI extended by the subcol segment and the key, so one parent keeps one
     * entry per item.
     */
    private String getReferenceLinkIndexItemKey(String pk) {
        return RestHelper
                .extendUriSafe(RestHelper.makePublicUri(this.parentCollection), SUBCOLLECTION_PATH, pk).toString();
    }

    /**
     * An index document at the key above whose selfLink is the parent and whose forward reference
     * is the item's public URI.
     */
    private IndexWorkerRequest.Item makeReferenceLinkIndexItem(String pk) {
        URI itemUri = RestHelper.extendUriSafe(getUri(), pk);
        ForwardReferenceIndexItem forwardRef = new ForwardReferenceIndexItem();
        forwardRef.selfLink = RestHelper.makePublicUri(this.parentCollection);
        forwardRef.forwardReference = new RestReference();
        forwardRef.forwardReference.link = RestHelper.makePublicUri(itemUri);
        return new IndexWorkerRequest.Item(getReferenceLinkIndexItemKey(pk), forwardRef);
    }

    /**
     * Handles post events (storing to the gcw or indexing the changes).
     *
     * @param request The reference to the request.
     * @param event The event (storing data or indexing it).
     */
    private void handlePostEvent(final RestOperation request, ModifyEvent event, final boolean callbackRequested) {
        @SuppressWarnings("unchecked")
        final T postedState = getStateFromRequest(request);
        final String itemId = getPrimaryKeySafe(postedState).toString();

        switch (event) {
            case save:
                RestRequestCompletion gcwCompletion = new RestRequestCompletion() {
                    @Override
                    public void completed(RestOperation storageRequest) {
                        // Without a callback the storage generation is applied here; with one it
                        // was already applied before onPostCompleted.
                        if (!callbackRequested) {
                            RestCollectionWorker.this.updatePostWithStorageResponse(
                                    request, postedState, storageRequest);
                        }

                        if (RestCollectionWorker.this.itemSuffixesEnabled) {
                            RestWorkerHelperMisc statsWorker = RestCollectionWorker.this.getStatsWorker();
                            if (statsWorker != null) {
                                statsWorker.addItemStat(itemId);
                            }
                        }

                        // Role updates run only after the item is stored, so permissions never
                        // point at an item that failed to save.
                        updateFineGrainedPermissions(request, postedState);
                        RestCollectionWorker.this.handlePostEvent(request, ModifyEvent.index, callbackRequested);
                    }

                    @Override
                    public void failed(Exception ex, RestOperation storageRequest) {
                        RestCollectionWorker.this.removeFromKeyCacheIfEnabled(postedState);
                        request.fail(ex);
                    }
                };
                if (callbackRequested) {
                    // The nested completion continues with the GCW completion
                    // once the derived class completes or fails this request
                    request.nestCompletion(gcwCompletion);

                    saveState(postedState, new RestRequestCompletion() {
                        @Override
                        public void completed(RestOperation storageRequest) {
                            RestCollectionWorker.this.updatePostWithStorageResponse(
                                    request, postedState, storageRequest);
                            RestCollectionWorker.this.onPostCompleted(request);
                        }

                        @Override
                        public void failed(Exception ex, RestOperation operation) {
                            RestCollectionWorker.this.removeFromKeyCacheIfEnabled(postedState);
                            request.fail(ex);
                        }
                    });
                } else {
                    // Under eventual consistency the client is answered before storage finishes;
                    // any later failure only removes the cache entry.
                    if (!isEagerConsistencyRequired(request)) {
                        request.complete();
                    }
                    saveState(postedState, gcwCompletion);
                }
                break;
            case index:
                completeOperation(request, postedState, this.state, isPersisted(), false, false);
                if (!isIndexed()) {
                    // With no indexing, the request is completed here unless a nested completion
                    // will do it.
                    completePostEventProcessing(request);
                    return;
                }
                IndexWorkerRequest indexRequest = new IndexWorkerRequest();
                indexRequest.items.add(new IndexWorkerRequest.Item(postedState.selfLink.toString(), postedState));
                indexRequest.items.add(new IndexWorkerRequest.Item(this.state.selfLink.toString(), this.state));
                if (this.parentCollection != null) {
                    indexRequest.items.add(makeReferenceLinkIndexItem(itemId));
                }
                indexCreateOrReplaceItem(indexRequest, new RestRequestCompletion() {
                    @Override
                    public void completed(RestOperation operation) {
                        RestCollectionWorker.this.completePostEventProcessing(request);
                    }

                    @Override
                    public void failed(Exception ex, RestOperation operation) {
                        request.fail(ex);
                    }
                });

                break;
            default:
                break;
        }
    }

    /**
     * Storage may assign a different generation; the posted item and the response body take it and
     * the key cache is updated.
     */
    private void updatePostWithStorageResponse(RestOperation postRequest, T postedState,
            RestOperation storageRequest) {
        StorageItemState storageItem = storageRequest.getTypedBody(StorageItemState.class);
        if (storageItem.generation != postedState.generation) {
            postedState.generation = storageItem.generation;
            postRequest.setBody(postedState);
            putToKeyCacheIfEnabled(postedState);
        }
    }

    /**
     * True when the request is coordinated or the worker is eagerly consistent (the constructor
     * default); only false lets operations complete before storage.
     */
    private boolean isEagerConsistencyRequired(RestOperation request) {
        if (request.getCoordinationId() == null && !super.isEagerlyConsistent()) {
            return false;
        }
        return true;
    }

    /**
     * For eventual consistency, updates the key cache for POST and DELETE and completes the
     * request at once; PUT and PATCH pass null, so only completion happens.
     */
    private void completeOperationAndUpdateKeyCacheNowIfEventualConsistency(T postedState, RestOperation request) {
        if (isEagerConsistencyRequired(request)) {
            return;
        }

        if (postedState != null && this.isKeyCacheEnabled) {
            if (request.getMethod() == RestMethod.POST) {
                this.keyCache.put(postedState);
            }

            if (request.getMethod() == RestMethod.DELETE) {
                this.keyCache.remove(postedState);
            }
        }

        request.complete();
    }

    /**
     * A count above zero means a nested completion exists and the derived callback completes the
     * request.
     */
    public void completePostEventProcessing(RestOperation request) {
        if (request.getCompletionCount() == 0) {
            // if the completion count is > 0 that means a callback has been
            // requested, and we complete this Post request after the callback
            // has been completed
            request.complete();
        }
    }

    /**
     * Called when a new item has been posted (persisted) to this collection.
     *
     * @param request Contains the state for the POSTed item.
     */
    public void onPostCompleted(RestOperation request) {
        request.fail(new UnsupportedOperationException("onPostCompleted Not implemented"));
    }

    /**
     * The collection root loads every stored child; an item URI loads that one item, with 404
     * passed for a missing item.
     */
    @Override
    public void onGet(RestOperation request) {
        String itemId = null;
        itemId = getItemIdFromRequest(request);
        if (itemId == null) {
            loadChildValues(new RestCollectionItemsLoadedCompletion(request, itemId, this));
        } else {
            RestCollectionItemsLoadedCompletion completion = new RestCollectionItemsLoadedCompletion(request,
                    itemId, 404, this);
            loadChildResourceState(itemId, completion);
        }
    }

    /**
     * Returns true when the request was answered here. Query strings are left to onQuery unless
     * the path ends in /stats, and helper paths take the item id from the first parsed collection
     * entry.
     */
    private boolean handleHelperRequest(RestOperation request) {
        String path = RestHelper.normalizeUriPathSuffix(request.getUri().getPath());
        final String itemId = getItemIdFromHelperRequest(request);
        boolean handled = true;
        boolean hasParameters = true;
        if (request.getUri().getRawQuery() == null || request.getUri().getRawQuery().isEmpty()) {
            hasParameters = false;
        }

        boolean isStatsRequest = path.endsWith("/stats");

        if (hasParameters && !isStatsRequest) {
            return false;
        } else if (isStatsRequest) {
            // Stats for an id the key cache does not hold fail with 404.
            if (this.isKeyCacheEnabled && !this.keyCache.containsPrimaryKey(itemId)) {
                request.setStatusCode(404);
                request.fail(new RestWorkerUriNotFoundException("item not present"));
                return handled;
            }

            if (hasParameters) {
                getStatsWorker().onQueryStats(request);
                return handled;
            } else {
                getStatsWorker().onGetStats(request);
            }
        } else if (path.endsWith("/presentation/default.js")) {
            // Presentation paths load the item first so the file reference can depend on the item
            // state.
            loadChildResourceState(itemId, new RestCollectionItemLoadedCompletion(request) {
                @Override
                public void processForward(RestOperation response) {
                    T itemState = RestCollectionWorker.this.getStateFromRequest(response);
                    RestReference ref = getPresentationScriptFileName(itemState);
                    getHelperWorker().getPresentationFromWorker(this.request, ref.link);
                }
            });
        } else if (path.endsWith("/presentation")) {
            loadChildResourceState(itemId, new RestCollectionItemLoadedCompletion(request) {
                @Override
                public void processForward(RestOperation response) {
                    T itemState = RestCollectionWorker.this.getStateFromRequest(response);
                    RestReference ref = getPresentationHtmlFileName(itemState);
                    getHelperWorker().getPresentationFromWorker(this.request, ref.link);
                }
            });
        } else if (path.endsWith("/example-stats")) {
            loadChildResourceState(itemId, new RestCollectionItemLoadedCompletion(request) {
                @Override
                public void processForward(RestOperation response) {
                    RestCollectionWorker.this.getStatsWorker().onGetExampleStats(this.request);
                }
            });
        } else {
            handled = false;
        }

        return handled;
    }

    /**
     * Matches by path suffix, for both collection and item stats.
     */
    public boolean isStatsRequest(RestOperation request) {
        return request.getUri().getPath().endsWith("/stats");
    }

    /**
     * Default ignores the item and points at a fixed file on the local downloads path; override
     * for per-item files.
     */
    protected RestReference getPresentationScriptFileName(T itemState) {
        URI uri = RestHelper.buildUri("https", "localhost", "mgmt",
                WellKnownPorts.FILE_TRANSFER_DOWNLOADS_WORKER_URI_PATH, getPresentationScriptFileName());
        return new RestReference(uri);
    }

    protected RestReference getPresentationHtmlFileName(T itemState) {
        URI uri = RestHelper.buildUri("https", "localhost", "mgmt",
                WellKnownPorts.FILE_TRANSFER_DOWNLOADS_WORKER_URI_PATH, getPresentationHtmlFileName());
        return new RestReference(uri);
    }

    @Override
    public void onQuery(final RestOperation request) {
        String itemId = getItemIdFromRequest(request);
        boolean isGenerationQuery = request.getParameters().containsKey("generation");
        if (isGenerationQuery && itemId == null) {
            request.fail(new UnsupportedOperationException("Generation query not supported on entire collection"));
            return;
        }
        if (isGenerationQuery) {
            long generation = 0;
            String generationParameter = request.getParameter("generation");
            try {
                generation = Long.parseLong(generationParameter);
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("can't parse " + generationParameter + ": " + ex);
            }

            // For /items/a?generation=3 this loads item a at generation 3, with 404 if absent.
            RestCollectionItemsLoadedCompletion itemsLoadedCompletion = new RestCollectionItemsLoadedCompletion(
                    request, itemId, 404, this);
            itemsLoadedCompletion.setIsSpecificGenerationQuery(true);
            loadItemWithGeneration(itemId, generation, itemsLoadedCompletion);
            return;
        }
        boolean isIndexingQuery = isIndexingRequest(request);
        if (isIndexingQuery && itemId != null) {
            request.fail(new UnsupportedOperationException("Indexing query not supported a resource"));
            return;
        }
        if (isIndexingQuery) {
            if (!isIndexed()) {
                request.fail(new UnsupportedOperationException("Indexing not enabled"));
                return;
            }
            String indexingPath = makeChildPath("/indexing");
            URI indexingUri = RestHelper.buildLocalUriSafe(getServer(), indexingPath);
            if (indexingUri == null) {
                request.fail(new URISyntaxException(indexingPath, "Could not build a URI from the child path."));
                return;
            }
            // A clone carries the query so the original request is only completed by the
            // loaded-items completion.
            RestOperation indexingRequest = (RestOperation) request.clone();
            indexingRequest.setCompletion(new RestCollectionItemsLoadedCompletion(request, itemId, this));
            // Parameters are flattened to name, value pairs; a=1&b=2 gives [a, 1, b, 2].
            List<String> params = new ArrayList<String>();
            for (String param : request.getParameters().keySet()) {
                params.add(param);
                params.add(request.getParameter(param));
            }

            try {
                indexingRequest.setUri(RestHelper.buildUriWithQuery(indexingUri,
                        params.toArray(new String[params.size()])));
            } catch (Exception ex) {
                throw new IllegalArgumentException(ex);
            }
            RestRequestSender.sendGet(indexingRequest);

        } else {
            onGet(request);
        }
    }

    /**
     * Copies the loaded body as a string without changing it; a hook subclasses may override.
     */
    public void setGetCollectionBody(RestOperation getRequest, RestOperation loadRequest) {
        getRequest.setBody(loadRequest.getBodyAsString());
    }

    @Override
    public void onDelete(RestOperation request) {
        completeDelete(request, false);
    }

    public void completeDelete(RestOperation request) {
        completeDelete(request, true);
    }

    /**
     * Completes a DELETE of an item: removes it from storage (if persisted) and from the index.
     *
     * @param callbackRequested If true, onDeleteCompleted is called once the item has been removed from storage.
     */
    public void completeDelete(RestOperation request, boolean callbackRequested) {
        if (isPersisted()) {
            handleDeleteEvent(request, ModifyEvent.save, callbackRequested);
        } else {
            handleDeleteEvent(request, ModifyEvent.index, callbackRequested);
        }
    }

    /**
     * Save stage deletes the stored item and runs the index stage from the completion; the index
     * stage removes stats, completes the operation and removes index entries. Any storage failure
     * is reported as 404 "item not found".
     */
    private void handleDeleteEvent(final RestOperation request, ModifyEvent event, final boolean callbackRequested) {
        final T postedItem = getStateFromRequest(request);
        final String itemId = getPrimaryKeySafe(postedItem).toString();

        switch (event) {
            case save:
                RestRequestCompletion gcwCompletion = new RestRequestCompletion() {
                    @Override
                    public void completed(RestOperation storageRequest) {
                        // With a callback, the cache entry was already removed before
                        // onDeleteCompleted.
                        if (!callbackRequested) {
                            RestCollectionWorker.this.removeFromKeyCacheIfEnabled(postedItem);
                        }
                        updateFineGrainedPermissions(request, postedItem);
                        RestCollectionWorker.this.handleDeleteEvent(request, ModifyEvent.index, callbackRequested);
                    }

                    @Override
                    public void failed(Exception ex, RestOperation storageRequest) {
                        request.setStatusCode(404);
                        request.fail(new IllegalArgumentException("item not found at " + request.getUri().getPath()));
                    }
                };
                if (callbackRequested) {
                    request.nestCompletion(gcwCompletion);

                    deleteItemFromStorage(itemId, new RestRequestCompletion() {
                        @Override
                        public void completed(RestOperation operation) {
                            RestCollectionWorker.this.removeFromKeyCacheIfEnabled(postedItem);
                            RestCollectionWorker.this.onDeleteCompleted(request);
                        }

                        @Override
                        public void failed(Exception ex, RestOperation operation) {
                            request.fail(ex);
                        }
                    });
                } else {
                    // Under eventual consistency the client is answered and the cache entry
                    // removed before storage deletes the item.
                    completeOperationAndUpdateKeyCacheNowIfEventualConsistency(postedItem, request);
                    deleteItemFromStorage(itemId, gcwCompletion);
                }
                break;
            case index:
                if (this.itemSuffixesEnabled) {
                    getStatsWorker().removeItemStat(getPrimaryKeySafe(postedItem).toString());
                }
                // The last argument is true only when no nested completion is pending.
                completeOperation(request, postedItem, this.state, isPersisted(), false,
                        request.getCompletionCount() == 0);
                if (!isIndexed()) {
                    return;
                }
                // The index entry is keyed by the public item URI, plus the forward reference when
                // there is a parent.
                URI deleteUri = makePublicUri(request.getUri());
                IndexWorkerRequest deleteRequest = new IndexWorkerRequest();
                deleteRequest.items.add(new IndexWorkerRequest.Item(deleteUri.toString()));
                if (this.parentCollection != null) {
                    deleteRequest.items.add(new IndexWorkerRequest.Item(getReferenceLinkIndexItemKey(itemId)));
                }
                indexDeleteItem(deleteRequest, new RestRequestCompletion() {
                    @Override
                    public void completed(RestOperation operation) {
                        // re-index the collection state once the item is removed
                        IndexWorkerRequest indexRequest = new IndexWorkerRequest();
                        indexRequest.items.add(new IndexWorkerRequest.Item(
                                RestCollectionWorker.this.state.selfLink.toString(), RestCollectionWorker.this.state));
                        RestCollectionWorker.this.indexCreateOrReplaceItem(indexRequest, new RestRequestCompletion() {
                            @Override
                            public void completed(RestOperation operation) {
                            }

                            @Override
                            public void failed(Exception ex, RestOperation operation) {
                                getLogger().warningFmt("indexCreateOrReplaceItem failed: %s", ex);
                            }
                        });
                    }

                    @Override
                    public void failed(Exception ex, RestOperation operation) {
                        getLogger().warningFmt("indexDeleteItem failed: %s", ex);
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Default fails, so subclasses using completeDelete(request) must override it.
     */
    public void onDeleteCompleted(RestOperation request) {
        request.fail(new UnsupportedOperationException("onDeleteCompleted Not implemented"));
    }

    @Override
    protected void onPatch(RestOperation request) {
        completePatch(request, false);
    }

    public void completePatch(RestOperation request) {
        completePatch(request, true);
    }

    /**
     * Completes a PATCH of an item: stores (if persisted) and indexes the merged item.
     *
     * @param callbackRequested If true, onPatchCompleted is called once the item has been stored.
     */
    public void completePatch(RestOperation request, boolean callbackRequested) {
        RestCollectionMergeResult<T> mergeResult = getMergeResultFromRequest(request);
        if (mergeResult.mergedState != null) {
            request.setBody(mergeResult.mergedState);
        }

        if (isPersisted()) {
            handlePatchEvent(request, ModifyEvent.save, callbackRequested);
        } else {
            handlePatchEvent(request, ModifyEvent.index, callbackRequested);
        }
    }

    /**
     * Save stage writes the merged body and runs the index stage from the completion; the index
     * stage needs a selfLink and writes the item and the collection state. The key cache gets the
     * item's new generation once storage succeeds.
     */
    private void handlePatchEvent(final RestOperation request, ModifyEvent event, final boolean callbackRequested) {
        switch (event) {
            case save:
                RestRequestCompletion gcwCompletion = new RestRequestCompletion() {
                    @Override
                    public void completed(RestOperation storageRequest) {
                        if (!callbackRequested) {
                            T patchState = RestCollectionWorker.this.getStateFromRequest(request);
                            RestCollectionWorker.this.putToKeyCacheIfEnabled(patchState);
                        }
                        RestCollectionWorker.this.handlePatchEvent(request, ModifyEvent.index, callbackRequested);
                    }

                    @Override
                    public void failed(Exception ex, RestOperation storageRequest) {
                        request.fail(ex);
                    }
                };
                if (callbackRequested) {
                    request.nestCompletion(gcwCompletion);

                    saveState(request.getParsedBody(), new RestRequestCompletion() {
                        @Override
                        public void completed(RestOperation operation) {
                            T patchState = RestCollectionWorker.this.getStateFromRequest(request);
                            RestCollectionWorker.this.putToKeyCacheIfEnabled(patchState);
                            RestCollectionWorker.this.onPatchCompleted(request);
                        }

                        @Override
                        public void failed(Exception ex, RestOperation operation) {
                            request.fail(ex);
                        }
                    });
                } else {
                    // Completes at once under eventual consistency; the cache is updated when
                    // storage completes.
                    completeOperationAndUpdateKeyCacheNowIfEventualConsistency(null, request);
                    saveState(request.getParsedBody(), gcwCompletion);
                }
                break;
            case index:
                T patchState = getStateFromRequest(request);
                // A merged item without a selfLink cannot be indexed, so the request fails.
                if (patchState.selfLink == null) {
                    request.fail(new IllegalArgumentException("null selfLink, not indexed"));
                    return;
                }
                completeOperation(request, getStateFromRequest(request), this.state, isPersisted(), false, false);
                if (!isIndexed()) {
                    if (request.getCompletionCount() == 0) {
                        request.complete();
                    }
                    return;
                }
                IndexWorkerRequest indexRequest = new IndexWorkerRequest();
                indexRequest.items.add(new IndexWorkerRequest.Item(patchState.selfLink.toString(), patchState));
                indexRequest.items.add(new IndexWorkerRequest.Item(this.state.selfLink.toString(), this.state));
                indexCreateOrReplaceItem(indexRequest, new RestRequestCompletion() {
                    @Override
                    public void completed(RestOperation operation) {
                        if (request.getCompletionCount() == 0) {
                            request.complete();
                        }
                    }

                    @Override
                    public void failed(Exception ex, RestOperation operation) {
                        request.fail(ex);
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Default fails, so subclasses using completePatch(request) must override it.
     */
    public void onPatchCompleted(RestOperation request) {
        request.fail(new UnsupportedOperationException("onPatchCompleted Not implemented"));
    }

    @Override
    protected void onPut(RestOperation request) {
        completePut(request, false);
    }

    public void completePut(RestOperation request) {
        completePut(request, true);
    }

    /**
     * Completes a PUT of an item: stores (if persisted) and indexes the put item.
     *
     * @param callbackRequested If true, onPutCompleted is called once the item has been stored.
     */
    public void completePut(RestOperation request, boolean callbackRequested) {
        if (isPersisted()) {
            handlePutEvent(request, ModifyEvent.save, callbackRequested);
        } else {
            handlePutEvent(request, ModifyEvent.index, callbackRequested);
        }
    }

    /**
     * Same save-then-index order as PATCH; the item goes to storage and the key cache is refreshed
     * with its new generation.
     */
    private void handlePutEvent(final RestOperation request, ModifyEvent event, final boolean callbackRequested) {
        switch (event) {
            case save:
                RestRequestCompletion gcwCompletion = new RestRequestCompletion() {
                    @Override
                    public void completed(RestOperation storageRequest) {
                        if (!callbackRequested) {
                            T putState = RestCollectionWorker.this.getStateFromRequest(request);
                            RestCollectionWorker.this.putToKeyCacheIfEnabled(putState);
                        }
                        RestCollectionWorker.this.handlePutEvent(request, ModifyEvent.index, callbackRequested);
                    }

                    @Override
                    public void failed(Exception ex, RestOperation storageRequest) {
                        request.fail(ex);
                    }
                };
                // With a callback, the parsed item is saved and onPutCompleted is called;
                // otherwise the parsed JSON body is saved.
                if (callbackRequested) {
                    T putState = getStateFromRequest(request);
                    request.nestCompletion(gcwCompletion);

                    saveState(putState, new RestRequestCompletion() {
                        @Override
                        public void completed(RestOperation operation) {
                            T putState = RestCollectionWorker.this.getStateFromRequest(request);
                            RestCollectionWorker.this.putToKeyCacheIfEnabled(putState);
                            RestCollectionWorker.this.onPutCompleted(request);
                        }

                        @Override
                        public void failed(Exception ex, RestOperation operation) {
                            request.fail(ex);
                        }
                    });
                } else {
                    completeOperationAndUpdateKeyCacheNowIfEventualConsistency(null, request);
                    saveState(request.getParsedBody(), gcwCompletion);
                }
                break;
            case index:
                completeOperation(request, getStateFromRequest(request), this.state, isPersisted(), false, false);
                if (!isIndexed()) {
                    if (request.getCompletionCount() == 0) {
                        request.complete();
                    }
                    return;
                }
                // Checked after completeOperation, so a missing selfLink fails the request only
                // for indexed workers.
                T putState = getStateFromRequest(request);
                if (putState.selfLink == null) {
                    request.fail(new IllegalArgumentException("null selfLink, not indexed"));
                    return;
                }
                IndexWorkerRequest indexRequest = new IndexWorkerRequest();
                indexRequest.items.add(new IndexWorkerRequest.Item(putState.selfLink.toString(), putState));
                indexRequest.items.add(new IndexWorkerRequest.Item(this.state.selfLink.toString(), this.state));
                indexCreateOrReplaceItem(indexRequest, new RestRequestCompletion() {
                    @Override
                    public void completed(RestOperation operation) {
                        if (request.getCompletionCount() == 0) {
                            request.complete();
                        }
                    }

                    @Override
                    public void failed(Exception ex, RestOperation operation) {
                        request.fail(ex);
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Default fails, so subclasses using completePut(request) must override it.
     */
    public void onPutCompleted(RestOperation request) {
        request.fail(new UnsupportedOperationException("onPutCompleted Not implemented"));
    }

    /**
     * Set to indicate whether full state is required on start or not. If true, the items loaded from storage on start
     * are passed to onStartCompleted.
     *
     * @param isFullStateRequiredOnStart Whether the loaded items are passed to onStartCompleted.
     */
    public void setFullStateRequiredOnStart(boolean isFullStateRequiredOnStart) {
        this.isFullStateRequiredOnStart = isFullStateRequiredOnStart;
    }

    /**
     * Gets value indicating whether full state is required on start or not.
     *
     * @return Flag indicating whether full state is required on start or not.
     */
    public boolean getIsFullStateRequiredOnStart() {
        return this.isFullStateRequiredOnStart;
    }

    /**
     * Sets a value indicating whether the key cache should be enabled for this collection. If set to false,
     * fullStateRequiredOnStart must also be set to false. This setting is true by default.
     *
     * @param isKeyCacheEnabled The value to set.
     */
    public void setKeyCacheEnabled(boolean isKeyCacheEnabled) {
        this.isKeyCacheEnabled = isKeyCacheEnabled;
    }

    /**
     * @see RestCollectionWorker#setKeyCacheEnabled(boolean)
     * @return The value of this property.
     */
    public final boolean getKeyCacheEnabled() {
        return this.isKeyCacheEnabled;
    }

    /**
     * Read on each duplicate POST, so it can change at run time.
     */
    public void setIdempotentPostEnabled(boolean isIdempotentPostEnabled) {
        this.isIdempotentPostEnabled = isIdempotentPostEnabled;
    }

    /**
     * Gets value indicating whether idempotent POST handling is enabled or not.
     *
     * @return Flag indicating whether idempotent POST handling is enabled or not.
     */
    public boolean getIsIdempotentPostEnabled() {
        return this.isIdempotentPostEnabled;
    }

    /**
     * Decides which fields the idempotent POST comparison ignores.
     */
    public void setIdempotentPostDifferencerParams(RestWorkerStateDifferencerParams differencerParams) {
        this.idempotentPostDifferencerParams = differencerParams;
    }

    public RestWorkerStateDifferencerParams getIdempotentPostDifferencerParams() {
        return this.idempotentPostDifferencerParams;
    }

    /**
     * @param itemSuffixesEnabled The itemSuffixesEnabled to set
     */
    public void setItemSuffixesEnabled(boolean itemSuffixesEnabled) {
        this.itemSuffixesEnabled = itemSuffixesEnabled;
    }

    /**
     * @return the itemSuffixesEnabled
     */
    public boolean getItemSuffixesEnabled() {
        return this.itemSuffixesEnabled;
    }

    /**
     * @return the uriTemplates
     */
    public List<String> getUriTemplates() {
        return this.uriTemplates;
    }

    /**
     * @param uriTemplates the uriTemplates to set
     */
    public void setUriTemplates(List<String> uriTemplates) {
        this.uriTemplates = uriTemplates;
    }

    /**
     * Returns the innermost item key found in the parsed collection entries of the request URI.
     *
     * @param request The request associated with this RestCollectionWorker
     * @return The item key, or null if the request URI does not address an item.
     */
    protected String getItemIdFromRequest(RestOperation request) {
        List<ParsedCollectionEntry> entries = request.getParsedCollectionEntries();
        if (entries == null || entries.size() == 0) {
            return null;
        }

        for (int i = entries.size() - 1; i >= 0; i--) {
            if (entries.get(i).entryKey != null) {
                // a subcollection itemId
                return entries.get(i).entryKey;
            }
        }

        return null;
    }

    /**
     * Only the first entry counts, so helper paths always refer to the top-level item.
     */
    protected String getItemIdFromHelperRequest(RestOperation request) {
        List<ParsedCollectionEntry> entries = request.getParsedCollectionEntries();
        if (entries == null || entries.size() == 0) {
            return null;
        }

        if (entries.get(0).entryKey != null) {
            return entries.get(0).entryKey;
        }

        return null;
    }

    /**
     * Safely creates a collection state.
     *
     * @return The corresponding state object.
     */
    @SuppressWarnings("unchecked")
    V createCollectionStateSafe() {
        try {
            return this.collectionClass.newInstance();
        } catch (Exception e) {
            getLogger().severe(RestHelper.throwableStackToString(e));
            return null;
        }
    }

    /**
     * Meant for POSTs and PUTs where the body has already been parsed. Tries to deserialize the body as the class's
     * generic type parameter.
     *
     * @param request The PUT or POST request.
     * @return The deserialized state.
     */
    protected final T getStateFromRequest(RestOperation request) {
        T deserializedState = null;
        if (request.getMethod() == RestMethod.PUT || request.getMethod() == RestMethod.PATCH) {
            // this is a merge result with {clientState, storageState, mergedState}
            // failure may land us in the next stage
            try {
                RestCollectionMergeResult<T> mergeResult = getMergeResultFromRequest(request);
                if (mergeResult.mergedState != null) {
                    deserializedState = mergeResult.mergedState;
                }
            } catch (IllegalArgumentException e) {
                // Ignore: failure to deserialize merge result; let the other
                // stuff happen
            }
        }
        if (null == deserializedState) {
            // not a merge result, let's continue
            try {
                deserializedState = request.getTypedBody(this.itemClass);
            } catch (Exception e) {
                request.setContentType("application/json");
                throw new IllegalArgumentException(ERR_INVALID_JSON_PREFIX + this.itemClass, e);
            }
        }
        if (null == deserializedState) {
            throw new IllegalArgumentException("JSON posted couldn't be deserialized to " + this.itemClass);
        }
        return deserializedState;
    }

    /**
     * Reads clientState, storageState and mergedState from the body; any parse error becomes
     * IllegalArgumentException, which getStateFromRequest uses to fall back.
     */
    protected final RestCollectionMergeResult<T> getMergeResultFromRequest(RestOperation request) {
        try {
            RestCollectionMergeResult<T> result = new RestCollectionMergeResult<T>();
            JsonElement element = new JsonParser().parse(request.getBodyAsString());
            JsonObject parsed = element.getAsJsonObject();
            JsonElement clientState = parsed.get("clientState");
            JsonElement storageState = parsed.get("storageState");
            JsonElement mergedState = parsed.get("mergedState");
            result.clientState = RestOperation.fromJson(clientState, this.itemClass);
            result.storageState = RestOperation.fromJson(storageState, this.itemClass);
            result.mergedState = RestOperation.fromJson(mergedState, this.itemClass);
            return result;

        } catch (Exception exc) {
            throw new IllegalArgumentException("Couldn't deserialize JSON to RestCollectionMergeResult", exc);
        }
    }

    /**
     * Fails the request and returns null when the generation is 0, so callers must check for null.
     */
    protected T getAndValidateStateForPut(RestOperation request) {
        @SuppressWarnings("unchecked")
        T putState = getStateFromRequest(request);

        if (putState.generation == 0) {
            request.fail(new IllegalArgumentException("Invalid generation: 0/empty"));
            return null;
        }
        return putState;
    }

    /**
     * Makes sure the request URI does not address an item.
     *
     * @param request The request to check.
     * @param errorMessage The message to fail with if there is an item Id in the request.
     * @return True if the request does not contain an item Id.
     */
    protected boolean validateNoItemId(RestOperation request, String errorMessage) {
        String itemId = getItemIdFromRequest(request);
        if (itemId != null) {
            request.fail(new UnsupportedOperationException(errorMessage));
            return false;
        }
        return true;
    }

    /**
     * Built from the URI path and item class, so two workers at different paths get different
     * kinds for the same class.
     */
    protected String makeItemKind() {
        return RestHelper.makeKind(makeKindPath(), this.itemClass);
    }

    protected String getItemKind() {
        if (this.itemKind != null) {
            return this.itemKind;
        }
        return makeItemKind();
    }

    protected String makeCollectionKind() {
        return RestHelper.makeKind(makeKindPath(), this.collectionClass);
    }

    protected String getCollectionKind() {
        if (this.collectionKind != null) {
            return this.collectionKind;
        }
        return makeCollectionKind();
    }

    /**
     * Creates the kind path for this instance.
     *
     * @return The kind path.
     */
    protected String makeKindPath() {
        return getUri().getPath();
    }

    /**
     * This value indicates the type of event: modifying the collection's gcw state or indexing the change.
     *
     */
    public enum ModifyEvent {
        save,
        index,
        load
    }

    /**
     * Index document linking a parent collection (selfLink) to one of its items.
     */
    static class ForwardReferenceIndexItem {
        public URI selfLink;
        public RestReference forwardReference;

        public static final String FIELD_NAME_FORWARD_REFERENCE = "forwardReference";
    }

    /**
     * Fills the natural key list in place and sets the primary key field from the same reflection
     * pass.
     */
    void initializePoJoFieldCaches() {
        this.naturalKeyFields = new ArrayList<Field>();
        this.primaryKeyField = ReflectionHelper.getPrimaryAndNaturalKeyFields(this.itemClass, this.naturalKeyFields);
    }

    @Override
    protected RestWorkerState getExampleState() {
        if (this.collectionClass == null) {
            getLogger().warning("providing null example because collectionClass is unknown");
            return null;
        }
        if (null != this.stateExample) {
            return this.stateExample;
        }
        GenericCollectionExampleState<T> example = makeExampleState();
        this.stateExample = example;
        return this.stateExample;
    }

    /**
     * Return an example state. The default tries to instantiate a GenericCollectionExampleState. You should override
     * this method to get a more meaningful example.
     *
     * @return An example state for the POST of this worker
     */
    @SuppressWarnings("unchecked")
    protected GenericCollectionExampleState<T> makeExampleState() {
        GenericCollectionExampleState<T> exampleState = new GenericCollectionExampleState<T>();
        exampleState.kind = getCollectionKind();
        exampleState.selfLink = RestHelper.extendUriSafe(getSelfLink(), "/example");
        exampleState.items = new ArrayList<T>();

        try {
            URI itemUri = RestHelper.extendUriSafe(exampleState.selfLink, EXAMPLE_ITEM_KEY);
            T item = (T) RestWorker.makeExampleState(this.itemClass, getItemKind(), itemUri);
            exampleState.items.add(item);
            exampleState.description = new RestWorkerStateDescription();

            List<Class<? extends Annotation>> annotationTypes = new ArrayList<Class<? extends Annotation>>();
            annotationTypes.add(RestWorkerStatePrimaryKey.class);
            annotationTypes.add(RestWorkerStateNaturalKey.class);
            Map<Class<?>, List<Field>> m = ReflectionHelper.getFieldsPerAnnotation(this.itemClass, annotationTypes);
            Field primaryKeyField = m.get(RestWorkerStatePrimaryKey.class).get(0);
            exampleState.description.primaryKeyPropertyName = primaryKeyField.getName();
            for (Field f : m.get(RestWorkerStateNaturalKey.class)) {
                exampleState.description.naturalKeyPropertyNames.add(f.getName());
            }

            if (primaryKeyField.getType().equals(UUID.class)) {
                exampleState.description.indexAllContentExclusionMap.add(primaryKeyField.getName());
            }
            return exampleState;
        } catch (Exception ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * @return the primaryKeyField
     */
    public Field getPrimaryKeyField() {
        return this.primaryKeyField;
    }

    /**
     * @return the naturalKeyFields
     */
    public List<Field> getNaturalKeyFields() {
        return this.naturalKeyFields;
    }

    /**
     * Get the error message associated with a duplicate key error. A virtual method to allow subclasses to customize
     * the error message.
     *
     * @param item The collection item causing the duplicate key error.
     * @return An error message describing the item causing the duplicate key error.
     */
    protected String getDuplicateKeyPostError(T item) {
        String naturalKey = getNaturalKeyFieldsDescription(item);
        if (null != naturalKey) {
            return String.format(ERR_DUPLICATE_KEY_FMT, naturalKey);
        }
        Object primaryKey = getPrimaryKeySafe(item);
        return String.format(ERR_DUPLICATE_KEY_FMT, primaryKey);
    }

    /**
     * Joins name : value pairs with commas, e.g. "name : a, port : 80"; unreadable fields are
     * skipped but their comma stays.
     */
    private String getNaturalKeyFieldsDescription(T item) {
        StringBuilder desc = new StringBuilder();
        for (int i = 0; i < this.naturalKeyFields.size(); i++) {
            Field f = this.naturalKeyFields.get(i);
            try {
                desc.append(String.format("%s : %s", f.getName(), f.get(item)));
            } catch (IllegalAccessException e) {
                /* do nothing */
            }
            if (i < this.naturalKeyFields.size() - 1) {
                desc.append(", ");
            }
        }
        return desc.toString();
    }

    /**
     * Sends modifying methods to their completeX; GET and other methods are ignored.
     */
    public void completeRequest(RestOperation request, boolean callbackRequested) {
        switch (request.getMethod()) {
            case POST:
                completePost(request, callbackRequested);
                break;
            case PUT:
                completePut(request, callbackRequested);
                break;
            case PATCH:
                completePatch(request, callbackRequested);
                break;
            case DELETE:
                completeDelete(request, callbackRequested);
                break;
            default:
                break;
        }
    }

    /**
     * Uses the callback form, so the matching onXCompleted must be overridden.
     */
    public void completeRequest(RestOperation request) {
        completeRequest(request, true);
    }

    /**
     * No-op when the key cache is disabled, since keyCache is then null.
     */
    private void putToKeyCacheIfEnabled(T item) {
        if (this.isKeyCacheEnabled) {
            this.keyCache.put(item);
        }
    }

    private void removeFromKeyCacheIfEnabled(T item) {
        if (this.isKeyCacheEnabled) {
            this.keyCache.remove(item);
        }
    }

    @Override
    public void onShutdown() {
        if (!isReplicated() || RestHelper.isShutdownInProgress()) {
            super.onShutdown();
            return;
        }

        URI publicUri = RestHelper.makePublicUri(getUri());
        RestResolverGroupEntry entry = new RestResolverGroupEntry();
        entry.groupName = "/mgmt/shared/collection-replicated";
        entry.references = new HashSet<RestReference>();
        entry.references.add(new RestReference(publicUri));
        RestOperation deleteToResolver = RestOperation.create()
                .setUri(WellKnownPorts.getGroupResolverWorkerUri())
                .setBody(entry);
        sendDelete(deleteToResolver);

        super.onShutdown();
    }

    /**
     * Uses the key cache only; throws when it is disabled.
     */
    protected Long getGenerationForChildKey(String itemId) throws IllegalStateException {
        if (!this.isKeyCacheEnabled) {
            throw new IllegalStateException("Cannot retrieve generation when key cache is disabled.");
        }

        return this.keyCache.getGenerationFromPrimaryKey(itemId);
    }

    /**
     * Item storage key is the collection storage key plus "/" and the id.
     */
    private String getChildKey(String itemId) {
        return getStorageKey() + "/" + itemId;
    }

    /**
     * Reads one item at a given generation from storage.
     */
    protected void loadItemWithGeneration(String itemId, long generation, RestRequestCompletion completion) {
        URI storageUri = WellKnownPorts.getStorageQueryUri(getChildKey(itemId),
                false, generation, getServer().getStorageUri());
        RestOperation get = RestOperation.create().setUri(storageUri).setCompletion(completion);
        sendGet(get);
    }

    /**
     * Queries storage under the collection key; used for the start load, full GETs and collection
     * PUT diffs.
     */
    protected void loadChildValues(RestRequestCompletion completion) {
        URI storageUri = WellKnownPorts.getStorageQueryUri(getStorageKey(),
                true, null, getServer().getStorageUri());
        RestOperation get = RestOperation.create().setUri(storageUri).setCompletion(completion);
        sendGet(get);
    }

    /**
     * Adds obliterate=true only when enabled, which setIsObliteratedOnDelete limits to persisted,
     * unreplicated workers.
     */
    protected void deleteItemFromStorage(String itemId, RestRequestCompletion deleteCompletion) {
        URI storageUri = WellKnownPorts.getStorageQueryUri(getChildKey(itemId),
                false, null, getServer().getStorageUri());
        if (getIsObliteratedOnDelete()) {
            storageUri = RestHelper.buildUriWithQuerySafe(storageUri, "obliterate", Boolean.TRUE.toString());
        }
        RestOperation delete = RestOperation.create().setUri(storageUri).setCompletion(deleteCompletion);
        sendDelete(delete);
    }

    @SuppressWarnings("unchecked")
    private void callDerivedPatchMethod(RestOperation request, T patchState, T storageRequestState, T mergedItem) {
        // throw if the generation doesn't match
        if (request.isRollbackRequest() ?
                mergedItem.generation < storageRequestState.generation :
                mergedItem.generation != storageRequestState.generation) {
            request.fail(new IllegalArgumentException(
                    String.format("Invalid generation. Need %s, received %s",
                            storageRequestState.generation, mergedItem.generation)));
            return;
        }

        mergedItem.generation += 1;
        mergedItem.lastUpdateMicros = RestHelper.getNowMicrosUtc();
        setPrimaryKeyFromStoredItem(storageRequestState, mergedItem);
        RestCollectionMergeResult<T> mergeResult = new RestCollectionMergeResult<T>();
        mergeResult.clientState = patchState;
        mergeResult.storageState = storageRequestState;
        mergeResult.mergedState = mergedItem;
        if (this.isKeyCacheEnabled && this.keyCache.containsConflictingNaturalKey(mergeResult.mergedState)) {
            request.fail(new IllegalArgumentException(String.format("natural key already in use: %s",
                    this.keyCache.getNaturalKey(mergeResult.mergedState))));
            return;
        }

        // onPatch receives the full merge result, which completePatch unpacks into the merged
        // item.
        request.setBody(mergeResult);
        onPatch(request);
    }

    @SuppressWarnings("unchecked")
    private void callDerivedPutMethod(RestOperation request, T puttedState, T storageRequestState) {
        // if the client isn't setting a generation, we set it for them
        if (puttedState.generation == 0) {
            puttedState.generation = storageRequestState.generation;
        }

        // throw if the generation doesn't match
        if (request.isRollbackRequest() ? puttedState.generation < storageRequestState.generation :
            puttedState.generation != storageRequestState.generation) {
            request.fail(new IllegalArgumentException(
                    String.format("Invalid generation. Need %s, received %s",
                            storageRequestState.generation, puttedState.generation)));
            return;
        }

        puttedState.generation += 1;
        setPrimaryKeyFromStoredItem(storageRequestState, puttedState);
        if (this.isKeyCacheEnabled && this.keyCache.containsConflictingNaturalKey(puttedState)) {
            request.fail(new IllegalArgumentException(String.format("natural key already in use: %s",
                    this.keyCache.getNaturalKey(puttedState))));
            return;
        }
        request.setBody(puttedState);
        onPut(request);

    }

    /**
     * UUID keys cannot equal a helper suffix, so only other key types are checked.
     */
    private boolean keyIsReservedSuffix(String key) {
        if (this.primaryKeyField.getType() == UUID.class) {
            return false;
        }
        for (String suffix : RestWorker.HELPER_URI_SUFFIXES) {
            if (key.equals(suffix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the dependencyAvailabilityTimeoutSeconds
     */
    public long getDependencyAvailabilityTimeoutSeconds() {
        return this.dependencyAvailabilityTimeoutSeconds;
    }

    /**
     * Sets the timeout to be used for dependency availability monitor. Can be modified through this setter if needed.
     *
     * @param dependencyAvailabilityTimeoutSeconds The timeout in seconds.
     */
    public void setDependencyAvailabilityTimeoutSeconds(long dependencyAvailabilityTimeoutSeconds) {
        this.dependencyAvailabilityTimeoutSeconds = dependencyAvailabilityTimeoutSeconds;
    }

    /**
     * Only POST and DELETE change permissions, and never for a request without a user or for the
     * default admin; the change runs through the role-based helper, and a thrown error fails the
     * request.
     */
    private void updateFineGrainedPermissions(RestOperation request, final T item) {
        if (!hasFineGrainedPermissions()) {
            return;
        }
        final RestMethod method = request.getMethod();
        if (!method.equals(RestMethod.POST) && !method.equals(RestMethod.DELETE)) {
            return;
        }

        final RestReference userReference = request.getAuthUserReference();
        if (userReference == null || userReference.link == null ||
                RolesWorker.getDefaultAdminReference().link.getPath().equals(userReference.link.getPath())) {

            return;
        }

        AuthzHelper.runUserActionBasedOnRole(super.getServer(),
                request.getAuthIdentityReferences(), null, new Runnable() {
            @Override
            public void run() {
                try {
                    updateFineGrainedPermissionsForUser(userReference, method, item);
                } catch (Exception ex) {
                    request.fail(ex);
                }
            }
        });
    }

    /**
     * Works on the user's default role. POST sends a new role object with only the name and the
     * added resources; DELETE first fetches the current role so the removal is sent with the whole
     * resource set. A failed fetch is only logged.
     */
    private void updateFineGrainedPermissionsForUser(final RestReference userReference,
                                                     final RestMethod method, final T item) throws Exception {
        // get the role for the user
        String defaultRoleName = UserRoleWorker.defaultRoleNameForUser(userReference);
        URI uri = super.buildLocalUri(WellKnownPorts.AUTHZ_ROLES_WORKER_URI_PATH, defaultRoleName);

        if (method.equals(RestMethod.POST)) {
            RolesWorkerState role = new RolesWorkerState();
            role.name = defaultRoleName;
            toggleFineGrainedPermissions(role, method, item.selfLink.getPath());
            return;
        }

        RestOperation op = RestOperation.create().setUri(uri).setCompletion(new RestRequestCompletion() {

            @Override
            public void completed(RestOperation operation) {
                toggleFineGrainedPermissions(operation.getTypedBody(RolesWorkerState.class),
                        method, item.selfLink.getPath());
            }

            @Override
            public void failed(Exception ex, RestOperation operation) {
                getLogger().warningFmt("Failed to retrieve (on %s) default role for user '%s': %s",
                        method.name(), userReference.link.toString(), RestHelper.throwableStackToString(ex));
            }
        });

        RestRequestSender.sendGet(op);
    }

    /**
     * POST adds the item path for each default method and sends a PATCH; DELETE removes those and
     * sends a PUT. The outcome is only logged, never reported to the original request.
     */
    private void toggleFineGrainedPermissions(RolesWorkerState role, final RestMethod method, final String itemPath) {
        URI uri = super.buildLocalUri(WellKnownPorts.AUTHZ_ROLES_WORKER_URI_PATH, role.name);

        if (role.resources == null) {
            role.resources = new HashSet<RoleResource>();
        }

        final Set<RoleResource> resources = role.resources;
        final RolesWorkerState finalRole = role;
        final RestMethod updateMethod;
        if (method.equals(RestMethod.POST)) {
            addFineGrainedPermissions(resources, itemPath);
            updateMethod = RestMethod.PATCH;
        } else if (method.equals(RestMethod.DELETE)) {
            removeFineGrainedPermissions(resources, itemPath);
            updateMethod = RestMethod.PUT;
        } else {
            return;
        }

        RestOperation op = RestOperation.create().setBody(finalRole).setMethod(updateMethod).setUri(uri)
                .setCompletion(new RestRequestCompletion() {

                    @Override
                    public void completed(RestOperation operation) {
                        getLogger().finestFmt(
                                "Successfully toggled (on %s) fine-grained permissions for role %s, resource '%s'",
                                method.name(), finalRole.name, itemPath);
                    }

                    @Override
                    public void failed(Exception ex, RestOperation operation) {
                        getLogger().severeFmt(
                                "Failed to toggle (on %s) fine-grained permissions for role '%s', resource '%s': %s",
                                method.name(), finalRole.name, itemPath, RestHelper.throwableStackToString(ex));
                    }

                });

        RestRequestSender.sendRequest(op);
    }

    /**
     * One RoleResource per default fine-grained method, all sharing the item path as mask.
     */
    void addFineGrainedPermissions(Set<RoleResource> resources, String resourceMask) {
        for (RestMethod method : UserRoleWorker.DEFAULT_FINE_GRAINED_PERMISSION_METHODS) {
            resources.add(new RoleResource(resourceMask, method));
        }
    }

    /**
     * Returns early unless the set contains a resource built from the mask with a null method;
     * then removes each entry with that mask and a default method.
     */
    void removeFineGrainedPermissions(Set<RoleResource> resources, String resourceMask) {
        RoleResource rr = new RoleResource(resourceMask, null);
        if (!resources.contains(rr)) {
            return;
        }

        Iterator<RoleResource> it = resources.iterator();
        while (it.hasNext()) {
            RoleResource r = it.next();
            if (resourceMask.equals(r.resourceMask) && UserRoleWorker.DEFAULT_FINE_GRAINED_PERMISSION_METHODS.contains(r.restMethod)) {
                it.remove();
            }
        }
    }

    /**
     * Delete-all is a collection PUT of an empty items list with deletes on, so every stored item
     * ends up in itemsDeleted.
     */
    protected void onDeleteForCollection(RestOperation request) {
        V collectionState = createCollectionStateSafe();
        collectionState.items = new ArrayList<T>();
        request.setBody(collectionState);
        onPutForCollection(request, false);
    }

    /**
     * Only before start; enabling needs persistence and no replication, and the constructor turns
     * replication on, so a subclass must call setReplicated(false) first.
     */
    public void setIsObliteratedOnDelete(boolean isObliteratedOnDelete) {
        if (isStarted()) {
            throw new IllegalStateException("Cannot change isObliteratedOnDelete when worker is started.");
        }
        if (isObliteratedOnDelete) {
            if (!isPersisted()) {
                throw new IllegalStateException(
                        "Cannot set setIsObliteratedOnDelete(true) when worker is not persisted.");
            }
            if (isReplicated()) {
                throw new IllegalStateException(
                        "Cannot set setIsObliteratedOnDelete(true) when worker is replicated, this info is needed by gossip.");
            }
        }
        this.isObliteratedOnDelete = isObliteratedOnDelete;
    }

    public boolean getIsObliteratedOnDelete() {
        return this.isObliteratedOnDelete;
    }

    /**
     * Stages of a collection PUT, always run in this order: deletions, then updates, then
     * additions.
     */
    enum PutProcessingStage {
        DELETING,
        UPDATING,
        POSTING
    }

    /**
     * Compares the PUT body with the stored children and applies the difference one item at a
     * time. The expiration grows with the cache size: 2,500 keys give a factor of 3. For UUID
     * keys, items without a key that match a stored natural key get that item's key, so they are
     * matched as changes instead of being posted as new items.
     */
    private void onPutForCollection(final RestOperation put, final boolean skipDeletes) {
        if (this.isKeyCacheEnabled) {
            int expirationFactor = Math.max(1, this.keyCache.getPrimaryKeysCount() / 1000 + 1);
            adjustRequestExpirationByFactor(put, expirationFactor);

            // missing primary keys are looked up from the natural keys
            if (this.primaryKeyField.getType() == UUID.class) {
                V collection = put.getTypedBody(this.collectionClass);
                boolean hasChanges = false;
                for (T item : collection.items) {
                    Object primaryKey = getPrimaryKeySafe(item);
                    if (primaryKey == null) {
                        String primaryKeyString = this.keyCache.getPrimaryKeyFromNatural(item);
                        if (primaryKeyString == null) {
                            continue;
                        }
                        primaryKey = UUID.fromString(primaryKeyString);
                        try {
                            this.setPrimaryKeySafe(item, primaryKey);
                            hasChanges = true;
                        } catch (IllegalArgumentException e) {
                            getLogger().severeFmt("Can't set primay key: %s",
                                    RestHelper.throwableStackToString(e));
                        }
                    }
                }
                if (hasChanges) {
                    put.setBody(collection);
                }
            }
        }
        loadChildValues(new RestRequestCompletion() {

            @Override
            public void completed(RestOperation operation) {
                // get a differencing of collection body to the loaded
                // collection
                RestWorkerStateDifferencerParams config = new RestWorkerStateDifferencerParams();
                config.isCollection = true;
                config.ignoreRestWorkerStateFields = true;
                config.primaryKeysPerProperty = new HashMap<>();
                config.primaryKeysPerProperty.put("items", RestCollectionWorker.this.primaryKeyField.getName());
                // drop the collection PUT options from the compared bodies
                config.fieldNamesToIgnore = Arrays.asList(
                        new String[] {
                                "enforceCollectionLevelGeneration",
                                "skipDeletes"
                        });
                RestWorkerStateDifferencer differ = RestWorkerStateDifferencer.create()
                        .setStateA(operation)
                        .setStateB(put)
                        .setParams(config);
                try {
                    RestWorkerStateDifferenceResult res = differ.start().getResult();

                    // with skipDeletes, items missing from the PUT body are
                    // kept, so the deleted items are dropped from the result
                    if (skipDeletes) {
                        res.itemsDeleted = new ArrayList<>();
                        if (res.itemsAdded.size() + res.itemsChanged.size() == 0) {
                            res.result = EqualityResult.EQUAL;
                        }
                    }

                    put.setCoordinatedTaskValidationDisabled(true);
                    // Nothing to change: the request completes with the difference result as body.
                    if (res.result == EqualityResult.EQUAL) {
                        put.setBody(res).complete();
                        return;
                    }

                    // Not equal but no item changes: the collection body goes to the
                    // three-argument completePut as both states.
                    if (res.itemsAdded.size() + res.itemsChanged.size() + res.itemsDeleted.size() == 0) {
                        RestCollectionWorker.this.completePut(put,
                                put.getBody(RestCollectionWorker.this.collectionClass),
                                (RestWorkerState) put.getBody(RestCollectionWorker.this.collectionClass));
                        return;
                    }

                    processPutDifferenceResult(res, put, PutProcessingStage.DELETING,
                            res.itemsDeleted.iterator());
                } catch (Exception e) {
                    getLogger().warning(RestHelper.throwableStackToString(e));
                    put.fail(e);
                }
            }

            @Override
            public void failed(Exception ex, RestOperation operation) {
                put.fail(ex);
            }

        });
    }

    /**
     * Pushes the expiration to now plus factor operation timeouts, keeping the later of the two;
     * an unset expiration stays unset.
     */
    private void adjustRequestExpirationByFactor(RestOperation request, int factor) {
        Date expiration = request.getExpiration();
        Date newExpiration = new Date(RestHelper.getCurrentTimeInMillis() + RestHelper.getOperationTimeoutMillis() * factor);
        if (expiration != null) {
            expiration = expiration.after(newExpiration) ? expiration : newExpiration;
        }
        request.setExpiration(expiration);
    }

    /**
     * Takes the next item from the iterator and sends it as a child operation; its completion
     * calls this again, so items run one after another. An empty iterator moves to the next stage,
     * and after POSTING the PUT completes with the normalized result. Deleted a, changed b and
     * added c give DELETE a, PUT b, POST c, then completion. The first failure records the item,
     * fails the PUT with the result and stops the rest.
     */
    private void processPutDifferenceResult(final RestWorkerStateDifferenceResult result,
            final RestOperation put, PutProcessingStage stage, final Iterator<Object> iterator) {

        Object rawItem = iterator.hasNext() ? iterator.next() : null;
        T item = null;
        if (rawItem != null) {
            item = RestOperation.fromJson(rawItem.toString(), this.itemClass);
        }
        final T finalItem = item;
        // generations sent by clients may not match the stored ones, so they
        // are reset and the standard handling assigns them
        if (stage == PutProcessingStage.UPDATING && item != null) {
            item.generation = 0;
        } else if (stage == PutProcessingStage.POSTING && item != null) {
            item.generation = 1;
            item.selfLink = null;
        }
        // Each child operation is a clone of the collection PUT, so it targets the root URI and
        // the item key is taken from the body.
        RestOperation op = (RestOperation) put.clone();
        op.setBody(item).setCompletion(new RestRequestCompletion() {

            @Override
            public void completed(RestOperation operation) {
                // For coordinated PUTs each child completion is reported on its own before the
                // next item starts.
                if (put.getCoordinationId() != null) {
                    operation.setCompletion(null);
                    operation.resetCompletionCount();
                    handleCoordinatedOperationCompletion(operation, false, null);
                }
                processPutDifferenceResult(result, put, stage, iterator);
            }

            @Override
            public void failed(Exception ex, RestOperation operation) {
                if (result.failures == null) {
                    result.failures = new HashSet<>();
                }
                getLogger().severeFmt("Failed (%d) %s operation derived from PUT: %s", result.failures.size(), operation.getMethod(),
                        RestHelper.throwableStackToString(ex));
                result.failures.add(finalItem);
                RestCollectionWorker.this.normalizePutDifferenceResult(result);
                put.setBody(result).fail(ex);
            }

        });

        switch (stage) {
            case DELETING:
                if (item == null) {
                    processPutDifferenceResult(result, put, PutProcessingStage.UPDATING,
                            result.itemsChanged.iterator());
                    return;
                }

                op.setMethod(RestMethod.DELETE);
                scheduleCollectionPutChildOperation(put, op);
                break;
            case UPDATING:
                if (item == null) {
                    processPutDifferenceResult(result, put, PutProcessingStage.POSTING, result.itemsAdded.iterator());
                    return;
                }
                op.setMethod(RestMethod.PUT);
                scheduleCollectionPutChildOperation(put, op);
                break;
            case POSTING:
                if (item == null) {
                    normalizePutDifferenceResult(result);
                    put.setBody(result).complete();
                    return;
                }
                op.setMethod(RestMethod.POST);
                scheduleCollectionPutChildOperation(put, op);
                break;
        }
    }

    /**
     * Items from the differencer are JSON elements; each list is replaced by their string forms
     * for the response body.
     */
    private void normalizePutDifferenceResult(RestWorkerStateDifferenceResult result) {
        // result objects were JSON already when received from differencer,
        // so convert only to standard representation (strings)
        result.itemsDeleted = convertToJsonStrings(result.itemsDeleted);
        result.itemsAdded = convertToJsonStrings(result.itemsAdded);
        result.itemsChanged = convertToJsonStrings(result.itemsChanged);
        result.itemsChangedFrom = convertToJsonStrings(result.itemsChangedFrom);
    }

    private List<Object> convertToJsonStrings(List<Object> src) {
        List<Object> stringItems = new ArrayList<>();
        for (Object o : src) {
            stringItems.add(o.toString());
        }
        return stringItems;
    }

    /**
     * Child operations carry the PUT's coordination id and rollback flag and run on the
     * non-blocking pool straight into callDerivedRestMethod, skipping onRequest; anything thrown
     * fails the child and so the PUT.
     */
    private void scheduleCollectionPutChildOperation(RestOperation collectionPut, final RestOperation op) {
        op.setCoordinationId(collectionPut.getCoordinationId()).setRollbackRequest(collectionPut.isRollbackRequest());
        RestThreadManager.getNonBlockingPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    callDerivedRestMethod(op, op.getMethod(), false);
                } catch (Throwable e) {
                    op.fail(e);
                }
            }
        });
    }
}
