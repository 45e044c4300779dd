package com.f5.rest.common;

import com.f5.rest.common.RestOperation.Direction;
import com.f5.rest.common.RestOperation.RestMethod;
import com.f5.rest.workers.RestResolverGroupEntry;
import com.f5.rest.workers.indexing.RestWorkerStateWithDescription;
import com.f5.rest.workers.storage.KeyNotFoundException;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * RestWorker is a micro service  running on a RestServer.
 */
public class RestWorker implements Comparable<RestWorker> {
    /**
     * Used when there is no storage URI or forwarder URI.
     */
    protected static final String ERROR_IN_STANDALONE_MODE = "Worker not available, node started in standalone mode";
    public static final String DEFAULT_PRESENTATION_SCRIPT = "default/js/app.js";
    public static final String DEFAULT_PRESENTATION_HTML = "default/default.html";
    public static final String WORKER_URI_PATH_FIELD_NAME = "WORKER_URI_PATH";
    public static final String SUBSCRIPTIONS_URI_SUFFIX = "/subscriptions";
    public static final String STATS_URI_SUFFIX = "/stats";
    public static final String AVAILABLE_URI_SUFFIX = "/available";
    public static final String INDEXING_SUFFIX = "/indexing";
    public static final String EXAMPLE_URI_SUFFIX = "/example";
    public static final String EXAMPLE_STATS_URI_SUFFIX = "/example-stats";
    public static final String ROLLBACK_URI_SUFFIX = "/rollback";
    public static final String COORDINATION_URI_SUFFIX = "/coordination";
    public static final String PRESENTATION_URI_SUFFIX = "/presentation";
    public static final String PRESENTATION_DEFAULT_JS_URI_SUFFIX = "/presentation/default.js";
    public static final String[] HELPER_URI_SUFFIXES = new String[] {
            SUBSCRIPTIONS_URI_SUFFIX,
            STATS_URI_SUFFIX,
            ROLLBACK_URI_SUFFIX,
            AVAILABLE_URI_SUFFIX,
            INDEXING_SUFFIX,
            EXAMPLE_URI_SUFFIX,
            EXAMPLE_STATS_URI_SUFFIX,
            COORDINATION_URI_SUFFIX,
            PRESENTATION_URI_SUFFIX,
            PRESENTATION_DEFAULT_JS_URI_SUFFIX,
    };
    public static final String ONGET_NOT_IMPLEMENTED_EXCEPTION_MESSAGE = "onGet Not implemented";
    public static final String ONPOST_NOT_IMPLEMENTED_EXCEPTION_MESSAGE = "onPost Not implemented";


    /**
     * Holds the suffixes without the leading slash so they can be compared to a single path
     * segment. Example: "/stats" is stored as "stats".
     */
    private static final Set<String> helperUriSuffixesNoSlash = new HashSet<String>();
    static {
        for (String suffix : HELPER_URI_SUFFIXES) {
            helperUriSuffixesNoSlash.add(suffix.substring(1));
        }
    }

    /**
     * Enforce a guard to avoid deep queue buildup. Can be changed per worker with setMaxPendingOperations().
     */
    private static long        DEFAULT_MAX_PENDING_OPERATIONS = 100;

    //----------------------------------------------------------------------------
    // Static Methods
    //----------------------------------------------------------------------------
    public static boolean isHelperUri(URI uri) {
        String path = uri.getPath();
        if ((null != path) && !path.isEmpty()) {
            // Example: "/mgmt/w/stats" gives "stats". A path ending in "/" gives "", which never
            // matches.
            String lastSegmentOfPath = path.substring(path.lastIndexOf("/") + 1); // get last part of path, which by definition is after the last slash
            return helperUriSuffixesNoSlash.contains(lastSegmentOfPath);
        }
        return false;
    }

    /**
     * Remove helper suffixes from a given path, if present. (NOTE: opposite of isHelperUri())
     * @param path A complete path, which may or may not end in a helper suffix.
     * @return The input path with any helper suffix removed. If no suffixes are present, the original path is returned.
     */
    public static String removeHelperSuffix(String path) {
        if (null == path) {
            return null;
        }

        // remove any recognized helper suffix
        for (String suffix : helperUriSuffixesNoSlash) {
            // The set has no order, and only the first matching suffix is removed.
            if (path.endsWith("/" + suffix)) {
                // Example: "/w/stats" has length 8 and "stats" has length 5, so 8 - 5 - 1 = 2
                // gives "/w". "/stats" gives 0, so null is returned.
                int lenWithSlash = path.length() - suffix.length() - 1;
                if (lenWithSlash <= 0) {  // we don't allow base path of nothing
                    return null;
                } else {
                    return path.substring(0, lenWithSlash);
                }
            }
        }
        return path;  // no suffix present, return original path
    }

    /**
     * Options for replicating state change to peers.
     */
    public enum ReplicationMethod {
        NONE, STANDARD, COLLECTION
    }
    

    //----------------------------------------------------------------------------
    // Private Member Variables
    //----------------------------------------------------------------------------
    private ReplicationMethod replicationMethod = ReplicationMethod.NONE;
    
    
    private boolean isReplicated;



    private boolean isPersisted;
    private boolean isEagerlyConsistent;
    private RestWorkerHelperMisc miscHelperWorker;
    private RestWorkerHelperSubscriptions subscriptionsWorker;
    private RestWorkerHelperIndexing indexingWorker;

    private long maxPendingOperations = DEFAULT_MAX_PENDING_OPERATIONS;
    private RestWorkerSynchronizationState sync;
    /**
     * Operations cleared to run wait here until the server processes the worker. Every drain fails
     * and empties it.
     */
    private final ConcurrentLinkedQueue<RestOperation> requestReadyQueue = new ConcurrentLinkedQueue<RestOperation>();
    private long lastUpdateMicros;
    /**
     * Incremented on each state update. It is restored from storage by loadState.
     */
    private long generation;

    private boolean isStarted;
    private boolean isFineGrainedCollection;
    private boolean isExplicit;
    private boolean hasFineGrainedPermissions;
    private Class<?> stateClass;
    private RestWorkerState stateExample;
    private String presentationScriptFileName = DEFAULT_PRESENTATION_SCRIPT;
    private String presentationHtmlFileName = DEFAULT_PRESENTATION_HTML;
    private boolean isPublic;

    //----------------------------------------------------------------------------
    // Public Constants
    //----------------------------------------------------------------------------
    public static final String STAT_NAME_ACTIVE_GET_OPERATION_COUNT = "activeGetOperationCount";
    public static final String STAT_NAME_ACTIVE_UPDATE_OPERATION_COUNT = "activeUpdateOperationCount";
    public static final String STAT_NAME_PENDING_UPDATE_OPERATION_COUNT = "pendingUpdateOperationCount";
    public static final String STAT_NAME_PENDING_GET_OPERATION_COUNT = "pendingGetOperationCount";
    public static final String STAT_NAME_GENERATION = RestWorkerState.class.getName() + "." + "generation";
    public static final String STAT_NAME_LAST_UPDATE_TIMESTAMP = RestWorkerState.class.getName() + "."
            + "lastUpdateMicros";
    public static final String STAT_NAME_IS_INDEXED = RestWorker.class.getName() + "." + "isIndexed";
    public static final String STAT_NAME_IS_PERSISTED = RestWorker.class.getName() + "." + "isPersisted";
    public static final String STAT_NAME_IS_REPLICATED = RestWorker.class.getName() + "." + "isReplicated";
    public static final String STAT_NAME_IS_SYNCHRONIZED = RestWorker.class.getName() + "." + "isSynchronized";
    public static final String STAT_NAME_IS_EAGERLY_CONSISTENT = RestWorker.class.getName() + "."
            + "isEagerlyConsistent";
    public static final String STAT_NAME_IS_FINE_GRAINED_COLLECTION = RestWorker.class.getName() + "."
            + "isFineGrainedCollection";
    public static final String STAT_NAME_REINDEX_COUNT = RestWorkerState.class.getName() + "." + "reindexCount";

    //----------------------------------------------------------------------------
    // Private Constants
    //----------------------------------------------------------------------------
    private static final Logger LOGGER = Logger.getLogger(RestWorker.class.getName());

    //----------------------------------------------------------------------------
    // Methods
    //----------------------------------------------------------------------------
    protected RestWorker() {
    }


    /**
     * syncMap is created lazily by checkInitializeSyncMap on the first keyed dispatch.
     */
    public synchronized long getSyncMapSize() {
        return this.syncMap.size();
    }

    private RestLogger logger;
    private URI uri;
    private String publicUriSuffix;

    private RestServer server;

    private List<URI> dependencies;

    private boolean isPassThrough;

    private boolean isHelper;

    private boolean isIndexed;

    private boolean isSynchronized;

    /**
     * Created once. The name uses the URI at first call, so a call before setUri keeps "UNKNOWN".
     */
    public synchronized RestLogger createLogger() {
        if (this.logger == null) {
            String uri;

            if (this.getUri() == null) {
                uri = "UNKNOWN";
            } else {
                uri = this.getUri().toString();
            }

            this.logger = new RestLogger(this.getClass().getName(), uri, LOGGER);
        }

        return this.logger;
    }

    public void onStart(RestServer server) throws Exception {
        this.onStartImpl(server);
    }

    /**
     * Runs at most once until shutdown. A second call only logs a warning, except for helpers.
     */
    private synchronized void onStartImpl(RestServer server) throws Exception {
        if (this.isStarted) {
            if (!this.isHelper) {
                this.getLogger().warning("Worker already started");
            }
            return;
        }

        // Set first so that a re-entrant start returns early. It also lets operations replayed
        // from pendingStartQueue below pass the isStarted check instead of being parked again.
        this.isStarted = true;

        this.server = server;

        // Helpers only record the server. They get no logger, no helper URIs and no sync state.
        if (this.isHelper()) {
            return;
        }

        this.createLogger();
        this.logger.fine("Started");
        if (this.isPassThrough()) {
            this.logger.info("Worker has isPassThrough set");
        }


        this.registerSubscriptionsHelper();

        // loadState may already have created the indexing helper. The null check prevents a second
        // registration.
        if ((this.indexingWorker == null) && this.isIndexed && (getServer().getConfigIndexUri() != null)) {
            this.indexingWorker = new RestWorkerHelperIndexing(this);
            server.registerWorkerUri(this.uri.getPath() + INDEXING_SUFFIX, this.indexingWorker);
        }
        
        // Returns the shared state if setSynchronized already created it.
        if (this.isSynchronized) {
            this.initializeOperationSynchronization(null);
        }

        // One misc helper serves all these suffixes. onShutdownImpl unregisters the same list.
        RestWorkerHelperMisc miscHelper = new RestWorkerHelperMisc(this);
        server.registerWorkerUri(this.uri.getPath() + STATS_URI_SUFFIX, miscHelper);
        server.registerWorkerUri(this.uri.getPath() + EXAMPLE_URI_SUFFIX, miscHelper);
        server.registerWorkerUri(this.uri.getPath() + EXAMPLE_STATS_URI_SUFFIX, miscHelper);
        server.registerWorkerUri(this.uri.getPath() + COORDINATION_URI_SUFFIX, miscHelper);
        server.registerWorkerUri(this.uri.getPath() + PRESENTATION_URI_SUFFIX, miscHelper);
        server.registerWorkerUri(this.uri.getPath() + PRESENTATION_DEFAULT_JS_URI_SUFFIX, miscHelper);
        
        // publicUriSuffix is set only after the forwarder accepts the registration. A worker
        // already registered through completeStart skips this.
        if (this.isPublic && (this.publicUriSuffix == null)) {
            this.registerPublicUri(this.getUri().getPath(), null);
        }
        // isAvailable becomes true only once miscHelperWorker is assigned, after the helper URIs
        // are registered.
        server.registerWorkerUri(this.uri.getPath() + AVAILABLE_URI_SUFFIX, miscHelper);
        this.miscHelperWorker = miscHelper;

        if (this.isSynchronized) {
            // drain any pending operations
            while ((this.sync.pendingStartQueue != null) && !this.sync.pendingStartQueue.isEmpty()) {
                // onRequest either dispatches each parked operation or queues it by
                // synchronization rules. Once the queue is empty it is nulled, which ends the
                // loop.
                RestOperation op = this.sync.pendingStartQueue.remove();
                this.onRequest(op);
                this.sync.checkToClearPendingStartQueue();
            }

        }

        // STANDARD replication adds the worker's public URI to a fixed resolver group. The POST
        // has no completion, so its result is not checked.
        if (this.replicationMethod == ReplicationMethod.STANDARD) {
            URI publicUri = RestHelper.makePublicUri(this.getUri());
            RestResolverGroupEntry entry = new RestResolverGroupEntry();
            entry.groupName = "/mgmt/shared/replicated";
            entry.references = new HashSet<RestReference>();
            entry.references.add(new RestReference(publicUri));
            RestOperation postToResolver = RestOperation.create()
                    .setUri(WellKnownPorts.getGroupResolverWorkerUri())
                    .setBody(entry);
            this.sendPost(postToResolver);
        }

        // Dependencies are only needed while starting. They are cleared after start.
        this.dependencies = null;
    }

    /**
     * Idempotent. Both onStartImpl and completeStart call it.
     */
    protected final void registerSubscriptionsHelper() throws Exception {
        if (this.subscriptionsWorker == null) {
            this.subscriptionsWorker = new RestWorkerHelperSubscriptions();
            this.server.registerWorkerUri(this.uri.getPath() + SUBSCRIPTIONS_URI_SUFFIX,
                    this.subscriptionsWorker);
        }
    }

    /**
     * Worker pending operation sync state
     */
    class RestWorkerSynchronizationState {
        /**
         * One instance covers the whole collection (sync), plus one per key in syncMap. Each queue
         * is null when empty: add* creates it and checkToClear* nulls it again. Every reader must
         * null-check.
         */
        private long activeUpdateOperationCount;
        private long pendingUpdateOperationCount;
        private long activeGetOperationCount;
        private long pendingGetOperationCount;

        private boolean isQueueDrainActive;

        private ConcurrentLinkedQueue<RestOperation> pendingStartQueue;
        private ConcurrentLinkedQueue<RestOperation> pendingGetQueue;
        private ConcurrentLinkedQueue<RestOperation> pendingUpdateQueue;
        private ConcurrentLinkedQueue<RestOperation> activeOperationQueue;

        private void addPendingStartQueue(RestOperation request) {
            if (this.pendingStartQueue == null) {
                this.pendingStartQueue = new ConcurrentLinkedQueue<RestOperation>();
            }

            this.pendingStartQueue.add(request);
        }

        private void checkToClearPendingStartQueue() {
            if (this.pendingStartQueue == null) {
                return;
            } else if (this.pendingStartQueue.isEmpty()) {
                this.pendingStartQueue = null;
            }
        }

        private void addPendingGetQueue(RestOperation request) {
            if (this.pendingGetQueue == null) {
                this.pendingGetQueue = new ConcurrentLinkedQueue<RestOperation>();
            }

            this.pendingGetQueue.add(request);
        }

        private void checkToClearPendingGetQueue() {
            if (this.pendingGetQueue == null) {
                return;
            } else if (this.pendingGetQueue.isEmpty()) {
                this.pendingGetQueue = null;
            }
        }

        private void addPendingUpdateQueue(RestOperation request) {
            if (this.pendingUpdateQueue == null) {
                this.pendingUpdateQueue = new ConcurrentLinkedQueue<RestOperation>();
            }

            this.pendingUpdateQueue.add(request);
        }

        private void checkToClearPendingUpdateQueue() {
            if (this.pendingUpdateQueue == null) {
                return;
            } else if (this.pendingUpdateQueue.isEmpty()) {
                this.pendingUpdateQueue = null;
            }
        }

        private void addActiveOperationQueue(RestOperation request) {
            if (this.activeOperationQueue == null) {
                this.activeOperationQueue = new ConcurrentLinkedQueue<RestOperation>();
            }

            this.activeOperationQueue.add(request);
        }

        private void checkToClearActiveOperationQueue() {
            if (this.activeOperationQueue == null) {
                return;
            } else if (this.activeOperationQueue.isEmpty()) {
                this.activeOperationQueue = null;
            }
        }
    }

    /**
     * Stat values are doubles, so flags are recorded as 1.0 or 0.0.
     */
    static double booleanToDouble(boolean input) {
        return (input ? 1.0 : 0.0);
    }

    private HashMap<String, RestWorkerSynchronizationState> syncMap;

    /**
     * A null key creates the shared state once and then reuses it. A non-null key requires syncMap
     * to exist, which checkInitializeSyncMap guarantees.
     */
    private synchronized RestWorkerSynchronizationState initializeOperationSynchronization(String key) {
        if ((key == null) && (this.sync != null)) {
            // already created
            return this.sync;
        }

        RestWorkerSynchronizationState syncState = new RestWorkerSynchronizationState();

        syncState.activeGetOperationCount = 0;
        syncState.activeUpdateOperationCount = 0;
        syncState.activeOperationQueue = null;
        syncState.pendingGetOperationCount = 0;
        syncState.pendingGetQueue = null;
        syncState.pendingUpdateOperationCount = 0;
        syncState.pendingUpdateQueue = null;

        if (key == null) {
            this.sync = syncState;

            return this.sync;
        } else {
            // if not in the map, add to the map; if it is there, we'll use that anyway
            if (!this.syncMap.containsKey(key)) {
                // An existing entry is never replaced.
                this.syncMap.put(key, syncState);
            }
        }

        return syncState;
    }

    private boolean isNullOrEmpty(Collection<?> collection) {
        if ((collection != null) && (!collection.isEmpty())) {
            return false;
        }

        return true;
    }

    /**
     * The entry is removed only when all four queues are empty or null. Active operations are held
     * in activeOperationQueue, so a key with work in flight keeps its entry.
     */
    private synchronized void unInitializeOperationSynchronization(String key) {
        if (key == null) {
            return;
        }

        RestWorkerSynchronizationState syncState = this.syncMap.get(key);

        if (syncState == null) {
            return;
        }

        // see if we can remove from the table
        if (isNullOrEmpty(syncState.activeOperationQueue) &&
                isNullOrEmpty(syncState.pendingGetQueue) &&
                isNullOrEmpty(syncState.pendingStartQueue) &&
                isNullOrEmpty(syncState.pendingUpdateQueue)) {
            // no entries for this key so remove from the map
            this.syncMap.remove(key);
        }
    }

    /**
     * Finishes starting: it loads state, waits for dependencies and registers the public URI, then
     * calls onStartCompleted once all of them have reported. At least one of stateType or uris is
     * required.
     */
    public synchronized void completeStart(Type stateType, URI... uris) {

        this.createLogger();
        int count = 0; // the completion callback will be called exactly once per count
        // Example: a Class state type, two dependency URIs and isPublic give count 3. Dependencies
        // add one signal however many URIs there are.
        if ((stateType != null) && (stateType instanceof Class<?>)) {
            this.setStateClass((Class<?>) stateType);
            count++;
        }

        if ((uris != null) && (uris.length > 0)) {
            count++;
            this.setDependencies(uris);
        }

        if (count == 0) {
            throw new IllegalArgumentException("stateType or uris must be supplied");
        }

        // if a public URI is requested, setup another completion hook
        if (this.isPublic) {
            count++;
        }
        
        // Failures are recorded rather than aborting the start. onStartCompleted receives the
        // state (null if none was loaded) and both exceptions. If it throws, the worker is
        // unregistered.
        RestRequestMultiCompletion completion = new RestRequestMultiCompletion(count) {
            private Object state;
            Exception storageException = null;
            Exception availabilityException = null;

            @Override
            protected void completedAll() {
                try {
                    RestWorker.this.onStartCompleted(this.state, this.storageException, this.availabilityException);
                } catch (Throwable e) {
                    RestWorker.this.getLogger().severe(RestHelper.throwableStackToString(e));
                    RestWorker.this.getServer().unRegisterWorker(RestWorker.this);
                }
            }

            @Override
            public void failed(Exception ex, RestOperation request) {
                // The source of a failure is told apart by the shape of the request. A null
                // request comes from loadStateByKey in standalone mode. A null method comes from
                // the availability monitor. A GET is the storage load and a POST is the forwarder
                // registration.
                if (request == null) {
                    // an exception occurred and was passed in request.Complete
                    this.storageException = ex;
                }
                else if (request.getMethod() == null) {
                    // an exception occurred because of a bad worker dependency
                    this.availabilityException = ex;
                }
                else {
                    if (request.getMethod() == RestOperation.RestMethod.GET) {
                        // nothing to load for start
                        this.storageException = ex;
                    } else if (request.getMethod() == RestOperation.RestMethod.POST) {
                        // Ignore if forwarder doesn't exist. Standalone VM won't have forwarder, but
                        // the RestServer itself can still be accessed on localhost:port.
                        RestWorker.this.getLogger().fineFmt("Unable to register public uri: %s",
                                RestHelper.throwableStackToString(ex));
                    }else {
                        RestWorker.this.getLogger().warningFmt("Unexpected error; cannot determine source: %s", request.getMethod().toString());
                    }
                }

                super.failed(ex, request);
            }

            @Override
            public void completed(RestOperation operation) {
                // Only the storage GET carries a body to keep. The availability signal and the
                // forwarder POST pass through without setting state.
                if (operation.getMethod() == RestOperation.RestMethod.GET) {
                    this.state = operation.getBody(stateType);
                }
                super.completed(operation);
            }
        };

        // Runs for any non-null stateType, after the completion and the members it reads are set
        // up.
        if (stateType != null) {
            // note - loadState may depend on members set by this method so don't call it until they are setup
            this.loadState(completion);
        }

        
        if ((uris != null) && (uris.length > 0)) {
            RestAvailabilityMonitor m = this.createAvailabilityMonitor();
            for (URI u : uris) {
                m.addResource(u);
            }

            m.setAllAvailableCompletion(new CompletionHandler<Void>() {
                @Override
                public void completed(Void request) {
                    // An empty operation stands in as the availability signal.
                    completion.completed(RestOperation.create());
                }

                @Override
                public void failed(Exception ex, Void request) {
                    RestWorker.LOGGER.warning("Availability failed for worker " + RestWorker.this.getUri());
                    completion.failedPending(ex);
                }
            });

            m.start();
        }

        // register with forwarder for public uri, if requested
        if (isPublic()) {
            // The subscriptions helper must exist before the public URI is registered. If it
            // cannot be registered, the worker is unregistered and registration is not attempted.
            try {
                this.registerSubscriptionsHelper();
            } catch (Exception e) {
                this.getLogger().severe(RestHelper.throwableStackToString(e));
                this.getServer().unRegisterWorker(this);
                return;
            }
            this.registerPublicUri(this.getUri().getPath(), completion);
        }
    }

    /**
     * The default finishes start through onStartImpl, which registers the helper URIs and releases
     * operations parked before start.
     */
    protected void onStartCompleted(Object state, Exception stateLoadEx, Exception availabilityEx) throws Exception {
        this.onStartImpl(getServer());
    }

    /**
     * A null request is ignored. Unsynchronized workers queue every request at once. Synchronized
     * workers queue a request only when dispatchOrQueueSynchronized allows it.
     */
    public void onRequest(RestOperation request) {
        if (request == null) {
            return;
        }

        if (!this.isSynchronized) {
            // let the derived class get it 
            this.scheduleRequestProcessing(request);
        } else if (this.dispatchOrQueueSynchronized(request, null)) {
            this.scheduleRequestProcessing(request);
        }
    }

    /**
     * The server later takes the request from requestReadyQueue and runs the handler.
     */
    protected void scheduleRequestProcessing(RestOperation request) {
        this.requestReadyQueue.add(request);
        this.getServer().scheduleRequestProcessing(this);
    }

    /**
     * syncMap is created on the first keyed call. A missing key yields a fresh state.
     */
    private synchronized RestWorkerSynchronizationState checkInitializeSyncMap(String key) {
        if (this.syncMap == null) {
            this.syncMap = new HashMap<String, RestWorkerSynchronizationState>(); // lazy init
        }

        RestWorkerSynchronizationState syncState = this.syncMap.get(key);
        if (syncState == null) {
            // init state, including the possibility that we have to use the original
            // sync state; generic collection case
            return this.initializeOperationSynchronization(key);
        }

        return syncState;
    }

    /**
     * Decides whether a request may run now under operation synchronization. A true result means
     * the caller must hand the request to the ready queue immediately. A false result means the
     * request was parked, was rejected by coordination, or was queued behind active work. Every
     * path that returns true, except eager GETs, swaps in dispatchCompletion, so the request's own
     * completion also releases its slot.
     */
    protected synchronized boolean dispatchOrQueueSynchronized(final RestOperation request, final String key) {
        // Before onStart finishes, everything is parked in pendingStartQueue on the shared state.
        // onStartImpl replays these through onRequest once isStarted is true.
        if (!this.isStarted) {
            this.sync.addPendingStartQueue(request);
            return false; // nothing more to do
        }

        final String coordinationId = request.getCoordinationId();
        // A coordinated request that fails validation is not counted in any queue. The sync state
        // is left untouched.
        if (coordinationId != null) {
            if (!this.miscHelperWorker.checkAndValidateCoordinatedOperation(request, coordinationId)) {
                // coordinationId provided is no longer valid
                return false;
            }
        }

        final RestMethod method = request.getMethod();

        // A null key uses the collection-wide state. A non-null key uses a per-key state, created
        // on demand. The key also prefixes the stat names, e.g. key "a" gives
        // "a.activeGetOperationCount".
        RestWorkerSynchronizationState syncState = this.sync;
        String statPrefix = "";
        if (key != null) {
            syncState = this.checkInitializeSyncMap(key);
            statPrefix = String.format("%s.", key);
        }

        // Captured before the swap below. Both callbacks restore it and reset the completion
        // count, so the handler's complete() or fail() reaches the caller's original completion
        // exactly once.
        final RestRequestCompletion originalCompletion = request.getCompletion();

        RestRequestCompletion dispatchCompletion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                // restore  the orig completion so the orig completion gets called
                // when the derived class calls request.Complete() 
                request.setCompletion(originalCompletion);
                request.resetCompletionCount();

                // Without a coordinationId the original completion runs directly. Coordinated
                // operations are finished through the misc helper instead.
                if (coordinationId == null) {
                    request.complete();
                } else {
                    RestWorker.this.handleCoordinatedOperationCompletion(request, true, null);
                }
                // The slot must be released on both success and failure. Otherwise the scope stays
                // blocked and its pending queues never run.
                RestWorker.this.handleSynchronizedOperationCompletion(method, key, true);

                return;
            }

            @Override
            public void failed(Exception ex, RestOperation request) {
                // restore  the orig completion so the orig completion gets called
                // when the derived class calls request.Complete() 
                request.setCompletion(originalCompletion);
                request.resetCompletionCount();

                if (coordinationId == null) {
                    request.fail(ex);
                } else {
                    RestWorker.this.handleCoordinatedOperationCompletion(request, true, ex);
                }
                RestWorker.this.handleSynchronizedOperationCompletion(method, key, true);

                return;
            }
        };
        RestOperation oldest = null;
        long activeUpdateOperationCount;
        long activeGetOperationCount;
        if (method == RestOperation.RestMethod.GET) {
            // An eager, persisted worker lets GETs bypass tracking entirely. No completion is
            // swapped, so finishing such a GET never touches the counters.
            if (this.isEagerlyConsistent && this.isPersisted) {
                // we are good to go with no change in sync state
                return true;
            }

            // A keyed GET waits on active updates in its own key and in the collection scope, but
            // not on other keys. Example: an update active on key "a" queues a GET on "a", while a
            // GET on "b" proceeds.
            activeUpdateOperationCount = syncState.activeUpdateOperationCount;
            if (key != null) {
                activeUpdateOperationCount += this.sync.activeUpdateOperationCount;
            } else if (!((this.syncMap == null) || this.syncMap.isEmpty())) {
                //this is more tricky - we don't want to use a fine grained item queue as the waypoint if another fine grained item
                //is busy. should be impossible. we could use the top level if that is busy, but that would make every get block
                //behind every fine grained put, which defeats the point.
            }

            if (activeUpdateOperationCount == 0) {
                // pass through as there are no active update operations
                syncState.activeGetOperationCount++;
                syncState.addActiveOperationQueue(request);
                this.updateStatIfTracingEnabled(String.format("%s%s", statPrefix, STAT_NAME_ACTIVE_GET_OPERATION_COUNT),
                        syncState.activeGetOperationCount);
                request.setCompletion(dispatchCompletion);
                return true; // derived class should get it now
            } else {
                // save the request until all active updates are complete
                syncState.addPendingGetQueue(request);

                syncState.pendingGetOperationCount++;
                long pendingSize = syncState.pendingGetOperationCount;
                this.updateStatIfTracingEnabled(String.format("%s%s", statPrefix, STAT_NAME_PENDING_GET_OPERATION_COUNT), pendingSize);

                // The cap applies per queue. With maxPendingOperations 100, the 101st pending GET
                // causes the oldest queued GET to be failed with a CancellationException. The new
                // request stays queued.
                if (pendingSize > this.maxPendingOperations) {
                    // queue limit reached, so drop the oldest operation
                    oldest = syncState.pendingGetQueue.remove();
                    syncState.pendingGetOperationCount--;

                    // check if the queue is empty and can be cleared
                    syncState.checkToClearPendingGetQueue();

                    // remove the key's entry if it has no queued operations
                    this.unInitializeOperationSynchronization(key);
                }
            }
        } else {

            // put and post and delete are all considered as "update" operations
            if (this.isEagerlyConsistent && this.isPersisted) {
                // we don't have to track active get count as we are persisted!
                activeGetOperationCount = 0;
            } else {
                // An update waits on active GETs as well as active updates. When the worker is
                // eagerly consistent and persisted, active GETs are ignored.
                activeGetOperationCount = syncState.activeGetOperationCount;
                if (key != null) {
                    activeGetOperationCount += this.sync.activeGetOperationCount;
                }
            }

            // A keyed update adds the collection scope's counts. A collection-level update (null
            // key) also sums every per-key state. Example: one update active on key "a" makes a
            // collection-level PUT wait.
            activeUpdateOperationCount = syncState.activeUpdateOperationCount;
            if (key != null) {
                activeUpdateOperationCount += this.sync.activeUpdateOperationCount;
            } else if (!((this.syncMap == null) || this.syncMap.isEmpty())) {
                // we could use this.sync as a waypoint
                for (RestWorkerSynchronizationState perItemSyncState : this.syncMap.values()) {
                    activeUpdateOperationCount += perItemSyncState.activeUpdateOperationCount;
                    activeGetOperationCount += perItemSyncState.activeGetOperationCount;
                }
            }

            if ((activeGetOperationCount == 0) && (activeUpdateOperationCount == 0)) {
                // pass through as we are not aware of any active operations
                syncState.activeUpdateOperationCount++;
                syncState.addActiveOperationQueue(request);

                // At most one update may be active per scope. A count above one means the counters
                // are out of step with the queues. The whole scope is drained and the exception
                // propagates to the caller of onRequest.
                if (syncState.activeUpdateOperationCount > 1) {
                    IllegalStateException ise = new IllegalStateException("active update count is more than one");
                    this.drainPendingQueues(syncState, ise);
                    throw ise;
                }
                this.updateStatIfTracingEnabled(String.format("%s%s", statPrefix, STAT_NAME_ACTIVE_UPDATE_OPERATION_COUNT), syncState.activeUpdateOperationCount);
                request.setCompletion(dispatchCompletion);
                return true; // derived class should get it now
            } else {
                // save the request until all active updates are complete
                syncState.addPendingUpdateQueue(request);
                syncState.pendingUpdateOperationCount++;
                long pendingSize = syncState.pendingUpdateOperationCount;
                this.updateStatIfTracingEnabled(String.format("%s%s", statPrefix, STAT_NAME_PENDING_UPDATE_OPERATION_COUNT), pendingSize);

                // Same drop-oldest rule as for GETs, applied to the pending update queue.
                if (pendingSize > this.maxPendingOperations) {
                    // queue limit reached, so drop the oldest operation
                    oldest = syncState.pendingUpdateQueue.remove();
                    syncState.pendingUpdateOperationCount--;

                    // check if the queue is empty and can be cleared
                    syncState.checkToClearPendingUpdateQueue();

                    // remove the key's entry if it has no queued operations
                    this.unInitializeOperationSynchronization(key);
                }
            }
        }

        // The dropped operation is failed only after the counters and queues reflect its removal.
        if (oldest != null) {
            String errorMsg = String.format("Queue limit exceeded for worker %s, key %s, Pending Get:%d Update:%d MaxQueueSize:%d", this.getUri(), key, syncState
                    .pendingGetOperationCount, syncState.pendingUpdateOperationCount, this.maxPendingOperations);
            this.getLogger().warning(errorMsg);
            oldest.fail(new CancellationException(errorMsg));
        }
        // This path has just queued the request, so the key's entry normally stays. It is removed
        // only if every queue is empty.
        this.unInitializeOperationSynchronization(key);
        return false;
    }

    /**
     * Releases a finished slot and starts the next eligible pending work. isDirectCompletion is
     * true when an active operation finished and its counter must be decremented. It is false when
     * a scope is only being nudged, as by doNotDispatchRequest or the unblocking passes below.
     */
    private synchronized void handleSynchronizedOperationCompletion(RestMethod method, String key, boolean isDirectCompletion) {
        RestWorkerSynchronizationState syncState = this.sync;
        String statPrefix = "";
        if (key != null) {
            syncState = this.checkInitializeSyncMap(key);
            statPrefix = String.format("%s.", key);
        }

        // While drainPendingQueues runs, completions from the failing operations must not
        // re-dispatch queued work.
        if (syncState.isQueueDrainActive) {
            // queue is being cleared due to a previous failure so lets let it do its job
            return;
        }

        // Counters are clamped at zero and a warning is logged, so an extra completion cannot
        // leave a negative count that unblocks too early.
        if (isDirectCompletion) {
            if (syncState.activeOperationQueue != null) {
                syncState.activeOperationQueue.poll();
                // check and see if we can remove from the table
                syncState.checkToClearActiveOperationQueue();

            }

            if (method == RestOperation.RestMethod.GET) {
                syncState.activeGetOperationCount--;
                if (syncState.activeGetOperationCount < 0) {
                    this.getLogger().warning("Resetting active get operation count");
                    syncState.activeGetOperationCount = 0;
                }
                this.updateStatIfTracingEnabled(String.format("%s%s", statPrefix, STAT_NAME_ACTIVE_GET_OPERATION_COUNT), syncState.activeGetOperationCount);
            } else {
                syncState.activeUpdateOperationCount--;
                if (syncState.activeUpdateOperationCount < 0) {
                    this.getLogger().warning("Resetting active update operation count");
                    syncState.activeUpdateOperationCount = 0;
                }
                this.updateStatIfTracingEnabled(String.format("%s%s", statPrefix, STAT_NAME_ACTIVE_UPDATE_OPERATION_COUNT), syncState
                        .activeUpdateOperationCount);
            }
        }

        // remove the key's entry if it has no queued operations
        this.unInitializeOperationSynchronization(key);

        // first see if there are pending updates that can be run
        if (syncState.activeUpdateOperationCount > 0) {
            // Any active update blocks everything in this scope, so there is nothing to release
            // yet.
            return;
        }

        // Pending updates take priority over pending GETs, but only once no GET is active. Only
        // one pending operation is released per call. The next one is released when that one
        // completes.
        if ((syncState.activeGetOperationCount == 0) && (syncState.pendingUpdateQueue != null) && !syncState.pendingUpdateQueue.isEmpty()) {

            // Decremented before onRequest, because onRequest may find the scope still busy,
            // re-queue the operation and increment the count again.
            syncState.pendingUpdateOperationCount--;
            this.updateStatIfTracingEnabled(String.format("%s%s", statPrefix, STAT_NAME_PENDING_UPDATE_OPERATION_COUNT), syncState.pendingUpdateOperationCount);

            this.onRequest(syncState.pendingUpdateQueue.poll());

            // see if we need to clear this queue
            syncState.checkToClearPendingUpdateQueue();

            // do we need to remove from the table
            this.unInitializeOperationSynchronization(key);

            // sync was updated by onRequest
            return;
        }

        // look at the pending GETs
        if ((syncState.pendingGetQueue != null) && !syncState.pendingGetQueue.isEmpty()) {
            // A pending GET is released only when no update is pending or runnable.
            syncState.pendingGetOperationCount--;
            this.updateStat(String.format("%s%s", statPrefix, STAT_NAME_PENDING_GET_OPERATION_COUNT), syncState.pendingGetOperationCount);

            this.onRequest(syncState.pendingGetQueue.poll());

            // see if we need to clear this queue
            syncState.checkToClearPendingGetQueue();

            // do we need to remove from the table
            this.unInitializeOperationSynchronization(key);

            // sync was updated by onRequest
            return;
        }

        // Active GETs still block updates in this scope and in the collection scope, so there is
        // no point waking other scopes.
        if (syncState.activeGetOperationCount > 0) {
            // then we have nothing more to do 
            return;
        }

        // if we got here then we have no outstanding operations for this key so unblock any blocked GET / PUTS in the general collection
        if (key != null) {
            // Once a key goes idle, collection-level pending work may run, but only if nothing is
            // active in the collection scope or in any key.
            if ((this.sync.pendingGetOperationCount == 0) && (this.sync.pendingUpdateOperationCount == 0)) {
                // no outstanding requests in general collection
                return;
            }

            if ((this.sync.activeGetOperationCount > 0) || (this.sync.activeUpdateOperationCount > 0)) {
                // blocking general collection somewhere
                return;
            }

            int activeUpdateTotal = 0;
            int activeGetTotal = 0;
            for (RestWorkerSynchronizationState perItemSyncState : this.syncMap.values()) {
                activeUpdateTotal += perItemSyncState.activeUpdateOperationCount;
                activeGetTotal += perItemSyncState.activeGetOperationCount;
            }

            if ((activeUpdateTotal > 0) || (activeGetTotal > 0)) {
                // blocking at some item level
                return;
            }

            // unblock collection
            this.getLogger().finest("unblock collection");
            // The nudge uses a null key with isDirectCompletion false, so the collection scope
            // releases its next pending operation without decrementing any counter.
            this.handleSynchronizedOperationCompletion(method, null, false);
        }

        // we also have some outstanding requests in the general collection somwhere; try to unblock any item
        if (this.syncMap == null) {
            return;
        }

        // Each key that is idle but has pending work is nudged the same way.
        for (Map.Entry<String, RestWorkerSynchronizationState> entry : this.syncMap.entrySet()) {
            RestWorkerSynchronizationState s = entry.getValue();

            if (s == null) {
                continue;
            }

            if ((s.activeUpdateOperationCount > 0) || (s.activeGetOperationCount > 0)) {
                continue;
            }

            if ((s.pendingUpdateOperationCount <= 0) && (s.pendingGetOperationCount <= 0)) {
                continue;
            }

            // unblock this key
            this.getLogger().finestFmt("unblock %s", entry.getKey());
            this.handleSynchronizedOperationCompletion(method, entry.getKey(), false);
        }
    }

    /**
     * Use this method if a request is picked up for which this worker does not want to queue
     * @param request
     */
    protected void doNotDispatchRequest(RestOperation request, String key) {
        // For a request taken from the ready queue that will not run its dispatch completion. It
        // lets the scope release queued work without changing counters.
        if (this.isSynchronized) {
            this.handleSynchronizedOperationCompletion(request.getMethod(), key, false);
        }
    }

    /**
     * Requires the misc helper, which exists only between start and shutdown.
     */
    void handleCoordinatedOperationCompletion(RestOperation op, boolean isPublishRequired, Exception ex) {
        this.miscHelperWorker.handleCoordinatedOperationCompletion(op, isPublishRequired, ex);
    }

    /**
     * Calls the REST method handler of the worker based on the REST method type of t he Rest
     * operation.
     * 
     * @param request
     */
    final void callRestMethodHandler(RestOperation request) {
        try {
            // Stats are recorded when tracing is at INFO or finer (e.g. FINE, 500 <= 800), and
            // never for helpers.
            boolean updateStats = RestHelper.getOperationTracingLevel().intValue() <= Level.INFO.intValue() && !this.isHelper();

            // note - cache the method if we need it for stats (we may rewrite below)
            RestMethod method = request.getMethod();

            // parse the uri parameters to choose between onGet and onQuery
            boolean hasParameters = RestHelper.parseUriParameters(request, request.getUri());

            long startTimeMicroSec = 0;
            if (updateStats) {
                startTimeMicroSec = RestHelper.getNowMicrosUtc();
                RestWorkerStats stats = this.getStats();
                if (stats != null) {
                    stats.incrementRequestCountForMethod(method, hasParameters);
                }
            }

            // Allow a POST to carry another method in the restMethod query parameter
            if ((method == RestMethod.POST) &&
                    hasParameters &&
                    request.getParameter("restMethod") != null) {

                // A POST with ?restMethod=PUT is rewritten to PUT, and the parameter is removed
                // from the URI. An unknown name is logged and the request stays a POST. The cached
                // method used for stats is still POST.
                String methodName = request.getParameter("restMethod");
                try {
                    request.setMethod(RestMethod.valueOf(methodName));
                } catch (Exception ex) {
                    LOGGER.warning(String.format("Got invalid restMethod query parameter, ignoring: %s", methodName));
                }
                request.removeParameter("restMethod");
                request.setUri(RestHelper.buildUriWithQuerySafe(request.getUri(), request.getParameters()));
            }

            this.callDerivedRestMethod(request, request.getMethod(), hasParameters);

            if (updateStats) {
                RestWorkerStats stats = this.getStats();
                if (stats != null) {
                    stats.incrementMovingAverageRequestCountForMethod(method,
                            (RestHelper.getNowMicrosUtc() - startTimeMicroSec), hasParameters);
                }
            }
        } catch (Throwable e) {
            // Any Throwable from a handler fails the request. Logging is guarded so that a logging
            // failure cannot prevent request.fail.
            try {
                String exceptionMsgWithStack = RestHelper.throwableStackToString(e);
                LOGGER.warning(String.format("dispatch to worker %s caught following exception: %s", this.getUri(), exceptionMsgWithStack));
            } catch (Throwable ex) {
            }

            request.fail(e);
        }
    }

    /**
     * Overriden by derived class to direct request to REST methods.
     */
    protected void callDerivedRestMethod(RestOperation request, RestMethod method, boolean hasParameters) {
        // A GET with URI parameters goes to onQuery and a plain GET to onGet. Any other method
        // fails with UnsupportedOperationException.
        switch (method) {
        case GET:
            if (hasParameters) {
                this.onQuery(request);
            } else {
                this.onGet(request);
            }
            break;
        case PATCH:
            this.onPatch(request);
            break;
        case POST:
            this.onPost(request);
            break;
        case PUT:
            this.onPut(request);
            break;
        case DELETE:
            this.onDelete(request);
            break;

        case OPTIONS:
            // look at request headers; if request came in with Origin header,
            // send back Access-Control-Allow-Methods header
            String origin = request.getAdditionalHeader(Direction.REQUEST, "Origin");
            // CORS allow-methods are added only for a non-empty Origin header, before onOptions
            // runs.
            if ((origin != null) && !origin.isEmpty()) {
                request.getAdditionalHeaders(Direction.RESPONSE).addCORSResponseAllowMethodsHeader(
                        this.getAllowedHttpMethods());
            }

            this.onOptions(request);
            break;

        default:
            request.fail(new UnsupportedOperationException());
            return;
        }
    }

    /**
     * By default every active operation is accepted as still valid.
     */
    public void onValidateCoordinatedOperations(List<RestOperation> activeOperations) {
        for (RestOperation op : activeOperations) {
            op.complete();
        }
    }

    public void onShutdown() {
        this.onShutdownImpl();
    }


    /**
     * Idempotent. Clearing isStarted first means later operations are parked rather than
     * dispatched.
     */
    synchronized void onShutdownImpl() {
        if (!this.isStarted) {
            return;
        }

        this.isStarted = false;

        // These are the same suffixes that onStartImpl registered.
        if (this.miscHelperWorker != null) {
            this.server.unRegisterWorker(this.uri.getPath() + AVAILABLE_URI_SUFFIX);
            this.server.unRegisterWorker(this.uri.getPath() + STATS_URI_SUFFIX);
            this.server.unRegisterWorker(this.uri.getPath() + EXAMPLE_URI_SUFFIX);
            this.server.unRegisterWorker(this.uri.getPath() + EXAMPLE_STATS_URI_SUFFIX);
            this.server.unRegisterWorker(this.uri.getPath() + COORDINATION_URI_SUFFIX);
            this.server.unRegisterWorker(this.uri.getPath() + PRESENTATION_URI_SUFFIX);
            this.server.unRegisterWorker(this.uri.getPath() + PRESENTATION_DEFAULT_JS_URI_SUFFIX);

            this.miscHelperWorker = null;
        }

        if (this.subscriptionsWorker != null) {
            this.server.unRegisterWorker(this.subscriptionsWorker);
            this.subscriptionsWorker = null;
        }

        if (this.indexingWorker != null) {
            this.server.unRegisterWorker(this.indexingWorker);
            this.indexingWorker = null;
        }

        // unregister from Forwarder
        if ((this.publicUriSuffix != null) && !RestHelper.isShutdownInProgress()) {
            // The forwarder entry is left in place while the whole process is shutting down.
            this.unRegisterPublicUri(publicUriSuffix, null);
            this.publicUriSuffix = null;
        }

        if (RestHelper.isOperationDrainOnShutdownEnabled()) {
            // Runs once after a 1000 ms delay (1 second converted to milliseconds, count 1). It
            // fails queued work in the collection scope and in every key.
            this.scheduleTask(new Runnable() {
                @Override
                public void run() {
                    RestWorker.this.drainPendingQueues(RestWorker.this.sync, new CancellationException("onShutdown() called"));

                    if (RestWorker.this.syncMap != null) {
                        for (RestWorkerSynchronizationState s : RestWorker.this.syncMap.values()) {
                            RestWorker.this.drainPendingQueues(s, new CancellationException("onShutdown() called"));
                        }
                    }
                }
            }, true, (int) TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS), 0, 1);
        }

    }

    /**
     * Fails every operation held for this scope and resets its counters. A null exception becomes
     * a plain CancellationException.
     */
    void drainPendingQueues(RestWorkerSynchronizationState syncState, Exception ex) {
        if (ex == null) {
            ex = new CancellationException();
        }

        if (!this.isSynchronized) {
            return;
        }

        // isQueueDrainActive makes handleSynchronizedOperationCompletion return early. Failing
        // these operations therefore cannot dispatch the next queued one mid-drain.
        synchronized (syncState) {
            // ensure that we are not going to start new operations while the
            // queue is being drained
            syncState.isQueueDrainActive = true;

            try {
                if (syncState.activeOperationQueue != null) {
                    // get the current size and see if the counts match
                    int sizeActiveQ = syncState.activeOperationQueue.size();

                    // A mismatch is logged as severe, but draining continues using the queue
                    // contents.
                    long activeCount = syncState.activeGetOperationCount + syncState.activeUpdateOperationCount;

                    if (sizeActiveQ != activeCount) {
                        this.getLogger().severeFmt("active count mismatch: actual=%s vs expected=%s", sizeActiveQ, activeCount);
                    }

                    if (sizeActiveQ > 0) {
                        this.getLogger().warningFmt("draining active queue of %s operations", sizeActiveQ);
                        for (RestOperation e : syncState.activeOperationQueue) {
                            this.logAndFailDrainedOperation(ex, e);
                        }

                        syncState.activeOperationQueue = null;
                        syncState.activeUpdateOperationCount = 0;
                        syncState.activeGetOperationCount = 0;
                    }
                }

                // drain the GET queue
                if (syncState.pendingGetQueue != null) {

                    // get the current size and see if the counts match
                    int sizeGetQ = syncState.pendingGetQueue.size();

                    if (sizeGetQ != syncState.pendingGetOperationCount) {
                        this.getLogger().severeFmt("pendingGet count mismatch: actual=%s vs expected=%s", sizeGetQ,
                                syncState.pendingGetOperationCount);
                    }

                    if (sizeGetQ > 0) {
                        this.getLogger().warningFmt("draining pending queue of %s GETs", sizeGetQ);
                        for (RestOperation e : syncState.pendingGetQueue) {
                            this.logAndFailDrainedOperation(ex, e);
                        }
                        syncState.pendingGetQueue = null;
                    }

                    // reset the count
                    syncState.pendingGetOperationCount = 0;
                }

                // drain the UPDATE queue
                if (syncState.pendingUpdateQueue != null) {
                    // get the current size and see if the counts match
                    int sizeUpdateQ = syncState.pendingUpdateQueue.size();

                    if (sizeUpdateQ != syncState.pendingUpdateOperationCount) {
                        this.getLogger().severeFmt("pendingUpdate count mismatch: actual=%s vs expected=%s", sizeUpdateQ,
                                syncState.pendingUpdateOperationCount);
                    }

                    if (sizeUpdateQ > 0) {
                        this.getLogger().warningFmt("draining pending queue of %s UPDATES", sizeUpdateQ);
                        for (RestOperation e : syncState.pendingUpdateQueue) {
                            this.logAndFailDrainedOperation(ex, e);
                        }
                        syncState.pendingUpdateQueue = null;
                    }

                    // reset the count
                    syncState.pendingUpdateOperationCount = 0;
                }

                if ((this.sync.pendingStartQueue != null) && !this.sync.pendingStartQueue.isEmpty()) {
                    // get the current size
                    int sizeStartQ = syncState.pendingStartQueue.size();

                    if (sizeStartQ > 0) {
                        this.getLogger().warningFmt("draining pending queue of %s STARTS", sizeStartQ);
                        for (RestOperation e : syncState.pendingStartQueue) {
                            this.logAndFailDrainedOperation(ex, e);
                        }
                        syncState.pendingStartQueue = null;
                    }
                }

                // drain the ready queue
                for (RestOperation e : this.requestReadyQueue) {
                    // The shared ready queue is failed and cleared on every drain, including
                    // per-key drains.
                    this.logAndFailDrainedOperation(ex, e);
                }

                this.requestReadyQueue.clear();
            } finally {
                syncState.isQueueDrainActive = false;
                // Stat values are reset only when the collection scope is drained.
                if (syncState != this.sync) {
                    // stats are only updated when draining the general collection
                    return;
                }
                // reset all of the pending stat values
                this.updateStatIfTracingEnabled(STAT_NAME_ACTIVE_GET_OPERATION_COUNT, syncState.activeGetOperationCount);
                this.updateStatIfTracingEnabled(STAT_NAME_ACTIVE_UPDATE_OPERATION_COUNT, syncState.activeUpdateOperationCount);
                this.updateStatIfTracingEnabled(STAT_NAME_PENDING_GET_OPERATION_COUNT, syncState.pendingGetOperationCount);
                this.updateStatIfTracingEnabled(STAT_NAME_PENDING_UPDATE_OPERATION_COUNT, syncState.pendingUpdateOperationCount);
            }
        }
    }

    private void logAndFailDrainedOperation(Exception ex, RestOperation operation) {
        this.getLogger().warningFmt("URI:%s, Referrer:%s, Method:%s, Exception:%s", operation.getUri(), operation.getReferer(), operation.getMethod(), RestHelper.throwableStackToString(ex));
        if (this.getLogger().isLoggable(Level.FINER)) {
            this.getLogger().finerFmt("Expired op: %s", operation.toString());
        }

        // drained operations are not retried
        operation.clearRetriesRemaining();

        // Retries were cleared just above, so this failure is final.
        operation.fail(ex);
    }

    /**
     * Handles an HTTP GET request. Fails the request unless overridden.
     * 
     * @param request The HTTP request in progress.
     */
    protected void onGet(RestOperation request) {
        request.fail(new UnsupportedOperationException(ONGET_NOT_IMPLEMENTED_EXCEPTION_MESSAGE));
    }

    protected void onQuery(RestOperation request) {
        request.fail(new UnsupportedOperationException("onQuery Not implemented"));
    }

    protected void onPatch(RestOperation request) {
        request.fail(new UnsupportedOperationException("onPatch Not implemented"));
    }

    protected void onPost(RestOperation request) {
        request.fail(new UnsupportedOperationException(ONPOST_NOT_IMPLEMENTED_EXCEPTION_MESSAGE));
    }

    protected void onPut(RestOperation request) {
        request.fail(new UnsupportedOperationException("onPut Not implemented"));
    }

    protected void onDelete(RestOperation request) {
        request.fail(new UnsupportedOperationException("onDelete Not implemented"));
    }

    protected void onOptions(RestOperation request) {
        request.fail(new UnsupportedOperationException("onOptions Not implemented"));
    }

    /**
     * Cached list of supported HTTP methods, built by reflection on first use.
     */
    protected String supportedHttpMethodsStringCache;
    protected Object supportedHttpMethodsStringCacheLock = new Object();

    /**
     * Computed once per instance. The lock keeps concurrent first callers from each computing it.
     */
    public String getAllowedHttpMethods() {
        if (this.supportedHttpMethodsStringCache == null) {
            synchronized (this.supportedHttpMethodsStringCacheLock) {

                // if not initialized
                if (this.supportedHttpMethodsStringCache == null) {
                    this.supportedHttpMethodsStringCache = this.getMethodListByReflection();
                }
            }
        }

        return this.supportedHttpMethodsStringCache;
    }

    /**
     * Builds a space-separated list, e.g. "GET POST", of RestMethod names whose handler is
     * declared by the concrete class.
     */
    protected String getMethodListByReflection() {
        StringBuffer sb = new StringBuffer();
        sb.append("RestWorker ").append(this.getClass().getName()).append(" calculating supported HTTP Methods for CORS");
        this.getLogger().fine(sb.toString());

        this.supportedHttpMethodsStringCache = "";
        Class<? extends RestWorker> klazz = this.getClass();

        for (RestMethod m : RestMethod.values()) {
            if (RestWorker.findOverriddenHttpMethod(klazz, m.getMethodHandlerName())) {
                this.supportedHttpMethodsStringCache = this.supportedHttpMethodsStringCache + " " + m.name();
            }
        }

        return this.supportedHttpMethodsStringCache.trim();
    }

    public static boolean findOverriddenHttpMethod(Class<? extends RestWorker> klazz, String methodName) {
        Method m = null;

        try {
            Class<?>[] parameters = { RestOperation.class };
            // getDeclaredMethod looks only at klazz itself. Example: if A extends RestWorker and
            // overrides onGet, and B extends A without overriding it, B reports false for onGet.
            m = klazz.getDeclaredMethod(methodName, parameters);
        } catch (NoSuchMethodException e) {
            return false;
        }

        if ((m != null) && (m.getDeclaringClass() != RestWorker.class)) {
            // the method is overriden
            return true;
        }

        return false;
    }

    protected String getStorageKey() {
        // Example: "/mgmt/x" gives the storage key "mgmt/x".
        return this.getUri().getPath().substring(1);// chop off leading "/"
    }

    public URI getStorageUri() {
        return this.server.getStorageUri();
    }

    public URI getConfigIndexUri() {
        return this.server.getConfigIndexUri();
    }

    protected ScheduleTaskManager getScheduleTaskManager() {
        return this.server.getScheduleTaskManager();
    }

    protected void loadState(final RestRequestCompletion completion) {
        if (completion == null) {
            throw new IllegalArgumentException("completion");
        }

        // Marks the worker persisted before the load is sent, whatever its outcome.
        this.setPersisted(true);
        // Failure to register the indexing helper is logged only; the load still proceeds.
        if (this.isIndexed && (this.indexingWorker == null) && (getServer().getConfigIndexUri() != null)) {
            try {
                // if unable to register worker for indexing supplementary support
                // then we will not be able to support indexing
                this.indexingWorker = new RestWorkerHelperIndexing(this);
                this.server.registerWorkerUri(this.uri.getPath() + INDEXING_SUFFIX, this.indexingWorker);
            } catch (Exception ex) {
                this.getLogger().warningFmt("%s unable to register indexing worker: %s", this.getUri(), ex);
            }
        }

        RestRequestCompletion localCompletion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                try {
                    // pick up the persisted generation and last update time
                    JsonElement elem = request.getParsedBody();
                    JsonObject obj = elem.getAsJsonObject();
                    // Each field is copied only when the stored document has it. Otherwise the
                    // in-memory value stays.
                    if (obj.has("generation")) {
                        JsonElement genElem = obj.get("generation");
                        RestWorker.this.generation = genElem.getAsLong();
                    }

                    if (obj.has("lastUpdateMicros")) {
                        JsonElement genLastUpdate = obj.get("lastUpdateMicros");
                        RestWorker.this.lastUpdateMicros = genLastUpdate.getAsLong();
                    }

                    // A reindex failure is logged and does not fail the load.
                    if (RestWorker.this.isIndexed) {
                        try {
                            RestWorker.this.indexingWorker.checkIndexGeneration(RestWorker.this.generation, obj);
                        } catch (Exception ex) {
                            RestWorker.this.getLogger().warningFmt("unable to reindex %s: %s", RestWorker.this.getUri(), ex);
                        }
                    }
                    completion.completed(request);
                } catch (Throwable e) {
                    // Any throw while reading the body is turned into a call to failed.
                    Exception ex = RestHelper.convertToException(e);
                    this.failed(ex, request);
                }
            }

            @Override
            public void failed(Exception ex, RestOperation request) {
                // A missing key is passed on without logging.
                if (!(ex instanceof KeyNotFoundException)) {
                    LOGGER.fine(String.format("Failure loading state for key:%s: %s", getStorageKey(), RestHelper.throwableStackToString(ex)));
                }
                completion.failed(ex, request);
            }
        };

        this.loadStateByKey(this.getStorageKey(), localCompletion);
    }

    /**
     * Load the state of a child resource of this REST resource  
     * @param resourceName
     * @param completion
     */
    protected void loadChildResourceState(String resourceName, RestRequestCompletion completion) {
        if ((resourceName == null) || resourceName.equals("")) {
            throw new IllegalArgumentException("resourceName");
        }
        this.setPersisted(true);

        String storageKey = this.getStorageKey();
        // Example: storage key "mgmt/x" and resource "child" give "mgmt/x/child". The builder is
        // presized to that length.
        StringBuilder builder = new StringBuilder(storageKey.length() + 1 + resourceName.length());
        builder.append(storageKey);
        builder.append("/");
        builder.append(resourceName);
        String childStorageKey = builder.toString();

        this.loadStateByKey(childStorageKey, completion);

    }

    protected void loadStateByKey(String storageKey, RestRequestCompletion completion) {
        // Loads state from data storage.
        if (completion == null) {
            throw new IllegalArgumentException("completion");
        }

        URI serverStorageUri = this.getServer().getStorageUri();

        // Without a storage URI (standalone), completion fails with a null request. completeStart
        // records that as a storage exception.
        if (serverStorageUri == null) {
            completion.failed(new IllegalStateException(ERROR_IN_STANDALONE_MODE), null);
            return;
        }

        RestOperation get = RestOperation.create();
        URI storageUri = RestHelper.buildUriWithQuerySafe(serverStorageUri, "key", storageKey);
        get.setUri(storageUri).setCompletion(completion).setReferer(this.uri.toString());
        this.sendGet(get);
    }

    /**
     * Persist state to data storage.
     * 
     * @param state State to be persisted.
     */
    protected void saveState(RestWorkerState state, RestRequestCompletion completion) {
        // persist a serialized copy of the state
        this.saveState(RestOperation.create().setBody(state).getParsedBody(), completion);
    }

    /**
     * Serializing through a RestOperation body produces a detached JSON copy. A non-null
     * generation overwrites the copy's "generation".
     */
    protected void saveState(RestWorkerState state, RestRequestCompletion completion, Long generation) {
        // persist a serialized copy of the state, with the given generation if any
        JsonElement clonedAndSerializedState = RestOperation.create().setBody(state).getParsedBody();

        if (generation != null) {
            JsonWrapper.setLongPrimitiveValueSafe((JsonObject) clonedAndSerializedState, "generation", generation);
        }

        this.saveState(clonedAndSerializedState, completion);
    }

    protected void saveState(JsonElement state, RestRequestCompletion completion) {
        this.setPersisted(true);

        URI serverStorageUri = this.getServer().getStorageUri();

        // In standalone mode a null completion means the save is silently skipped.
        if (serverStorageUri == null) {
            if (completion != null) {
                completion.failed(new IllegalStateException(ERROR_IN_STANDALONE_MODE), null);
            }
            return;
        }

        RestOperation post = RestOperation.create().setUri(serverStorageUri).setParsedBody(state).setCompletion(completion).setReferer(this.uri.toString());
        this.sendPost(post);
    }

    public void indexCreateOrReplaceItem(URI resourceUri, Object value, RestRequestCompletion completion) {
        // When the worker is not indexed, the completion is never called.
        if (!this.isIndexed) {
            // nothing more to do
            return;
        }

        IndexWorkerRequest indexWorkerRequest = new IndexWorkerRequest();
        indexWorkerRequest.items.add(new IndexWorkerRequest.Item(resourceUri.toString(), value));
        this.indexCreateOrReplaceItem(indexWorkerRequest, completion);
    }

    public void indexCreateOrReplaceItem(IndexWorkerRequest request, final RestRequestCompletion completion) {
        if (!this.isIndexed) {
            // nothing more to do
            return;
        }

        // A description on the example state is copied into the index request.
        RestWorkerState exampleState = this.getExampleState();
        if (exampleState instanceof RestWorkerStateWithDescription) {
            request.description = ((RestWorkerStateWithDescription) exampleState).description;
        }

        RestOperation post = RestOperation.create().setUri(this.getServer().getConfigIndexUri()).setBody(request).setCompletion(completion).setReferer(this.uri.toString());
        this.sendPost(post);

    }

    public void indexDeleteItem(URI resourceUri, final RestRequestCompletion completion){
        if (!this.isIndexed) {
            // nothing more to do
            return;
        }

        IndexWorkerRequest indexWorkerRequest = new IndexWorkerRequest();
        indexWorkerRequest.items.add(new IndexWorkerRequest.Item(resourceUri.toString()));
        this.indexDeleteItem(indexWorkerRequest, completion);
    }

    public void indexDeleteItem(IndexWorkerRequest request, final RestRequestCompletion completion){
        if (!this.isIndexed) {
            // nothing more to do
            return;
        }
        RestOperation delete = RestOperation.create().setUri(this.getServer().getConfigIndexUri()).setBody(request).setCompletion(completion);
        this.sendDelete(delete);
    }


    /**
     * Return true if the request has URI parameters that should be processed by the RestIndexWorker query logic.
     */
    protected boolean isIndexingRequest(RestOperation request){
        for (String key : request.getParameters().keySet()) {
            if (RestHelper.ODATA_URI_FIELDS.contains(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Forward GET command to "/[collectionName]/indexing" to get individual item states from the
     * indexing worker, then substitute collection state in response.  Sends response to action's
     * completion when finished. The response will contain merged collection state and states of the
     * individual collection items themselves.
     *
     * @param get The original GET request from the derived class.
     * @param workerState Worker state for parent collection.
     */
    public void forwardQuery(final RestOperation get, final RestWorkerState workerState){
        // Unlike the other index calls, this throws instead of returning when indexing is off.
        if (!this.isIndexed) {
            // nothing more to do
            throw new IllegalStateException("indexing not enabled");
        }

        // forward GET request to the indexing worker and intercept the response to
        // merge collection state into the items part of the response
        URI indexingUri = RestHelper.buildUriWithQuery(RestHelper.extendUriSafe(this.getUri(), RestWorker.INDEXING_SUFFIX), get.getUri());
        // The clone carries the original query to <uri>/indexing. The merged body is then copied
        // into the original GET, which is completed or failed with the sub-request.
        RestOperation indexingRequest = (RestOperation) get.clone();
        indexingRequest.setUri(indexingUri).setCompletion(new RestRequestCompletion() {

            @Override
            public void completed(RestOperation request) {
                // merge state from collection with items returned from indexing_worker
                RestWorkerHelperIndexing.mergeCollectionStateWithItems(request, workerState);

                // update original get request with completed sub-request, then complete it
                get.setBody(request.getBodyAsString());
                get.complete();
            }

            @Override
            public void failed(Exception ex, RestOperation request) {
                get.fail(ex);
            }
        });

        this.sendGet(indexingRequest);
    }

    public void indexQuery(String filter, int top, int skip, String select, String orderby, final RestRequestCompletion completion) throws Exception {
        if (!this.isIndexed) {
            // nothing more to do
            return;
        }

        // Requires indexingWorker, which exists only when the server has a config index URI.
        URI queryUri = RestHelper.buildConfigIndexQueryURI(this.indexingWorker.getUri(), filter, top, skip, select, orderby);
        RestOperation get = RestOperation.create().setUri(queryUri).setCompletion(completion).setReferer(this.uri.toString());
        this.sendGet(get);
    }

    public URI makePublicUri(URI uri) {
        return RestHelper.makePublicUri(uri);
    }

    public URI makePublicUri(String uriString) {
        URI uri;
        try {
            uri = new URI(uriString);
        } catch (URISyntaxException e) {
            // A malformed string yields null rather than an exception.
            return null;
        }
        return RestHelper.makePublicUri(uri);
    }

    public URI makeLocalUri(URI uri) {
        return RestHelper.makeLocalUri(uri, this.getServer().getPort());
    }

    public URI buildLocalUri(String... pathStrings) {
        URI uri = RestHelper.buildUri("http", "localhost", this.server.getPort(), pathStrings);
        return uri;
    }

    public URI makeLocalUri(String uriString) {
        URI uri;
        try {
            uri = new URI(uriString);
        } catch (URISyntaxException e) {
            return null;
        }
        return RestHelper.makeLocalUri(uri, this.getServer().getPort());
    }

    /**
     * Side effect: it also records state's class as the worker's state class.
     */
    public String makeKind(String uriPath, RestWorkerState state) {
        if (state == null) {
            throw new IllegalArgumentException("state is null");
        }
        this.setStateClass(state.getClass());
        state.kind = RestHelper.makeKind(uriPath, state.getClass());
        return state.kind;
    }

    protected void registerPublicUri(final String uriSuffixHint, final RestRequestCompletion completion) {
        RestRequestCompletion nestedCompletion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation operation) {
                // The suffix is stored only on success and in normalized form. onShutdownImpl uses
                // it to unregister.
                final String normalizedUriSuffixHint = RestHelper.normalizeUriPath(uriSuffixHint);
                RestWorker.this.publicUriSuffix = normalizedUriSuffixHint;
                if (completion != null) {
                    completion.completed(operation);
                }
            }

            @Override
            public void failed(Exception ex, RestOperation operation) {
                if (completion != null) {
                    completion.failed(ex, operation);
                }
            }
        };

        RestHelper.registerPublicUri(this.getUri(), uriSuffixHint, this.isExplicit, nestedCompletion);
    }

    protected void unRegisterPublicUri(String uriSuffixHint, RestRequestCompletion completion) {
        if ((uriSuffixHint == null) || uriSuffixHint.isEmpty()) {
            throw new IllegalArgumentException("uriSuffix");
        }

        // No forwarder URI means standalone mode. The completion, if any, fails and nothing is
        // sent.
        if (WellKnownPorts.getForwarderUri() == null) {
            if (completion != null) {
                completion.failed(new IllegalStateException(ERROR_IN_STANDALONE_MODE), null);
            }
            return; // standalone
        }

        uriSuffixHint = RestHelper.normalizeUriPath(uriSuffixHint);
        RestOperation delete = RestOperation.create();
        try {
            URI forwarderUri = RestHelper.buildUriWithQuery(WellKnownPorts.getForwarderUri(), "external",
                    WellKnownPorts.makePublicUriPath(uriSuffixHint));
            delete.setUri(forwarderUri).setCompletion(completion).setReferer(this.uri.toString());

            this.sendDelete(delete);

            // clear this field now because the uri was unregistered from the forwarder
            if (uriSuffixHint.equals(this.publicUriSuffix)) {
                // Cleared as soon as the DELETE is sent, without waiting for its completion.
                this.publicUriSuffix = null;
            }
        } catch (Exception e) {
            this.logger.severe(e.toString());
            if (completion != null) {
                completion.failed(e, delete);
            }
        }

    }

    /**
     * Example: worker generation 7 becomes 8 in both the worker and the state, and 8 is returned.
     */
    protected long updateStateManagementInfo(RestWorkerState state) {
        if (state == null) {
            throw new IllegalArgumentException("state");
        }

        if (this.stateClass == null) {
            this.setStateClass(state.getClass());  // record class for derived class if  not already set 
        }

        long newGen = 0;
        long newTimestamp = RestHelper.getNowMicrosUtc();

        // Locking the state keeps its generation and timestamp paired with the worker's.
        synchronized (state) {
            // update both state and worker field for convenience and use by stats (easier to read worker than worker state)
            newGen = ++this.generation;
            this.lastUpdateMicros = newTimestamp;

            state.lastUpdateMicros = newTimestamp;
            state.generation = newGen;
        }

        // These stats are updated whatever the tracing level.
        this.updateStat(STAT_NAME_GENERATION, newGen);
        this.updateStat(STAT_NAME_LAST_UPDATE_TIMESTAMP, newTimestamp);

        return newGen;
    }

    protected void completePost(RestOperation operation, Object body, RestWorkerState state) {
        this.completeOperation(operation, body, state, this.isPersisted, this.isIndexed);
    }

    protected void completePatch(RestOperation operation, Object body, RestWorkerState state) {
        this.completeOperation(operation, body, state, this.isPersisted, this.isIndexed);
    }

    protected void completePut(RestOperation operation, Object body, RestWorkerState state) {
        this.completeOperation(operation, body, state, this.isPersisted, this.isIndexed);
    }

    protected void completeDelete(RestOperation operation, Object body, RestWorkerState state) {
        this.completeOperation(operation, body, state, this.isPersisted, this.isIndexed);
    }

    protected void completeOptions(RestOperation operation) {
        this.completeOperation(operation, null, null, false, false);
    }

    protected void completeOperation(RestOperation operation, Object body, RestWorkerState state, boolean saveState, boolean indexState) {
        this.completeOperation(operation, body, state, saveState, indexState, true);
    }

    protected enum CompleteOperationStage {
        UpdateStateAndSave,
        PublishAndIndex,
        CompleteOperation
    }

    /**
     * Generic single point of handling for all necessary signals to be sent when an operation on a worker's state is
     * completed at a whitebox REST worker. The following signals are handled - 1) Update state management info, such
     * as generation and lastUpdate time 2) Persist the updated state, 3) Publish the operation to any subscribers, and
     * 4) Index the state for query accessibility
     * 
     * @param operation Operation that performed the state mutation
     * @param body Body associated with the operation
     * @param state State of the entity after it has been mutated
     * @param saveState True if the state should be persisted
     * @param indexState True if the state should be indexed
     * @param completeOperation True if the operation should be completed
     */
    protected void completeOperation(RestOperation operation, Object body, RestWorkerState state,
            boolean saveState, boolean indexState, boolean completeOperation) {
        this.processCompleteOperationStage(operation, body, state, saveState, indexState, completeOperation, true, CompleteOperationStage.UpdateStateAndSave);
    }

    protected void completeOperation(RestOperation operation, Object body, RestWorkerState state,
            boolean saveState, boolean indexState, boolean completeOperation, boolean publishOperation) {
        this.processCompleteOperationStage(operation, body, state, saveState, indexState, completeOperation, publishOperation, CompleteOperationStage.UpdateStateAndSave);
    }

    protected void processCompleteOperationStage(RestOperation operation, Object body, RestWorkerState state,
            boolean saveState, boolean indexState, boolean completeOperation, CompleteOperationStage stage) {
        this.processCompleteOperationStage(operation, body, state, saveState, indexState, completeOperation, true, stage);
    }

    /**
     * Runs the steps after a state change. When not eagerly consistent, save, publish and index
     * are only started and the operation is completed at once. When eagerly consistent, each stage
     * starts from the previous stage's completion.
     */
    private void processCompleteOperationStage(final RestOperation operation, final Object body,
            final RestWorkerState state, final boolean saveState, final boolean indexState,
            final boolean completeOperation, final boolean publishOperation, CompleteOperationStage stage) {
        if (state == null) {
            throw new IllegalArgumentException("state");
        }

        if (operation == null) {
            throw new IllegalArgumentException("operation");
        }

        RestMethod method = operation.getMethod();
        // Only a DELETE may have a null body.
        if ((method != RestMethod.DELETE) && (body == null)) {
            throw new IllegalArgumentException("body");
        }

        if (!this.isEagerlyConsistent) {
            long gen = this.completeOperationDoUpdateStateStage(operation, body, state);

            if (saveState) {
                this.saveState(state, null, gen);
            }

            if (publishOperation) {
                this.publish(operation);
            }

            if (indexState) {
                this.completeOperationDoIndexStage(operation, body, method, null);
            }

            if (completeOperation) {
                operation.complete();
            }

            return;
        }

        long gen = 0;

        switch (stage) {
        case UpdateStateAndSave:
            if (this.stateClass == null) {
                // paranoid copy for initial state
                this.setStateClass(state.getClass());
            }

            gen = this.completeOperationDoUpdateStateStage(operation, body, state);

            if (!saveState) {
                // then skip saving and move on to the next stage...
                this.processCompleteOperationStage(operation, body, state, saveState, indexState, completeOperation, publishOperation, CompleteOperationStage.PublishAndIndex);
                return;
            }

            // A save failure fails the operation, if it is to be completed, and ends the chain, so
            // neither publish nor index runs. A coordinated operation does not publish here; it is
            // published later.
            this.saveState(state, new RestRequestCompletion() {
                @Override
                public void completed(RestOperation storageRequest) {
                    // if we have  coordinationId, run publish later after all other replicas have completed
                    RestWorker.this.processCompleteOperationStage(operation, body, state, saveState, indexState, completeOperation,operation.getCoordinationId() != null ? false : publishOperation, CompleteOperationStage.PublishAndIndex);
                }

                @Override
                public void failed(Exception ex, RestOperation storageRequest) {
                    if (completeOperation) {
                        operation.fail(ex);
                    }
                }
            }, gen);

            break;

        case PublishAndIndex:
            if (publishOperation) {
                this.publish(operation);
            }

            if (!indexState) {
                this.processCompleteOperationStage(operation, body, state, saveState, indexState, completeOperation, publishOperation, CompleteOperationStage.CompleteOperation);
                return;
            }

            // An index failure likewise fails the operation and skips the final stage.
            RestRequestCompletion indexCompletion = new RestRequestCompletion() {
                @Override
                public void completed(RestOperation request) {
                    RestWorker.this.processCompleteOperationStage(operation, body, state, saveState, indexState, completeOperation, publishOperation, CompleteOperationStage.CompleteOperation);
                }

                @Override
                public void failed(Exception ex, RestOperation request) {
                    if (completeOperation) {
                        operation.fail(ex);
                    }
                }
            };

            this.completeOperationDoIndexStage(operation, body, method, indexCompletion);
            break;

        case CompleteOperation:
            if (completeOperation) {
                operation.complete();
            }

            break;
        }
    }

    private void completeOperationDoIndexStage(RestOperation operation, Object body, RestMethod method, RestRequestCompletion indexCompletion) {
        URI publicUri = this.makePublicUri(operation.getUri());
        // A DELETE removes the item, and other methods create or replace it.
        if (method == RestMethod.DELETE) {
            this.indexDeleteItem(publicUri, indexCompletion);
        } else if (method == RestMethod.POST) {
            // for a POST, index the created resource by its selfLink rather than the collection uri

            JsonElement parsedBody = operation.getParsedBody();
            // A POST is indexed under the selfLink in the body the worker supplied. Without one,
            // the request's public URI is used. A malformed selfLink is logged and nothing is
            // indexed.
            JsonElement link = parsedBody.getAsJsonObject().get("selfLink");
            if (link != null) {
                try {
                    this.indexCreateOrReplaceItem(new URI(link.getAsString()),body, indexCompletion);
                } catch (URISyntaxException e) {
                    this.getLogger().warning(RestHelper.throwableStackToString(e));
                }
            } else {
                // old way
                this.indexCreateOrReplaceItem(publicUri, body, indexCompletion);
            }
        } else {
            this.indexCreateOrReplaceItem(publicUri, body, indexCompletion);
        
        }
    }

    private long completeOperationDoUpdateStateStage(RestOperation operation, Object body, RestWorkerState state) {
        long gen = this.updateStateManagementInfo(state);

        // Set the generation in the operation parameters when operation tracing is on.
        if (RestHelper.getOperationTracingLevel().intValue() != Level.OFF.intValue()) {
            // The generation parameter is added only when operation tracing is not OFF.
            operation.setParameter("generation", Long.toString(state.generation));
        }

        // re-set body based on what the derived worker provided: strings are set as strings,
        // other objects are serialized as JSON.
        if (body instanceof String) {
            // A String body is sent verbatim, and any other object is serialized as JSON.
            operation.setBody((String) body);
        } else {
            operation.setBody(body);
        }
        return gen;
    }

    /**
     * Publish a successful operation.
     * 
     * @param operation
     */
    protected void publish(RestOperation operation) {
        // Nothing is published by helpers, before start or after shutdown, or while a coordination
        // task is in progress.
        RestWorkerHelperSubscriptions worker = this.subscriptionsWorker;
        if (worker == null) {
            // Worker may be a helper
            return;
        }

        RestWorkerHelperMisc miscHelper = this.miscHelperWorker;
        if (miscHelper == null) {
            return;
        }

        // If coordinated operation, do not publish now
        if (miscHelper.isCoordinationTaskInProgress()) {
            return;
        }

        worker.publish(operation);
    }

    /**
     * Provides a method by which workers can schedule recurring tasks or a one-shot task.
     * <p>
     * Use cases for this method are where the worker needs to do something that can be delayed
     * arbitrarily. If count is 1 and an interval is given, the interval is used as the delay instead.
     * <p>
     * The returned TimerTask needs to be tracked. The worker can use cancelTask(timerTask) to cancel the task.
     * This MUST be called to avoid leaking timers!
     * 
     * @param task The code to run at the appropriate time.
     * @param intervalMilliSeconds The interval between executions of the task in milliseconds.
     * @param count The maximum number of times to run the task. The worker is responsible for doing
     *            appropriate shutdown to stop the task at the desired time.
     * @return The timer task being run.
     */
    public TimerTask scheduleTask(
            final Runnable task,
            int intervalMilliSeconds,
            int count) {
        int delayMilliSeconds = 0;
        // Example: (task, 5000, 1) runs once after 5000 ms, with interval 0.
        if ((count == 1) && (intervalMilliSeconds > 0)) {
            getLogger().fineFmt(
                    "scheduleTask() incorrectly called with interval=%s. Setting delay instead. Change code to use scheduleTaskOnce().",
                    intervalMilliSeconds);
            delayMilliSeconds = intervalMilliSeconds;
            intervalMilliSeconds = 0;
        }

        return this.getScheduleTaskManager().scheduleTask(task, true, delayMilliSeconds, intervalMilliSeconds, count);
    }

    /**
     * Responsible for taking a runnable and scheduling it on a timer and only running it once.
     * <p>
     * Use cases for this method are where the worker needs to do something that can be delayed
     * arbitrarily.
     * <p>
     * The returned TimerTask needs to be tracked. The worker can use cancelTask(timerTask) to cancel the task.
     * This MUST be called to avoid leaking timers!
     * 
     * @param task The code to run at the appropriate time.
     * @param delayMilliSeconds The delay in milliseconds before running the task.
     * @return The timer task being run.
     */
    public TimerTask scheduleTaskOnce(final Runnable task, int delayMilliSeconds) {
        return this.getScheduleTaskManager().scheduleTaskOnce(task, delayMilliSeconds);
    }

    public TimerTask scheduleTask(
            final Runnable task,
            boolean isFixedDelay,
            int delayMilliSeconds,
            int intervalMilliSeconds,
            int count) {
        return this.getScheduleTaskManager().scheduleTask(task, isFixedDelay, delayMilliSeconds, intervalMilliSeconds, count);
    }

    /**
     * Responsible for cancelling a task set on the time.
     * <p>
     * Use cases for this method are where the worker scheduled some recurring task via
     * scheduleTask() and it needs to be cancelled at some point in its lifecycle. Done incorrectly
     * this could cause a memory leak so this is provided as a central place to cancel timerTasks.
     * 
     * @param timerTask The task to cancel.
     */
    public void cancelTask(TimerTask timerTask) {
        if (timerTask == null) {
            throw new IllegalArgumentException("timerTask");
        }

        // Errors from cancel are logged, not thrown.
        try {
            // BEWARE OF RACE CONDITION. You can cancel a task multiple times without an exception
            timerTask.cancel();
        } catch (Throwable t) {
            logger.warning(t.toString());
        }
    }

    /**
     * Gets the logger that helps log work done in the worker.
     * 
     * Throws IllegalStateException if called before the logger has been created.
     * 
     * @return logger instance.
     */
    public RestLogger getLogger() {
        // Only createLogger sets the logger, so calls before start throw.
        if (null == this.logger) {
            throw new IllegalStateException("RestWorker has a null logger probably because RestWorker.onStart() has not been called");
        } else {
            return this.logger;
            }
     }

    /**
     * This i not a speedup over the other methods since the op tracing is a very fast check; however, it prevents the code from cluttering up.
     */
    protected void updateStatIfTracingEnabled(String name, double value) {
        // Level values: INFO is 800. WARNING (900) and OFF skip the update.
        if (RestHelper.getOperationTracingLevel().intValue() > Level.INFO.intValue()) {
            return;
        }
        this.updateStat(name, value, null);
    }

    protected void updateStat(String name, double value) {
        this.updateStat(name, value, null);
    }

    protected void updateStat(String name, double value, String description) {
        // Stats are silently dropped before start and after shutdown, when there is no misc
        // helper.
        RestWorkerHelperMisc miscWorker = this.miscHelperWorker;
        if (miscWorker == null) {
            return;
        }

        RestWorkerStats statsWorker = miscWorker.getStats();
        if (statsWorker == null) {
            return;
        }
        statsWorker.updateStat(name, value, description);
    }

    protected void updateStat(String name, String description) {
        RestWorkerHelperMisc miscWorker = this.miscHelperWorker;
        if (miscWorker == null) {
            return;
        }

        RestWorkerStats statsWorker = miscWorker.getStats();
        if (statsWorker == null) {
            return;
        }

        statsWorker.updateStat(name, description);
    }


    protected void updateRelativeStat(String name, double delta) {
        if (this.miscHelperWorker == null) {
            // may not be available on helpers
            return;
        }
        this.miscHelperWorker.getStats().updateRelativeStat(name, delta, null);
    }

    protected void updateMovingAverageStat(String name, double delta) {
        if (this.miscHelperWorker == null) {
            // may not be available on helpers
            return;
        }
        this.miscHelperWorker.getStats().updateMovingAverageStat(name, delta, null);
    }

    protected void updateMovingAverageStat(String name, double delta, String description) {
        if (this.miscHelperWorker == null) {
            // may not be available on helpers
            return;
        }
        this.miscHelperWorker.getStats().updateMovingAverageStat(name, delta, description);
    }

    protected void updateRelativeStat(String name, double delta, String description) {
        if (this.miscHelperWorker == null) {
            // may not be available on helpers
            return;
        }
        this.miscHelperWorker.getStats().updateRelativeStat(name, delta, description);
    }

    public RestServer getServer() {
        return this.server;
    }

    public URI getUri() {
        return this.uri;
    }

    /**
     * Workers should expose this as "selfLink" when presenting their state. Think about this before deciding to use original uri -- you might not have desired impact.
     * 
     * @return
     */
    public URI getSelfLink() {
        return RestHelper.makePublicUri(this.uri); // makePublicUri handles relative and absolute uris. 
    }

    public RestAvailabilityMonitor createAvailabilityMonitor(URI... resources) {
        return RestAvailabilityMonitor.create(resources);
    }

    /**
     * Appends one or more path segments to the Uri used to create this worker.
     * 
     * @param pathSegments Path segments to append.
     * @return
     */
    public String makeChildPath(String... pathSegments) {
        StringBuilder sb = new StringBuilder(this.getUri().getPath());
        for (String s : pathSegments) {
            sb.append(RestHelper.normalizeUriPath(s));
        }

        return sb.toString();
    }

    void setServer(RestServer server) {
        this.server = server;
    }

    public RestWorkerStats getStats() {
        if (this.miscHelperWorker == null) {
            return null;
        }
        return this.miscHelperWorker.getStats();
    }

    public void setUri(URI uri) {
        // The URI may be set again only to an equal value. equals, hashCode and compareTo depend
        // on it.
        if ((this.uri != null) && !this.uri.equals(uri)) {
            throw new IllegalStateException("URI  already set for worker");
        }
        this.uri = uri;
    }

    public boolean isStarted() {
        return this.isStarted;
    }

    /**
     * Indicates that the pass-through flag is set on this worker.
     */
    boolean isPassThrough() {
        return this.isPassThrough;
    }

    protected void setPassThrough(boolean isPassThrough) {
        this.isPassThrough = isPassThrough;
    }

    boolean isHelper() {
        return this.isHelper;
    }

    protected void setHelper(boolean isHelper) {
        this.isHelper = isHelper;
    }

    public void setIndexed(boolean indexed) {
        this.isIndexed = indexed;
    }

    /**
     * Enables or disables replication; enabling switches the replication method from NONE to STANDARD.
     */
    protected void setReplicated(boolean isReplicated) {
        this.isReplicated = isReplicated;
        // Enabling upgrades NONE to STANDARD. Disabling leaves the replication method as it is.
        if (isReplicated && this.replicationMethod == ReplicationMethod.NONE) {
            this.replicationMethod = ReplicationMethod.STANDARD;
        }
    }

    protected boolean isReplicated() {
        return this.isReplicated;
    }

    protected void setReplicationMethod(ReplicationMethod replication) {
        this.replicationMethod = replication;
    }

    protected ReplicationMethod getReplicationMethod() {
        return this.replicationMethod;
    }

    protected long getLastUpdateTimeMicros() {
        return this.lastUpdateMicros;
    }

    protected void setLastUpdateTimeMicros(long lastUpdateTimeMicros) {
        this.lastUpdateMicros = lastUpdateTimeMicros;
    }

    protected long getGeneration() {
        return this.generation;
    }

    protected void setGeneration(long generation) {
        this.generation = generation;
    }

    /**
     * Resource type managed by this worker instance. This is used at runtime to ensure the type of resource state assigned to this instance remains consistent
     * for the duration of the instance's lifetime.
     * 
     * @return
     */
    public Class<?> getStateClass() {
        return this.stateClass;

    }

    /**
     * Changing the class or setting null logs through getLogger, which requires the logger to
     * exist.
     */
    public void setStateClass(Class<?> stateType) {
        // paranoid check...
        if (   stateType != null
                && this.stateClass != null
                && !stateType.equals(this.stateClass)) {
            getLogger().warningFmt(
                    "stateClass is being changed from %s to %s.  This is not illegal but is unexpected.",
                    this.stateClass.getName(),
                    stateType.getName());
        }

        if (stateType == null) {
            getLogger().warning("stateClass is being set to null.  This is not illegal but is unexpected.");
        }
        if ( stateType != null && !RestWorkerState.class.isAssignableFrom(stateType)) {
            throw new IllegalArgumentException(String.format(
                    "stateType (%s) is illegal as it is not derived from RestWorkerState",
                    stateType.getName()));
        }

        this.stateClass = stateType;

    }

    /**
     * Built lazily and cached. It returns null when the state class is unknown. A failed build is
     * not cached, so the next call tries again.
     */
    protected RestWorkerState getExampleState() {
        if (this.stateClass == null) {
            this.getLogger().warning("providing null example because stateClass is unknown");
            return null;
        }

        if (null != this.stateExample) {
            return this.stateExample;
        }

        String kind = RestHelper.makeKind(this.getUri().getPath(), this.stateClass);
        URI selfLink = RestHelper.extendUriSafe(this.getSelfLink(), EXAMPLE_URI_SUFFIX);

        RestWorkerState example = RestWorker.makeExampleState(this.stateClass, kind, selfLink);

        // Some other thread may have won the race to set this
        if (null != this.stateExample) {
            return this.stateExample;
        }

        this.stateExample = example;

        return this.stateExample;
    }

    /**
     * Returns a RestWorkerExampleStats intsance for a REST worker (i.e., POJO to Json serialization example).
     */
    protected RestWorkerExampleStats getExampleStatsState() {
        RestWorkerExampleStats exampleStats = new RestWorkerExampleStats();
        exampleStats.kind = RestHelper.makeKind(RestHelper.buildUriPath(this.getUri().getPath(), EXAMPLE_STATS_URI_SUFFIX), RestWorkerStats.class);
        exampleStats.selfLink = RestHelper.extendUriSafe(this.getSelfLink(), EXAMPLE_STATS_URI_SUFFIX);
        return exampleStats;
    }

    protected RestWorkerExampleStats getExampleStatsState(RestOperation request) {
        return this.getExampleStatsState();
    }

    /**
     * Allocates an example state for the give type. Will succeed if the class provides a default ctor; however, class implementation will provide better
     * examples as they will have static initializers setting a more thoughtful state.
     * 
     * @param stateType Class of example state to be built.
     * @return The example state, or null if it could not be built.
     */
    protected static RestWorkerState makeExampleState(Class<?> stateType, String kind, URI selfLink) {
        RestWorkerState exampleState;
        try {
            // This needs a usable default constructor. Any failure yields null.
            exampleState = ReflectionHelper.makeExampleState(stateType);
            exampleState.kind = kind;
            exampleState.selfLink = selfLink;
        } catch (Exception e) {
            String exMsg = RestHelper.throwableStackToString(e);
            LOGGER.warning("example auto gen failed so returning null.  Exception being eaten here is " + exMsg);
            exampleState = null;
        }

        return exampleState;
    }

    /**
     * Sets the JavaScript file name, or null, served as this worker's presentation script.
     * If a file name is not set the default file, default/js/app.js, will be used.
     * 
     * @param scriptFileName Name of the JavaScript file to serve or null if none.
     */
    public void setPresentationScriptFileName(String scriptFileName) {
        this.presentationScriptFileName = scriptFileName;
    }

    /**
     * Gets the JavaScript file corresponding to this worker that may be null.
     * 
     * @return JavaScript file name that may be null.
     */
    public String getPresentationScriptFileName() {
        return this.presentationScriptFileName;
    }

    /**
     * Sets the HTML file name, or null, served as this worker's presentation page.
     * If a file name is not set then the default file, default/default.html, will be used.
     * 
     * @param htmlFileName Name of the HTML file to serve or null if none.
     */
    public void setPresentationHtmlFileName(String htmlFileName) {
        this.presentationHtmlFileName = htmlFileName;
    }

    /**
     * Gets the HTML file corresponding to this worker that may be null.
     * 
     * @return HTML file name that may be null.
     */
    public String getPresentationHtmlFileName() {
        return this.presentationHtmlFileName;
    }

    /**
     * Returns true if the worker supports indexing so that it can be queried using ODATA parameters.
     */
    public boolean isIndexed() {
        return this.isIndexed;
    }

    public boolean isSynchronized() {
        return this.isSynchronized;
    }

    public boolean isPersisted() {
        return this.isPersisted;
    }

    /**
     * Marks the worker state as persisted. loadState and saveState set this to true. By default, isPersisted is false.
     * 
     * @param isPersisted
     */
    public void setPersisted(boolean isPersisted) {
        this.isPersisted = isPersisted;
    }

    public boolean isEagerlyConsistent() {
        return this.isEagerlyConsistent;
    }

    /**
     * True - update operations complete only after saving, publishing and indexing have each finished in turn,
     * and GET requests on a persisted worker are not held back by active updates.
     * False - the operation is completed right after saving, publishing and indexing are started.
     * 
     * @param isEagerlyConsistent
     */
    public void setEagerlyConsistent(boolean isEagerlyConsistent) {
        this.isEagerlyConsistent = isEagerlyConsistent;
    }


    /**
     * Returns true if the worker is registered for access through a public URI.
     */
    public boolean isPublic() {
        return this.isPublic;
    }

    /**
     * If isPublic is false then the replication setting is turned off.
     * 
     * @param isPublic
     */
    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
        // Only the flag is cleared; replicationMethod is not changed.
        if (!this.isPublic) {
            // don't replicate non-public endpoints
            this.isReplicated = false;
        }

    }

    /**
     * Enables operation synchronization on this worker. When enabled, prevents all GET requests from completing while a PATCH, PUT, POST or DELETE
     * operation is active. Also prevents PATCH, PUT, POST or DELETE operations from completing while a GET operation is active. Note, if GET eager
     * consistency is enabled and the worker is persisted, then GET requests are allowed to run concurrently with an active update operation.
     */
    protected synchronized void setSynchronized(boolean isSynchronized) {
        // The synchronization mode is fixed once the worker has started.
        if (this.isStarted) {
            throw new IllegalStateException("onStart already called");
        }

        this.isSynchronized = isSynchronized;

        if (isSynchronized) {
            this.initializeOperationSynchronization(null);
        } else if (this.sync != null) {
            this.drainPendingQueues(this.sync, new CancellationException("Synchronization disabled"));
        }
    }

    public void setMaxPendingOperations(long max) {
        // The minimum is 1, so at least one operation can be pending per queue.
        if (max < 1) {
            throw new IllegalArgumentException("max");
        }

        this.maxPendingOperations = max;
    }

    /**
     * 
     * @return The current queue of "pending" operations for the worker.
     */
    private ConcurrentLinkedQueue<RestOperation> getPendingUpdateQueue() {
        if (this.sync == null) {
            return null;
        }

        return this.sync.pendingUpdateQueue;
    }

    /**
     * Not normally called directly. Clears the pending update operation queue.
     * As a rule, queues used by the platform are not encapsulated, which allows them to be directly
     * updated. Since clearing internal queues is dangerous, this method provides a safe way to do so
     * on the specific queues that can be safely cleared.
     */
    protected synchronized void clearPendingUpdateQueue() {
        // This drops the queue without failing its operations or resetting
        // pendingUpdateOperationCount.
        if ((this.sync == null) || (this.sync.pendingUpdateQueue == null)) {
            return;
        }

        this.sync.pendingUpdateQueue = null;
    }

    /**
     * 
     * @return The current queue of "pending" operations for the worker.
     */
    private ConcurrentLinkedQueue<RestOperation> getPendingGetQueue() {
        if (this.sync == null) {
            return null;
        }

        return this.sync.pendingGetQueue;
    }

    /**
     * Not normally called directly. Clears the pending GET operation queue. As a rule, queues used
     * by the platform are not encapsulated, which allows them to be directly updated. Since
     * clearing internal queues is dangerous, this method provides a safe way to do so on the
     * specific queues that can be safely cleared.
     */
    protected synchronized void clearPendingGetQueue() {
        if ((this.sync == null) || (this.sync.pendingGetQueue == null)) {
            return;
        }

        this.sync.pendingGetQueue = null;
    }

    /**
     * Returns the current queue of operations "active" on the worker.
     */
    private Queue<RestOperation> getActiveOperationQueue() {
        if (this.sync == null) {
            return null;
        }

        return this.sync.activeOperationQueue;
    }

    /**
     * Not normally called directly. Clears the active operation queue. As a rule, queues used by
     * the platform are not encapsulated, which allows them to be directly updated. Since clearing
     * internal queues is dangerous, this method provides a safe way to do so on the specific queues
     * that can be safely cleared.
     */
    protected synchronized void clearActiveOperationQueue() {
        if ((this.sync == null) || (this.sync.activeOperationQueue == null)) {
            return;
        }

        this.sync.activeOperationQueue = null;
    }

    /**
     * Scans the pending and active queues and fails any expired operations.
     * 
     * @param now The time to use as "current".
     */
    protected void checkForExpiredOperations(Date now) {
        // Only the collection-scope queues are scanned, not the per-key states.
        Queue<RestOperation> queue = this.getPendingGetQueue();

        RestWorker.checkForExpiredOperations(this, now, queue);

        queue = this.getPendingUpdateQueue();

        RestWorker.checkForExpiredOperations(this, now, queue);

        queue = this.getActiveOperationQueue();

        RestWorker.checkForExpiredOperations(this, now, queue);
    }

    /**
     * Helper routine used to  examine expiration on ops in a given queue and fail the expired ones.
     * 
     * @param worker
     * @param now       The time to use as "current".
     * @param queue     The queue to test
     */
    protected static void checkForExpiredOperations(RestWorker worker, Date now, Queue<RestOperation> queue) {
        if ((queue == null) || queue.isEmpty()) {
            return;
        }

        // Expired operations are failed in place. They stay in the queue and the counters are
        // unchanged.
        for (RestOperation op : queue) {
            if (op.getExpiration() == null) {
                continue;
            }

            // An operation expiring exactly at now counts as expired.
            if (op.getExpiration().after(now)) {
                // still good
                continue;
            }

            // it's dead...
            worker.logAndFailDrainedOperation(
                    new TimeoutException(String.format("remoteSender:%s, method:%s ", op.getRemoteSender(), op.getMethod())),
                    op);

        }
    }

    public List<URI> getDependencies() {
        return new ArrayList<URI>(this.dependencies);
    }

    /**
     * Sets the URIs of the workers this worker depends on.
     * 
     * @param dependencies The uris of the required depdendencies.
     */
    public void setDependencies(URI... dependencies) {
        this.dependencies = Arrays.asList(dependencies);
    }

    protected void sendRequest(RestOperation request) {
        request.setReferer(this.getUri().toString());

        // An unresolvable URI fails the request instead of throwing. Relative URIs resolve against
        // the local port.
        try {
            request.setUri(RestHelper.detectAndFixForRelativeUri(request.getUri(), this.server.getPort()));
        } catch (Exception e) {
            // the uri could not be resolved, so fail the request
            request.fail(e);
            return;
        }

        RestRequestSender.sendRequest(request);
    }

    protected void sendGet(RestOperation request) {
        this.sendRequest(request.setMethod(RestMethod.GET));
    }

    protected void sendPost(RestOperation request) {
        this.sendRequest(request.setMethod(RestMethod.POST));
    }

    protected void sendPut(RestOperation request) {
        this.sendRequest(request.setMethod(RestMethod.PUT));
    }


    protected void sendPatch(RestOperation request) {
        this.sendRequest(request.setMethod(RestMethod.PATCH));
    }

    protected void sendDelete(RestOperation request) {
        this.sendRequest(request.setMethod(RestMethod.DELETE));
    }

    protected void sendOptions(RestOperation request) {
        this.sendRequest(request.setMethod(RestMethod.OPTIONS));
    }

    protected URI sendPostForSubscription(RestOperation request, RestServer server, RestRequestCompletion notification) throws Exception {
        request.setReferer(this.getUri().toString());

        // Unlike sendRequest, a resolution failure is thrown to the caller.
        request.setUri(RestHelper.detectAndFixForRelativeUri(request.getUri(), this.server.getPort()));

        return RestRequestSender.sendPostForSubscription(request, server, notification);
    }

    protected void sendDeleteForSubscription(RestOperation request, URI notificationWorkerUri) throws Exception {
        request.setReferer(this.getUri().toString());

        request.setUri(RestHelper.detectAndFixForRelativeUri(request.getUri(), this.getServer().getPort()));

        RestRequestSender.sendDeleteForSubscription(request, this.getServer(), notificationWorkerUri);
    }

    protected class StatStopWatch {
        private final StopWatch stopWatch;

        private final String name;
        private final StatUpdateType statUpdateType;

        public StatStopWatch(String name, StatUpdateType statUpdateType) {
            this.stopWatch = StopWatch.create();

            // The name is required because stop() records the time under it.
            if ((null == name) || name.isEmpty()) {
                throw new IllegalArgumentException("name may not be null or empty");
            }
            this.name = name;
            this.statUpdateType = statUpdateType;
        }

        /**
         * Stop stopWatch and update its named stat in the microseconds.
         * 
         * @return The stop watch time in microseconds.
         */
        public long stop() {
            long timeDiff = this.stopWatch.stop();
            switch (this.statUpdateType) {
            case BASIC:
                RestWorker.this.updateStat(this.name, timeDiff, "last time in microseconds.");
                break;
            case RELATIVE:
                RestWorker.this.updateRelativeStat(this.name, timeDiff, "cumulative time in microseconds.");
                break;
            case MOVING_AVERAGE:
                RestWorker.this.updateMovingAverageStat(this.name, timeDiff, "moving average time in microseconds.");
                break;
            }
            return timeDiff;
        }
    }

    public enum StatUpdateType {
        BASIC,
        RELATIVE,
        MOVING_AVERAGE
    }

    /**
     * True only between onStartImpl's helper registration and shutdown.
     */
    public boolean isAvailable() {
        return this.miscHelperWorker != null;
    }

    /**
     * When true, a worker stores each item of its state in a persisted collection where each item may is individually addressable.
     * By default, the isFineGrainedCollection is false.
     * 
     * @return
     */
    public boolean isFineGrainedCollection() {
        return this.isFineGrainedCollection;
    }

    /**
     * When true, a worker stores each item of its state in a persisted collection where each item is individually addressable.
     * 
     * @param isFineGrainedCollection
     */
    public void setFineGrainedCollection(boolean isFineGrainedCollection) {
        this.isFineGrainedCollection = isFineGrainedCollection;
    }

    /**
     * Indicates that  this  worker will only run on nodes explicitly added to the post rest server setup config
     * 
     * @return
     */
    public boolean isExplicit() {
        return this.isExplicit;
    }

    /**
     * Sets the isExplicit flag to true or false indicating whether this worker 
     * will run only on nodes explicitly added to the  rest server setup config
     * 
     * @param isExplicit
     */
    public void setIsExplicit(boolean isExplicit) {
        this.isExplicit = isExplicit;
    }

    /**
     * Returns true if the worker's state has fine grained permissions.
     * 
     * @return
     */
    public boolean hasFineGrainedPermissions() {
        return this.hasFineGrainedPermissions;
    }

    /**
     * Sets whether the worker's state has fine grained permissions.
     * 
     * @param hasFineGrainedPermissions
     */
    public void setFineGrainedPermissions(boolean hasFineGrainedPermissions) {
        this.hasFineGrainedPermissions = hasFineGrainedPermissions;
    }

    /**
     * Two workers are equal when they are of the same class and have the same URI.
     */
    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }

        // Equal means the same concrete class and an equal URI. Two workers with null URIs are
        // equal.
        if ((other == null) || !(other.getClass() == this.getClass())) {
            return false;
        }

        // object must be ref type at this point
        RestWorker otherRef = (RestWorker) other;

        // note that the uri is not final
        return (this.uri == otherRef.uri) || ((this.uri != null) && this.uri.equals(otherRef.uri));
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Consistent with equals: only the URI is hashed, and a null URI hashes to 31.
        int result = 31 + ((this.uri == null) ? 0 : this.uri.hashCode());

        return result;
    }

    // API to compare (uri) names
    @Override
    public int compareTo(RestWorker o) {
        // A null argument sorts before this worker.
        if (o == null) {
            return 1; // the  'if "this" is less'  response -- we are > null;
        }

        return this.uri.compareTo(o.uri);
    }

    ConcurrentLinkedQueue<RestOperation> getRequestReadyQueue() {
        return this.requestReadyQueue;
    }

    public RestWorkerHelperMisc getHelperWorker() {
        return this.miscHelperWorker;
    }

    /**
     * @see #getHelperWorker()
     * @return
     */
    public RestWorkerHelperMisc getStatsWorker() {
        return this.getHelperWorker();
    }

    /**
     * The request is sent only once its target URI is reported available. A monitor failure fails
     * the request.
     */
    public void waitAndSendRequest(final RestOperation request) {
        CompletionHandler<Void> completion = new CompletionHandler<Void>() {
            @Override
            public void completed(Void aVoid) {
                // the target is available, send the request
                RestWorker.this.sendRequest(request);
            }

            @Override
            public void failed(Exception exception, Void aVoid) {
                request.fail(exception);
            }
        };

        RestAvailabilityMonitor monitor = RestWorker.this.createAvailabilityMonitor(request.getUri());
        monitor.setAllAvailableCompletion(completion);
        monitor.start();
    }
}
