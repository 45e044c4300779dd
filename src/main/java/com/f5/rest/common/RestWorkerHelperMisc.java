package com.f5.rest.common;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * RestWorker helper that serves the stats, example, presentation and
 * coordination subresources of a parent worker.
 */
public class RestWorkerHelperMisc extends RestWorker {

    private final RestWorker parent;
    /**
     * Created lazily by checkAndInitializeStats. It is volatile so getStats can test it without
     * taking the lock.
     */
    private volatile RestWorkerStats stats;
    /**
     * Created on demand, always while holding the lock on this. The read-only accessors below
     * treat null as no coordination.
     */
    private RestWorkerHelperCoordination coordinationHelper;
    private volatile String parentStatsPath;

    public final static String STATS_RANGE_QUERY_PARAM = "range";
    public static final String ITEM_ID_STAT = "itemId";

    /**
     * Keyed by the path from getItemStatsPath. Null means no items are tracked: the map starts
     * null, returns to null when the last item is removed, and is set to null on shutdown. Every
     * access holds the lock on this, the same monitor used by the synchronized methods.
     */
    private volatile Map<String, RestWorkerStats> itemStatsByItemPath;

    /**
     * Creates a new helper attached to parent.
     * @param parent
     */
    public RestWorkerHelperMisc(RestWorker parent) {
        // Marks this worker as a helper of the parent.
        setHelper(true);

        if (null == parent) {
            throw new IllegalArgumentException("parent may not be null");
        }
        this.parent = parent;

        // Computed once from the parent's URI at construction. Every stats handler compares
        // request paths against this value.
        this.parentStatsPath = RestHelper.extendUriSafe(
                this.parent.getUri(),
                "/stats").getPath();
    }

    @Override
    public void onStart(RestServer server) throws Exception {
        super.onStart(server);
    }

    @Override
    public void onShutdown() {

        synchronized (this) {
            // Dropping the map releases all item stats. Later item requests find null and answer
            // 404.
            if (itemStatsByItemPath != null) {

                // release nested item stats data
                this.itemStatsByItemPath = null;
            }
        }

        super.onShutdown();
    }

    @Override
    public void onGet(RestOperation get) {

        String normalizedUriPath = RestHelper.normalizeUriPathSuffix(get.getUri()
                .getPath());
        // Item stats paths (parent path, item id, /stats) also end in /stats and are routed to
        // onGetStats. The suffix tests do not overlap: "/example-stats" does not end in "/stats",
        // and "/presentation/default.js" does not end in "/presentation".
        if (normalizedUriPath.endsWith("/stats")) {
            onGetStats(get);
        } else if (normalizedUriPath.endsWith("/available")) {
            onGetAvailable(get);
        } else if (normalizedUriPath.endsWith("/example")) {
            onGetExample(get);
        } else if (normalizedUriPath.endsWith("/example-stats")) {
            onGetExampleStats(get);
        } else if (normalizedUriPath.endsWith("/presentation/default.js")) {
            onGetPresentationDefaultJS(get);
        } else if (normalizedUriPath.endsWith("/presentation")) {
            onGetPresentation(get);
        }else {
            super.onGet(get);
        }
    }

    @Override
    public String getAllowedHttpMethods() {
        // The helper advertises exactly the methods its parent allows.
        return this.parent.getAllowedHttpMethods();
    }

    @Override
    public void onQuery(RestOperation post) {
        String normalizedUriPath = RestHelper.normalizeUriPathSuffix(post.getUri()
                .getPath());
        if (normalizedUriPath.endsWith("/stats")) {
            onQueryStats(post);
        } else {
            super.onQuery(post);
        }
    }

    @Override
    public void onPost(RestOperation post) {
        String normalizedUriPath = RestHelper.normalizeUriPathSuffix(post.getUri()
                .getPath());
        if (normalizedUriPath.endsWith("/stats")) {
            onPostStats(post);
        } else {
            super.onPost(post);
        }
    }

    @Override
    public void onPut(RestOperation put) {
        String normalizedUriPath = RestHelper.normalizeUriPathSuffix(put.getUri()
                .getPath());
        if (normalizedUriPath.endsWith("/coordination")) {
            onPutCoordination(put);
        } else {
            super.onPut(put);
        }
    }

    @Override
    public void onDelete(RestOperation delete) {
        String normalizedUriPath = RestHelper.normalizeUriPathSuffix(delete.getUri()
                .getPath());
        if (normalizedUriPath.endsWith("/stats")) {
            onDeleteStats(delete);
        } else {
            super.onDelete(delete);
        }
    }

    /**
     * The <code>onQueryStats</code> performs query stats against the
     * underlying stats representation for either the coarse grained case or the
     * fine grained collection where query stats are specified against an item.
     * 
     * @param query
     */
    public void onQueryStats(RestOperation query) {
        RestWorkerStats localStats;
        // Exact string equality with the path computed at construction decides collection versus
        // item. An item lookup then uses the raw request path, which must equal the key built by
        // getItemStatsPath.
        boolean workingPathIsCollectionPath = this.parentStatsPath.equals(query.getUri()
                .getPath());

        // For a fine-grained parent any other stats path is an item. The map is read under the
        // lock, and a missing map or item yields 404 before the filter is parsed.
        if (parent.isFineGrainedCollection() && !workingPathIsCollectionPath) {
            synchronized (this) {
                if (this.itemStatsByItemPath == null) {
                    itemStatNotFound(query);
                    return;
                }

                localStats = this.itemStatsByItemPath.get(query.getUri()
                        .getPath());
                if (localStats == null) {
                    itemStatNotFound(query);
                    return;
                }
            }
        } else {
            // this might be a request for stats for a fine grained collection
            // or a fixed size collection or not a collection at all.
            checkAndInitializeStats();
            localStats = this.stats;
        }

        // Only a simple filter expression is accepted, and its property must be "range". Anything
        // else fails the request.
        RestHelperOData.SimpleFilterExpresssion expr =
                RestHelperOData.extractSimpleFilterExpression(query.getUri()
                        .getQuery());
        if (null == expr) {
            query.fail(new IllegalArgumentException("onQuery filter is invalid."));
            return;
        }

        if (!STATS_RANGE_QUERY_PARAM.equals(expr.property)) {
            query.fail(new IllegalArgumentException(String.format("expected filter property:%s",
                    STATS_RANGE_QUERY_PARAM)));
            return;
        }

        // The result is a new object, so the stored stats are only read. Generation and
        // lastUpdateMicros are copied from the source stats.
        RestWorkerStats rangeStats = new RestWorkerStats();
        rangeStats.selfLink = makePublicUri(getUri());
        rangeStats.kind = RestHelper.makeKind(RestHelper.buildUriPath(this.parent.getUri()
                .getPath(), "/stats"), RestWorkerStats.class);
        rangeStats.generation = localStats.generation;
        rangeStats.lastUpdateMicros = localStats.lastUpdateMicros;

        localStats.fillInRangeStats(expr, rangeStats);
        query.setBody(rangeStats);
        query.complete();
    }

    /**
     * Handles a POST to the stats URI. This method creates stat entries that
     * do not already exist or overwrites existing entries with the same name.
     * There are other more niche methods for managing stats that can be
     * accessed programmatically.
     * 
     * @param post
     *             incoming request
     */
    public void onPostStats(RestOperation post) {
        RestWorkerStats localStats;
        boolean workingPathIsCollectionPath = this.parentStatsPath.equals(post.getUri()
                .getPath());

        // The item lookup and its 404 happen before the body is read, so an unknown item is
        // reported even for a malformed body.
        if (parent.isFineGrainedCollection() && !workingPathIsCollectionPath) {
            synchronized (this) {
                if (this.itemStatsByItemPath == null) {
                    itemStatNotFound(post);
                    return;
                }

                localStats = this.itemStatsByItemPath.get(post.getUri()
                        .getPath());
                if (localStats == null) {
                    itemStatNotFound(post);
                    return;
                }
            }
        } else {
            // this might be a request for stats for a fine grained collection
            // or a fixed size collection or not a collection at all.
            checkAndInitializeStats();
            localStats = this.stats;
        }

        RestWorkerStats.PostStatsRequest body = post.getBody(RestWorkerStats.PostStatsRequest.class);
        // A missing or empty list fails before any stat is changed.
        if (body.stats == null || body.stats.isEmpty()) {
            post.fail(new IllegalArgumentException("PostStats.stats was null or empty."));
            return;
        }

        // Entries are applied one by one as they are validated. A later invalid entry fails the
        // request but leaves every earlier entry already applied.
        for (RestWorkerStats.PatchStatRequest patchStat : body.stats) {

            if (patchStat.name == null || patchStat.name.isEmpty()) {
                post.fail(new IllegalArgumentException("name may not be null or empty"));
                return;
            }

            // An entry with neither value nor updateType is not rejected. It reaches updateStat
            // with a null type and a null value.
            if (patchStat.value == null && patchStat.updateType == null) {
                // neither value nor type given; pass through to updateStat as is
                localStats.updateStat(patchStat.updateType,
                        patchStat.name,
                        patchStat.value,
                        patchStat.description,
                        patchStat.statInfoReference,
                        patchStat.lastUpdateMicros);
                continue;
            }

            if (patchStat.value == null) {
                post.fail(new IllegalArgumentException("value may not be null"));
                return;
            }

            if (patchStat.updateType == null) {
                post.fail(new IllegalArgumentException("updateType may not be null"));
                return;
            }

            localStats.updateStat(patchStat.updateType,
                    patchStat.name,
                    patchStat.value,
                    patchStat.description,
                    patchStat.statInfoReference,
                    patchStat.lastUpdateMicros);
        }
        post.complete();
        return;
    }

    /**
     * Handles a DELETE to the stats URI
     * 
     * @param delete
     *             The incoming request
     */
    public void onDeleteStats(RestOperation delete) {
        RestWorkerStats localStats;
        boolean workingPathIsCollectionPath = this.parentStatsPath.equals(delete.getUri()
                .getPath());

        // Same resolution as for query and post: a missing item answers 404 before the body is
        // examined.
        if (parent.isFineGrainedCollection() && !workingPathIsCollectionPath) {
            synchronized (this) {
                if (null == this.itemStatsByItemPath) {
                    itemStatNotFound(delete);
                    return;
                }

                localStats = this.itemStatsByItemPath.get(delete.getUri()
                        .getPath());
                if (null == localStats) {
                    itemStatNotFound(delete);
                    return;
                }
            }
        } else {
            // this might be a request for stats for a fine grained collection
            // or a fixed size collection or not a collection at all.
            checkAndInitializeStats();
            localStats = this.stats;
        }

        // At least one name must be listed; otherwise nothing is removed.
        RestWorkerStats.DeleteStatsRequest body = delete.getBody(RestWorkerStats.DeleteStatsRequest.class);
        if (body.statNames == null || body.statNames.isEmpty()) {
            delete.fail(new IllegalArgumentException("DeleteStats.statNames was null or empty."));
            return;
        }

        // As with posting, names listed before a null or empty one have already been removed by
        // the time the request fails.
        for (String name : body.statNames) {
            if (null == name || name.isEmpty()) {
                delete.fail(new IllegalArgumentException("A statName was null or empty."));
                return;
            } else {
                localStats.removeStat(name);
            }
        }

        delete.complete();
        return;
    }

    private void itemStatNotFound(RestOperation request) {
        // The status is set to 404 before failing.
        request.setStatusCode(404);
        request.fail(new RestWorkerUriNotFoundException("item not present"));
    }

    private void onPutCoordination(RestOperation put) {

        // demand create the coordination helper 
        synchronized (this) {
            if (this.coordinationHelper == null) {
                this.coordinationHelper = new RestWorkerHelperCoordination(parent);
            }
        }

        coordinationHelper.onPutCoordination(put);

    }

    /**
     * The <code>onGetAvailable</code> method is the default handler used when
     * responding to a GET to the /available collection. It's pretty simple
     * minded in what it does returning an empty set of resources.
     * 
     * @param get
     */
    public void onGetAvailable(RestOperation get) {

        // return an empty collection by default
        get.setBody("{}");
        get.complete();
    }

    /**
     * The <code>onGetExample</code> method is the default handler used when
     * responding to a GET to the /example collection. It returns the parent's
     * example state, or fails if none could be produced.
     * 
     * @param get
     */
    public void onGetExample(RestOperation get) {

        // see if we can get an example state
        RestWorkerState exampleState = parent.getExampleState();

        if (exampleState == null) {
            parent.getLogger().warningFmt("getExampleState returned null meaning no example could be provided for %s", parent.getClass().getName());
            get.fail(new IllegalStateException("Unable to offer an example because of one of three possibilities: 1) unknown state type 2) example auto gen failed 3) explicit state gen failed"));
            return;
        }

        get.setBody(RestOperation.toJsonWithEnumValues(exampleState));
        get.complete();
    }

    /**
     * The <code>onGetExampleStats</code> method is the default handler used when
     * responding to a GET to the /example-stats collection. It returns the
     * parent's example stats state, or fails if none could be produced.
     * 
     * @param get
     */
    public void onGetExampleStats(RestOperation get) {

        RestWorkerExampleStats exampleStats;

        if (parent.isFineGrainedCollection()) {

            // For fine-grained collections the request is passed along so the parent can build the
            // example for the path that was asked for.
            exampleStats = parent.getExampleStatsState(get);

        } else {

            // see if we can get an example stats state
            exampleStats = parent.getExampleStatsState();
        }

        if (exampleStats == null) {
            this.parent.getLogger().warningFmt("getExampleStatsState returned null meaning no example could be provided for %s", parent.getClass().getName());
            get.fail(new IllegalStateException("Unable to offer an example because of one of two possibilities: 1) example auto gen failed 2) explicit example stats state gen failed"));
            return;
        }

        get.setBody(exampleStats);
        get.complete();
    }

    /**
     * The <code>onGetPresentationDefaultJS</code> method is the handler used when
     * responding to a GET to the /presentation/default.js file. Looks in
     * resources first and the file transfer downloads worker next.
     * 
     * @param get
     */
    public void onGetPresentationDefaultJS(RestOperation get) {
        getPresentationFile( get,
                           parent.getPresentationScriptFileName(),
                           "application/javascript" );
    }

    /**
     * The <code>onGetPresentation</code> method is the handler used when
     * responding to a GET to the /presentation collection. Looks in resources
     * first and the file transfer downloads worker next.
     * 
     * @param get
     */
    public void onGetPresentation(RestOperation get) {
        getPresentationFile( get, parent.getPresentationHtmlFileName(), "text/html" );        
    }

    private void getPresentationFile(RestOperation get, String fileName, String contentType  ){

        // The lookup runs as a scheduled task, not on the calling thread. The request completes
        // either inside the task or from the download completion.
        scheduleTask(new Runnable() {
            @Override
            public void run() {

                // Resolved relative to the parent's class, so the parent's resources are searched,
                // not this helper's.
                StringBuilder content = RestFileHelper.getResourceFromClassPath(parent.getClass(),
                        fileName);
                if( content != null ){
                    get.setContentType( contentType );
                    get.setBody( content.toString() );
                    get.complete();
                    return;
                }

                // Fallback: the same file name is requested from the file transfer downloads
                // worker on localhost over https.
                URI uri =
                        RestHelper.buildUri("https", "localhost", 
                                "mgmt",
                                WellKnownPorts.FILE_TRANSFER_DOWNLOADS_WORKER_URI_PATH,
                                fileName);

                getPresentationFromWorker( get, uri );                
            }
        }, 0, 1);                                        

    }
    
    public void getPresentationFromWorker( RestOperation get, URI uri ){

        RestRequestCompletion completion = new RestRequestCompletion() {

            @Override
            public void completed(RestOperation req) {
                // Content type and body come from the download's response. A failed download fails
                // the original request with the same exception.
                get.setContentType( req.getContentType() );
                get.setBody( req.getBodyAsString() );
                get.complete();
            }

            @Override
            public void failed(Exception ex, RestOperation req) {                
                get.fail( ex );
            }

        };


        // The download is a clone of the incoming request with only its URI and completion
        // replaced.
        RestOperation downloadRequest =
                ((RestOperation) get.clone()).setUri(uri).setCompletion(completion);

        parent.sendGet(downloadRequest);
    }


    /**
     * The <code>onGetStats</code> method is the default handler used when
     * responding to a GET to the /stats subresource. It handles three variants
     * of the request. 1) for coarse grained stats when the parent is not using
     * fine grained collections and the path is the parent's /stats path
     * 2) for fine grained collections and they are requesting all the
     * stats for the collection via /stats and finally 3) the case where they
     * requested the stats of a single item.
     * 
     * @param get
     */
    public void onGetStats(RestOperation get) {
        boolean workingPathIsCollectionPath = this.parentStatsPath.equals(get.getUri()
                .getPath());

        if (!parent.isFineGrainedCollection() && workingPathIsCollectionPath) {

            // non-fine grained collection case for the parent's stats path
            checkAndInitializeStats();
            get.setBody(getStats());
            get.complete();
            return;
        }

        if (parent.isFineGrainedCollection() && workingPathIsCollectionPath) {

            // fine grained collection case where stats. are being requested for
            // the entire collection. collection stats and all the
            // nested sub-entry possibilities
            RestWorkerStats workingCollectionStats =
                    RestHelper.clone(getStats(), RestWorkerStats.class);

            synchronized (this) {
                if (null != this.itemStatsByItemPath) {
                    for (RestWorkerStats nestedStat : this.itemStatsByItemPath.values()) {
                        // each item is added as a zero valued entry that
                        // carries the item's lastUpdateMicros and a copy of
                        // its stats as nested stats.
                        Stat newNestedStatEntry = new Stat(0.0D);
                        newNestedStatEntry.lastUpdateMicros = nestedStat.lastUpdateMicros;
                        newNestedStatEntry.nestedStats =
                                RestHelper.clone(nestedStat, RestWorkerStats.class);
                        // Each item is keyed by its selfLink string, giving one entry per tracked
                        // item. The 0.0 value is a placeholder; the item's content travels in
                        // nestedStats.
                        workingCollectionStats.entries.put(nestedStat.selfLink.toString(),
                                newNestedStatEntry);
                    }
                }
            }

            get.setBody(workingCollectionStats);
            get.complete();
            return;
        }

        // variant three -- the stat for a single item
        synchronized (this) {

            // An empty or absent map means no items are tracked, so every item path answers 404.
            if (null == this.itemStatsByItemPath || this.itemStatsByItemPath.isEmpty()) {
                // no items have been added so 404 it
                itemStatNotFound(get);
                return;
            }

            RestWorkerStats itemStats =
                    this.itemStatsByItemPath.get(get.getUri()
                            .getPath());
            if (null == itemStats) {
                itemStatNotFound(get);
                return;
            }

            get.setBody(itemStats);
            get.complete();
            return;
        }
    }

    /**
     * Synchronized so only one thread builds the stats. getStats checks the volatile field first
     * and skips the lock once it is set.
     */
    private synchronized void checkAndInitializeStats() {

        if (this.stats != null) {
            return;
        }

        this.stats = new RestWorkerStats();
        this.stats.selfLink = makePublicUri(getUri());

        if (this.parent == null) {
            // no parent, so there is nothing further to initialize
            return;
        }

        this.stats.kind = RestHelper.makeKind(RestHelper.buildUriPath(this.parent.getUri()
                .getPath(), "/stats"), RestWorkerStats.class);

        // insert property values as stat entries so they make the REST round
        // trip.
        this.parent.updateStat(STAT_NAME_GENERATION, this.parent.getGeneration());
        this.parent.updateStat(STAT_NAME_LAST_UPDATE_TIMESTAMP, this.parent.getLastUpdateTimeMicros());
        this.parent.updateStat(STAT_NAME_IS_INDEXED, booleanToDouble(this.parent.isIndexed()));
        this.parent.updateStat(STAT_NAME_IS_PERSISTED, booleanToDouble(this.parent.isPersisted()));
        this.parent.updateStat(STAT_NAME_IS_REPLICATED, booleanToDouble(this.parent.isReplicated()));
        this.parent.updateStat(STAT_NAME_IS_SYNCHRONIZED, booleanToDouble(this.parent.isSynchronized()));
        this.parent.updateStat(STAT_NAME_IS_EAGERLY_CONSISTENT, booleanToDouble(this.parent.isEagerlyConsistent()));
        this.parent.updateStat(STAT_NAME_IS_FINE_GRAINED_COLLECTION, booleanToDouble(this.parent.isFineGrainedCollection()));
    }

    /**
     * A helper method used to streamline access to the stats (and make the
     * stats state field a stable access point for the base class).
     * 
     * @return The statistics data.
     */
    @Override
    public RestWorkerStats getStats() {

        // stats are initialized on first invocation as a side effect
        if (this.stats == null) {
            checkAndInitializeStats();
        }

        return this.stats;
    }

    /**
     * Read without the lock. False until a coordination helper exists.
     */
    boolean isCoordinationTaskInProgress() {
        return ((coordinationHelper != null) && coordinationHelper
                .hasPendingCoordinatedOperations());
    }

    public CoordinationTask getActiveCoordinationTaskImpl() {

        // Null until a coordination helper has been created.
        if (coordinationHelper == null) {
            return null;
        }

        return coordinationHelper.getActiveTask();
    }

    public synchronized boolean checkAndValidateCoordinatedOperation(RestOperation operation,
            String inFlightTaskRevisionId) {

        if (coordinationHelper == null) {
            coordinationHelper = new RestWorkerHelperCoordination(this.parent);
        }

        // This synchronized method and onPutCoordination share one monitor, so at most one
        // coordination helper is ever created.
        return coordinationHelper.preDispatchValidateRequest(operation);
    }

    @Override
    public void handleCoordinatedOperationCompletion(RestOperation request,
            boolean isPublishRequired,
            Exception ex) {

        // Requires coordinationHelper to exist already, created by onPutCoordination or
        // checkAndValidateCoordinatedOperation. If neither has run, the field is null here.
        coordinationHelper.postDispatchCaptureRequest(request, isPublishRequired, ex);
    }

    private String getItemStatsPath(String itemId) {

        // Every item operation builds its path here first, so a null or empty itemId is rejected
        // for all of them.
        if (null != itemId && !itemId.isEmpty()) {
            return RestHelper.buildUriPath(parent.getUri()
                    .getPath(), itemId, "/stats");
        } else {
            throw new IllegalArgumentException("itemId may not be null or empty");
        }
    }

    public String getItemExampleStatsPath(String itemId) {

        if (null != itemId && !itemId.isEmpty()) {
            return RestHelper.buildUriPath(parent.getUri()
                    .getPath(), itemId, "/example-stats");
        } else {
            throw new IllegalArgumentException("itemId may not be null or empty");
        }
    }

    /**
     * The <code>isItemRegistered</code> method checks to see if a fine grained
     * entry to track and record stats for has been explicitly added.
     * 
     * @param itemId
     * @return false if the entry was not found or the item map does not exist.
     */
    public boolean isItemRegistered(String itemId) {

        // Throws for a null or empty itemId even when no items are tracked.
        String normalizedPath = getItemStatsPath(itemId);

        if (null == this.itemStatsByItemPath) {
            return false;
        }

        synchronized (this) {
            return this.itemStatsByItemPath.containsKey(normalizedPath);
        }
    }

    /**
     * The <code>addItemStat</code> method creates a nested stat entry for the
     * specified parent (aka a stats collection entry).
     * 
     * @param itemId
     *             The id of the item / entry to create stats for. This becomes
     *             part of the uri path.
     */
    public void addItemStat(String itemId) {

        String normalizedPath = getItemStatsPath(itemId);

        synchronized (this) {
            if (null == this.itemStatsByItemPath) {
                this.itemStatsByItemPath = new HashMap<>();
            }

            // Adding the same item twice keeps the existing stats untouched.
            if (this.itemStatsByItemPath.containsKey(normalizedPath)) {
                // already added
                return;
            }

            // ITEM_ID_STAT is seeded with a zero value and the item id so an item's stats identify
            // their item.
            RestWorkerStats itemStats = new RestWorkerStats();
            itemStats.selfLink = RestHelper.makePublicUri(RestHelper.buildLocalUriSafe(getServer(), normalizedPath));
            itemStats.kind = RestHelper.makeKind(normalizedPath, RestWorkerStats.class);
            itemStats.updateStat(ITEM_ID_STAT, 0.0, itemId);

            this.itemStatsByItemPath.put(normalizedPath, itemStats);
        }
    }

    /**
     * The <code>getItemStats</code> method returns the stats for a particular
     * item.
     * 
     * @param itemId
     * @return null if the item is not tracked
     */
    public RestWorkerStats getItemStats(String itemId) {

        String itemPath = getItemStatsPath(itemId);

        synchronized (this) {
            // Null both for an unknown item and when no items exist at all.
            if (null == this.itemStatsByItemPath) {
                return null;
            }

            return this.itemStatsByItemPath.get(itemPath);
        }
    }

    /**
     * The <code>getAllItemStats</code> method returns a collection of all of
     * the item stats tracked.
     * 
     * @return null if there's none
     */
    public Collection<RestWorkerStats> getAllItemStats() {

        synchronized (this) {
            if (null == this.itemStatsByItemPath) {
                return null;
            }

            // HashMap.values() is a live view backed by the map, not a copy. It is handed out
            // after the lock is released and reflects later adds and removes.
            return this.itemStatsByItemPath.values();
        }
    }

    /**
     * The <code>removeItemStat</code> method makes it known that tracked stats
     * are no longer needed.
     * 
     * @param itemId
     */
    public void removeItemStat(String itemId) {

        String itemPath = getItemStatsPath(itemId);

        synchronized (this) {
            if (null != this.itemStatsByItemPath) {
                this.itemStatsByItemPath.remove(itemPath);
                // Resetting an empty map to null keeps "no items" a single state. Every reader
                // tests for it by comparing the map with null.
                if (this.itemStatsByItemPath.isEmpty()) {
                    this.itemStatsByItemPath = null;
                }
            }
        }
    }

    /**
     * The <code>updateItemStat</code> method does a basic update of a stat to a
     * single value. All history is discarded in favor of the latest entry.
     * 
     * @param itemId
     *             The id of the item to be updated
     * @param name
     *             The name of the stat entry.
     * @param value
     *             The value to record.
     * @param description
     *             An optional description
     */
    public void updateItemStat(String itemId, String name, double value, String description) {

        updateItemStat(StatUpdateType.BASIC, itemId, name, value, description, null);
    }

    /**
     * The <code>updateItemStat</code> depending on the UpdateType will take
     * different actions. When the type is BASIC, then the value current stat
     * value will be replaced with the new one supplied. When a RELATIVE type is
     * sent, then the value will be added to the current value to produce a new
     * sum. When MOVING_AVERAGE is supplied then the value is recorded in the
     * samples for the moving average and a new average is produced. The item
     * is added first if it is not tracked yet.
     * 
     * @param updateType
     *             The kind of update
     * @param itemId
     *             The id of the item to be updated
     * @param name
     *             The name of the stat entry.
     * @param value
     *             The value to record.
     * @param description
     *             An optional description
     * @param statInfoReference
     */
    public void updateItemStat(StatUpdateType updateType, String itemId, String name,
            double value, String description, RestReference statInfoReference) {

        String normalizedPath = getItemStatsPath(itemId);

        synchronized (this) {
            // addItemStat locks the same monitor. Java monitors are reentrant, so calling it while
            // holding the lock does not deadlock.
            if (null == this.itemStatsByItemPath
                    || null == this.itemStatsByItemPath.get(normalizedPath)) {
                // getItemStatsPath has already rejected a null or empty itemId above, so this
                // catch covers failures during creation. The update is then dropped silently.
                try {
                    addItemStat(itemId);
                } catch (Exception e) {
                    // the item could not be added; give up
                    return;
                }
            }

            RestWorkerStats itemStats =
                    this.itemStatsByItemPath.get(normalizedPath);
            if (null == itemStats) {
                return;
            }

            // Item updates always pass 0L for lastUpdateMicros, whereas onPostStats forwards the
            // value given in the request.
            itemStats.updateStat(updateType,
                    name,
                    value,
                    description,
                    statInfoReference,
                    0L);
        }
    }

    /**
     * The <code>updateItemRelativeStat</code> depending on the UpdateType will
     * add to the existing value. 
     * @param itemId
     *             The id of the item to be updated
     * @param name
     *             The name of the stat entry.
     * @param value
     *             The value to record.
     * @param description
     *             An optional description
     */
    public void updateItemRelativeStat(String itemId, String name,
            double value, String description) {

        updateItemStat(StatUpdateType.RELATIVE, itemId, name, value, description, null);
    }

    /**
     * The <code>updateItemRelativeStat</code> depending on the UpdateType will
     * add to the existing value. 
     * @param itemId
     *             The id of the item to be updated
     * @param name
     *             The name of the stat entry.
     * @param value
     *             The value to record.
     * @param description
     *             An optional description
     * @param statInfoReference The stat reference used to provide addition info for the stat.
     */
    public void updateItemRelativeStat(String itemId, String name,
            double value, String description, RestReference statInfoReference) {

        updateItemStat(StatUpdateType.RELATIVE, itemId, name, value, description,
                statInfoReference);
    }

    /**
     * The <code>updateItemMovingAverageStat</code> depending on the UpdateType
     * will save into a history of sample points for the purpose of averaging
     * the ultimate value. 
     * @param itemId
     *             The id of the item to be updated
     * @param name
     *             The name of the stat entry.
     * @param value
     *             The value to record.
     * @param description
     *             An optional description
     */
    public void updateItemMovingAverageStat(String itemId, String name,
            double value, String description) {

        updateItemStat(StatUpdateType.MOVING_AVERAGE, itemId, name, value, description,
                null);
    }

    /**
     * The <code>updateItemMovingAverageStat</code> depending on the UpdateType
     * will save into a history of sample points for the purpose of averaging
     * the ultimate value. 
     * @param itemId
     *             The id of the item to be updated
     * @param name
     *             The name of the stat entry.
     * @param value
     *             The value to record.
     * @param description
     *             An optional description
     * @param statInfoReference The stat reference used to provide addition info for the stat.
     */
    public void updateItemMovingAverageStat(String itemId, String name,
            double value, String description, RestReference statInfoReference) {

        updateItemStat(StatUpdateType.MOVING_AVERAGE, itemId, name, value, description,
                statInfoReference);
    }

    /**
     * The <code>deleteItemStat</code> method discards a particular stat value
     * 
     * @param itemId
     *             The id of the item
     * @param name
     *             The name of the stat entry to be discarded
     */
    public void deleteItemStat(String itemId, String name) {

        String normalizedPath = getItemStatsPath(itemId);

        synchronized (this) {
            // Only a wholly absent map causes the item to be added. If the map exists but lacks
            // this item, nothing is added and the call returns. When the item is added here, the
            // removal runs against its freshly created stats.
            if (null == this.itemStatsByItemPath) {
                try {
                    addItemStat(itemId);
                } catch (Exception e) {
                    // the item could not be added; give up
                    return;
                }
            }

            RestWorkerStats itemStats =
                    this.itemStatsByItemPath.get(normalizedPath);
            if (null == itemStats) {
                return;
            }

            itemStats.removeStat(name);
        }
    }

    /**
     * Helper method to add a source property to the stat.
     * 
     * @param stat
     *             The stat to add source information to.
     * @param sourceUri
     *             the source of the stat
     * @param sourceDescription
     */
    public static void addExampleStatSource(ExampleStat stat, URI sourceUri, String sourceDescription) {

        // The list is created on first use. Each call appends, so a repeated source is stored
        // again.
        if (stat.statSources == null) {
            stat.statSources = new ArrayList<>();
        }

        stat.statSources.add(ExampleStat.makeStatSource(sourceUri, sourceDescription));
    }
}
