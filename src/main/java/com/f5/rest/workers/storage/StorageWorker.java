package com.f5.rest.workers.storage;

import com.f5.rest.common.CompletionHandler;
import com.f5.rest.common.IndexWorkerRequest;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.WellKnownPorts;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * Simple key/value storage to be used for long term data storage. This
 * back-end is kept either in memory or in a Lucene store on disk.
 */
public class StorageWorker extends RestWorker {

    public static final String KEY_PARAMETER_NAME = "key";
    public static final String CHILDREN_PARAMETER_NAME = "children";
    public static final String CHILDREN_VALUES_PARAMETER_VALUE = "values";
    public static final String CHILDREN_KEYS_PARAMETER_VALUE = "keys";
    public static final String CHILDREN_GENERATIONS_PARAMETER_VALUE = "generations";
    public static final String CHILDREN_SIZES_PARAMETER_VALUE = "sizes";
    public static final String ANY_GENERATION_VALUE = "any";
    public static final String OBLITERATE_PARAMETER_NAME = "obliterate";

    public static final String POST_COUNT_STAT = StorageWorker.class
            .getName() + ".postCount";
    public static final String GET_CHILDREN_STAT = StorageWorker.class
            .getName() + ".getChildrenCount";
    public static final String GET_GENERATION_STAT = StorageWorker.class
            .getName() + ".getGenerationCount";
    private static final String PUBLIC_URI_PATH_PREFIX = "/mgmt/";

    // upper bound for the accumulated size of child values returned at once
    private static final long MAX_GET_CHILDREN_SIZE = 1024L * 1024 * 1024 * 2;

    /**
     * Maps each storage key to its current generation. A negative value marks a deleted key, and
     * its absolute value is the deletion marker's generation.
     */
    protected GenerationMap currentGenerationMap = new GenerationMap();
    private final Set<PrimaryKey> inProgressPosts = Collections
            .synchronizedSet(new TreeSet<PrimaryKey>());
    private StorageCache storageCache;
    protected StorageRequestProcessor storageProcessor;

    private static final int GROOMER_PERIOD_IN_MILLIS = (int) TimeUnit.MINUTES
            .toMillis(5L);
    private final StorageGroomer storageGroomer;

    protected GroomerTable groomerTable;
    private TimerTask groomerTask;
    protected boolean isFindExpiredTaskActive;
    protected CollectionMaxSizeMap collectionMaxSizeMap;

    /**
     * Create a storage instance. An in-memory back end is used when no storage
     * directory is configured, otherwise a Lucene back end.
     */
    public StorageWorker() throws Exception {
        // Only the Lucene branch creates groomerTable; with the in-memory back end it stays null
        // and is passed to CollectionMaxSizeMap and the groomer as null.
        String storageDirectory = WellKnownPorts.getStorageDirectory();
        if (storageDirectory == null) {
            storageProcessor = new InMemoryStorageRequestProcessor();
        }
        else {
            createLuceneStorageProcessor(storageDirectory);
        }

        // wrap default storage processor with a thread pool storage processor,
        // which will batch incoming requests to increase the throughput and
        // add a policy to allow expensive operations like generation counts
        // and find-all-expired to run at lower priority.
        storageProcessor = new ThreadPoolStorageRequestProcessor(
                storageProcessor);
        storageGroomer = new StorageGroomer(storageProcessor);
        collectionMaxSizeMap = new CollectionMaxSizeMap(groomerTable);
    }

    private void createLuceneStorageProcessor(String storageDirectory)
            throws Exception {
        // The conversion runs before the Lucene processor opens the same directory.
        StorageConverter.convert(storageDirectory);
        String storageConfFile = WellKnownPorts.getStorageConfFile();
        groomerTable = new GroomerTable(storageConfFile);
        storageProcessor = new LuceneStorageRequestProcessor(storageDirectory,
                groomerTable);
    }

    @Override
    public void onStart(RestServer server) throws Exception {
        createLogger();

        long startTime = RestHelper.getCurrentTimeInMillis();
        // The generation map is filled from the back end before the worker URIs are registered, so
        // lookups never see a partly loaded map.
        this.storageProcessor.initialize(currentGenerationMap);
        getLogger().infoFmt("iterateDatabase running time: %s milliseconds",
                RestHelper.getCurrentTimeInMillis() - startTime);

        RestWorker configWorker = new StorageConfigurationWorker(this);
        server.registerWorkerUri("shared/storage/configuration", configWorker);
        server.setStorageUri(this.getUri());

        scheduleGroomerTask();
        scheduleDeletedKeyGroomerTask();

        super.onStart(server);

        // The task collection worker needs the config index worker, so it is registered only once
        // that worker is ready. A failure is only logged, and storage keeps serving without it.
        StorageUtils.waitForConfigIndexWorker(this,
                new CompletionHandler<Void>() {
                    @Override
                    public void completed(Void dummy) {
                        try {
                            RestWorker taskWorker = new StorageTaskCollectionWorker(
                                    StorageWorker.this);
                            getServer().registerWorkerUri(
                                    "shared/storage/tasks",
                                    taskWorker);
                        }
                        catch (Exception e) {
                            failed(e, dummy);
                        }
                    }

                    @Override
                    public void failed(Exception e, Void dummy) {
                        getLogger()
                                .severeFmt(RestHelper.throwableStackToString(e));
                    }
                });
    }

    /**
     * Extract the storage key given a self link.
     */
    public static String extractStorageKey(String selfLink) {
        try {
            URI uri = new URI(selfLink);
            // The self link must be https and host 'localhost'
            if (!uri.getScheme().equals("https")
                    || !uri.getHost().equals("localhost")) {
                return null;
            }

            String path = uri.getPath();
            String prefix = PUBLIC_URI_PATH_PREFIX;
            if (!path.startsWith(prefix) || path.length() <= prefix.length()) {
                return null;
            }

            String storageKey = path.substring(prefix.length());

            return storageKey;

        }
        catch (Exception e) {

            return null;
        }
    }

    /**
     * Load the body of the SLS object based on the input key parameter.
     */
    @Override
    protected void onQuery(final RestOperation request) {
        final String storageKey = request
                .getParameter(KEY_PARAMETER_NAME);
        if (storageKey == null || storageKey.isEmpty()) {
            request.fail(
                    new IllegalArgumentException(KEY_PARAMETER_NAME));
            return;
        }

        String children = request.getParameter(CHILDREN_PARAMETER_NAME);
        if (children != null) {
            onChildrenQuery(request, storageKey, children);
            return;
        }

        // A deleted key has negative generation.
        Long currentGeneration = currentGenerationMap.get(storageKey);
        if (currentGeneration == null) {
            request.fail(new KeyNotFoundException(storageKey));
            return;
        }

        Long requestGeneration = null;
        String value = request.getParameter("generation");
        if (value != null) {
            // "any" means the request can be satisfied from any non deleted
            // generation.
            if (value.equals(ANY_GENERATION_VALUE)) {

                // "any" only changes the lookup for a deleted key. For a live key the request
                // falls through and is served from the current generation. A map value of -4 gives
                // maxGeneration 3, so generations 3, 2 and 1 are tried in turn.
                if (currentGeneration < 0) {
                    long maxGeneration = -currentGeneration - 1;
                    getAnyGeneration(request, storageKey, maxGeneration);
                    return;
                }

            }
            else {
                try {
                    requestGeneration = Long.parseLong(value);
                }
                catch (Exception e) {
                    request.fail(new IllegalArgumentException("generation"));
                    return;
                }
            }
            updateRelativeStat(GET_GENERATION_STAT, 1.0);
        }
        else {
            // Fail the request if the storage key is deleted.
            if (currentGeneration < 0) {
                request.fail(new KeyNotFoundException(storageKey, true,
                        -currentGeneration));
                return;
            }
        }

        Long generation = requestGeneration != null ? requestGeneration
                : currentGeneration;

        // If the storage cleint is configured with a cache, try getting the
        // object from the cache
        if (this.storageCache != null) {
            value = this.storageCache.get(storageKey, generation);
            if (value != null) {
                request.setBody(value);
                request.complete();
                return;
            }
        }

        StorageRequestCompletion completion = new StorageRequestCompletion() {
            @Override
            public void completed(StorageOperation operation) {
                String value = new String(operation.getBody(),
                        StandardCharsets.UTF_8);
                updateCache(storageKey, generation, value);

                request.setBody(value);
                request.complete();
            }

            @Override
            public void failed(Exception e, StorageOperation operation) {
                request.fail(e);
            }
        };

        StorageOperation operation = StorageOperation.create()
                .setKey(storageKey, generation).setCompletion(completion);
        storageProcessor.sendGet(operation);

    }

    private void onChildrenQuery(RestOperation request, String storageKey,
            String param) {
        boolean isGenerationsQuery = param.equals(CHILDREN_GENERATIONS_PARAMETER_VALUE);
        boolean isValuesQuery = param.equals(CHILDREN_VALUES_PARAMETER_VALUE);
        boolean isSizesQuery = param.equals(CHILDREN_SIZES_PARAMETER_VALUE);
        if (!isGenerationsQuery && !isValuesQuery && !isSizesQuery) {
            request.fail(new IllegalArgumentException(CHILDREN_PARAMETER_NAME));
            return;
        }

        updateRelativeStat(GET_CHILDREN_STAT, 1.0);

        List<StorageChildrenSizesResponse.StorageItemInfo> children = this.currentGenerationMap
                .getChildren(storageKey, false);

        if (isSizesQuery) {
            // The Storage Children Sizes Api
            StorageChildrenSizesResponse response = new StorageChildrenSizesResponse();
            response.items = children;
            request.setBody(response);
            request.complete();
        }
        else if (isGenerationsQuery) {
            StorageChildrenGenerationsResponse rsp = new StorageChildrenGenerationsResponse();
            rsp.entries = new HashMap<String, Long>();

            for (StorageChildrenSizesResponse.StorageItemInfo item : children) {
                rsp.entries.put(item.storageKey, item.generation);
            }

            request.setBody(rsp);
            request.complete();
        }
        else {
            String[] childValues = new String[children.size()];
            // Try to fit the result in memory.

            if (this.storageCache != null) {
                for (int idx = 0; idx < childValues.length; idx++) {
                    StorageChildrenSizesResponse.StorageItemInfo item = children
                            .get(idx);
                    childValues[idx] = this.storageCache.get(item.storageKey,
                            item.generation);
                }
            }

            sendChildrenResponse(request, children, childValues);
        }
    }

    /**
     * Each call fetches at most one missing child and returns; its completion fills the slot and
     * calls back in, so N uncached children cost N sequential gets and the size check reruns on
     * every pass. The limit of 2 GiB (2147483648) is compared with the sum of String lengths of
     * the values gathered so far.
     */
    private void sendChildrenResponse(RestOperation request,
            List<StorageChildrenSizesResponse.StorageItemInfo> children,
            String[] childValues) {
        // Get all child objects one by one, since the size of values should be
        // limit,
        // we have to check the byte size of all childValues before selecting one
        // child
        // to get object against storage storage engine. Otherwise there may be
        // potential
        // heap problem.
        long bodySize = 0L;
        for (int idx = 0; idx < childValues.length; idx++) {

            if (childValues[idx] != null) {
                bodySize += childValues[idx].length();

                if (bodySize > MAX_GET_CHILDREN_SIZE) {
                    String error = "Failed to get collection: "
                            + "Collection too large. Size is greater than "
                            + MAX_GET_CHILDREN_SIZE + " bytes";
                    request.fail(new Exception(error));
                    return;
                }
            }
        }

        for (int loopIdx = 0; loopIdx < childValues.length; loopIdx++) {
            final int idx = loopIdx;
            // A null entry in children marks a child that disappeared after the listing. It is
            // skipped here and left out of the final items, which requires children to be a
            // mutable list.
            if (childValues[idx] == null && children.get(idx) != null) {
                StorageChildrenSizesResponse.StorageItemInfo item = children
                        .get(idx);
                StorageRequestCompletion completion = new StorageRequestCompletion() {
                    @Override
                    public void completed(StorageOperation operation) {
                        String value = new String(operation.getBody(),
                                StandardCharsets.UTF_8);
                        StorageChildrenSizesResponse.StorageItemInfo item = children
                                .get(idx);
                        updateCache(item.storageKey, item.generation, value);
                        childValues[idx] = value;
                        sendChildrenResponse(request, children, childValues);
                    }

                    @Override
                    public void failed(Exception e, StorageOperation operation) {
                        // It's possble that when we get the child list, the
                        // child node is there, but after that the child node
                        // gets deleted by another storage operation. So it
                        // makes
                        // perfect sense to just ignore the child entry as if
                        // the delete
                        // operation completed prior to us accessing the parent.
                        getLogger().warningFmt(
                                "child resource not found: %s",
                                children.get(idx).storageKey);
                        children.set(idx, null);
                        sendChildrenResponse(request, children, childValues);
                    }
                };

                StorageOperation operation = StorageOperation.create()
                        .setKey(item.storageKey, item.generation)
                        .setCompletion(completion);
                storageProcessor.sendGet(operation);
                return;
            }
        }

        JsonObject response = new JsonObject();
        JsonArray items = new JsonArray();
        JsonParser parser = new JsonParser();
        // Missing slots are omitted, and a value that is not valid JSON is logged and dropped, so
        // the response can hold fewer items than children.
        for (int idx = 0; idx < childValues.length; idx++) {
            String childValue = childValues[idx];
            try {
                if (childValue != null) {
                    // We even bother to parse the childValues into array
                    // entries
                    // because we don't want a situation where a single
                    // non-well
                    // formted json body in the list causes the entire gets()
                    // to fail.
                    items.add(parser.parse(childValue));
                }
            }
            catch (Exception e) {
                getLogger().warningFmt("%s: invalid json value",
                        children.get(idx).storageKey);
            }
        }

        response.add("items", items);
        request.setParsedBody(response);
        request.complete();
    }

    private void getAnyGeneration(final RestOperation request,
            final String storageKey, final long maxGeneration) {
        // Walks down one generation per failed read until one succeeds. Reaching 0 means no
        // readable generation is left, and the request fails as not found.
        if (maxGeneration <= 0) {
            request.fail(new KeyNotFoundException(storageKey));
            return;
        }

        StorageRequestCompletion completion = new StorageRequestCompletion() {
            @Override
            public void completed(StorageOperation operation) {
                String value = new String(operation.getBody(),
                        StandardCharsets.UTF_8);
                request.setBody(value);
                request.complete();
            }

            @Override
            public void failed(Exception e, StorageOperation operation) {
                getAnyGeneration(request, storageKey, maxGeneration - 1);
            }
        };

        StorageOperation operation = StorageOperation.create()
                .setKey(storageKey, maxGeneration).setCompletion(completion);
        storageProcessor.sendGet(operation);
    }

    /**
     * Service a post operation. The management worker will use this to store
     * data in the SLS. Posts can be of two types. The first is for locally
     * generated state and the second is for replicated state.
     * <p>
     * Scenario 1: state is generated locally
     * <p>
     * With locally generated state, the worker generates the key (selfLink)
     * which is prefixed with the worker URI. This is the key under which the
     * data will be stored. The data is always versioned. The next data version
     * is always determined locally and so is guaranteed to be sequential for
     * updates. The replica state for locally generated posts are always
     * identical to the local state.
     * <p>
     * Scenario 2: replication of remotely generated state
     * <p>
     * With replication of remote state, the key that is specified is retained.
     * Additionally a remote replica state is specified on the incoming message
     * that has additional state. This stat specifies the key and version. Note
     * with remotely generated state, the object can be replicated out of order,
     * so we must be careful of local versions overwriting newer ones.
     */
    @Override
    protected void onPost(RestOperation request) {
        StorageItemState state = request.getTypedBody(StorageItemState.class);
        if (state == null) {
            request.fail(
                    new IllegalArgumentException("body"));
            return;
        }

        if (state.selfLink == null) {
            request.fail(
                    new IllegalArgumentException("selfLink"));
            return;
        }

        String storageKey = StorageWorker
                .extractStorageKey(state.selfLink.toString());
        if (storageKey == null) {
            request.fail(
                    new IllegalArgumentException("selfLink"));
            return;
        }

        long generation = state.generation;
        if (generation <= 0) {
            request.fail(
                    new IllegalArgumentException("generation"));
            return;
        }
        String value = request.getBodyAsString();
        if (value == null) {
            request.fail(new IllegalArgumentException("body"));
            return;
        }

        boolean isDeleted = false;

        // A negative generation marks a deleted key. With a map value of -4, minGeneration is 5: a
        // post of generation 1 is rewritten to 5 in both the state and the JSON body, a post of 3
        // is a stale conflict, and a post of 6 is accepted.
        GenerationMap.ResourceInfo currentInfo = this.currentGenerationMap
                .getInfo(storageKey);
        if (currentInfo != null && currentInfo.generation < 0) {
            long minGeneration = -currentInfo.generation + 1;

            // When a posted entry has a generation of 1 and the key has been
            // deleted,
            // we make the entry a revival of the deleted entry. The existing
            // entry
            // was recycled to keep the numbers small and avoid corner cases in
            // replication. When we create a new entry, we can simply set the
            // generation
            // to be the minimum generation beyond the last deleted generation.
            if (state.generation == 1) {
                state.generation = minGeneration;
                generation = minGeneration;
                value = RestHelper.replaceGenerationInJsonBody(value,
                        generation);
            }
            else {
                // If the posted entry has a generation which is less than the
                // expected
                // minimum, fail the post. This mechanism helps us differentiate
                // stale updates
                // from initial creates when the key has been previously deleted
                // and new entry
                // is to be posted with a generation of 1.
                if (state.generation < minGeneration) {
                    request.fail(new KeyGenerationConflictException(storageKey,
                            state.generation));
                    return;
                }
            }
            isDeleted = true;
        }

        // Checking the collection size should be done with more contexts.
        byte[] valueBytes = value.getBytes(StandardCharsets.UTF_8);
        int valueSize = valueBytes.length;
        boolean skipCollectionSizeCheck = false;

        // Updates to existing resources that do not grow the stored size
        // are always allowed.
        if (currentInfo != null && currentInfo.generation > 0) {
            // Skip the collection size check if there are revisions that are
            // later
            // than the current generation being posted. This scenario is
            // possbile
            // due to replication.
            if (currentInfo.generation > generation) {
                skipCollectionSizeCheck = true;
            }
            else if (currentInfo.size > valueSize) {
                skipCollectionSizeCheck = true;
            }
        }

        if (!skipCollectionSizeCheck) {
            // Check the size of the collection where the resource is posted
            // against
            // the max size allowed. First, we get the configured max collection
            // size and the use the accumulated collection size to determine if
            // the post should be allowed.
            String collectionKey = StorageUtils
                    .getParentCollection(storageKey);
            long collectionSize = this.currentGenerationMap
                    .getCollectionSize(collectionKey);
            long collectionMaxSize = this.collectionMaxSizeMap
                    .get(collectionKey);
            // The collection size read here does not yet include this post, so the post that first
            // crosses the limit is accepted and later posts to the collection fail.
            if (collectionSize > collectionMaxSize) {
                request.fail(new CollectionTooLargeException(collectionKey,
                        collectionSize));
                return;
            }
        }

        final PrimaryKey primaryKey = new PrimaryKey(storageKey, generation);

        // Fail if the same generation requested is pending. We allow pending
        // later generations to disambiguate in the case of multiple deletes.
        if (!this.inProgressPosts.add(primaryKey)) {
            request.fail(new KeyGenerationConflictException(storageKey,
                    generation));
            return;
        }

        updateRelativeStat(POST_COUNT_STAT, 1.0);

        // Re-read after the reservation. A deletion that was not seen by the earlier getInfo
        // lookup now fails the post instead of overwriting the marker.
        Long currentGeneration = this.currentGenerationMap.get(storageKey);
        boolean isConflictPossible = false;

        if (currentGeneration != null) {
            if (currentGeneration == generation
                    || currentGeneration < 0 && !isDeleted) {
                this.inProgressPosts.remove(primaryKey);
                request.fail(new KeyGenerationConflictException(storageKey,
                        generation));
                return;
            }

            // True when an older generation arrives after a newer one, as can happen with
            // replication. The back end is told so it does not let the older value win.
            isConflictPossible = (currentGeneration > generation);
        }

        final String finalValue = value;
        StorageRequestCompletion completion = new StorageRequestCompletion() {
            @Override
            public void completed(StorageOperation operation) {
                // Uses state.generation, which already reflects any revival renumbering, so the
                // cache and the generation map agree with what was written.
                updateCache(storageKey, state.generation, finalValue);
                StorageWorker.this.currentGenerationMap.addGeneration(
                        storageKey, state.generation, valueSize, false);

                StorageWorker.this.inProgressPosts.remove(primaryKey);
                request.setBody(state);
                request.complete();
            }

            @Override
            public void failed(Exception e, StorageOperation operation) {
                StorageWorker.this.inProgressPosts.remove(primaryKey);
                request.fail(e);
            }
        };

        StorageOperation operation = StorageOperation.create()
                .setKey(storageKey, generation).setBody(valueBytes)
                .setCompletion(completion)
                .setExpirationMicros(state.expirationMicros);
        storageProcessor.sendSet(operation, isConflictPossible);
    }

    @Override
    protected void onDelete(final RestOperation request) {
        String storageKey = request
                .getParameter(KEY_PARAMETER_NAME);
        String obliterate = request.getParameter(OBLITERATE_PARAMETER_NAME);
        if (storageKey == null || storageKey.isEmpty()) {
            request.fail(
                    new IllegalArgumentException(KEY_PARAMETER_NAME));
            return;
        }

        Long currentGeneration = this.currentGenerationMap.get(storageKey);
        // Deleting a missing or already deleted key succeeds without doing anything, so repeated
        // deletes are harmless.
        if (currentGeneration == null || currentGeneration < 0) {
            request.complete();
            return;
        }

        // The deletion marker is written as the next generation with no body, e.g. a key at
        // generation 3 gets a marker at 4.
        final long generation = currentGeneration + 1;
        final PrimaryKey primaryKey = new PrimaryKey(storageKey, generation);

        if (!this.inProgressPosts.add(primaryKey)) {
            request.fail(new KeyGenerationConflictException(storageKey,
                    generation));
            return;
        }

        // Re-read after reserving so that a post completed in between turns this delete into a
        // conflict rather than a marker below the new generation.
        currentGeneration = this.currentGenerationMap.get(storageKey);
        if (currentGeneration == null) {
            // removed meanwhile (obliterated or groomed): nothing left to delete
            this.inProgressPosts.remove(primaryKey);
            request.complete();
            return;
        }
        if (currentGeneration >= generation) {
            this.inProgressPosts.remove(primaryKey);
            request.fail(new KeyGenerationConflictException(storageKey,
                    generation));
            return;
        }

        final long finalStorageGeneration = currentGeneration;
        if (Boolean.TRUE.toString().equals(obliterate)) {
            doObliterate(storageKey, 1, finalStorageGeneration, request);
            return;
        }

        StorageRequestCompletion completion = new StorageRequestCompletion() {
            @Override
            public void completed(StorageOperation operation) {
                StorageWorker.this.currentGenerationMap.addGeneration(
                        storageKey, generation, 0, true);
                StorageWorker.this.inProgressPosts.remove(primaryKey);
                request.complete();
            }

            @Override
            public void failed(Exception e, StorageOperation operation) {
                StorageWorker.this.inProgressPosts.remove(primaryKey);
                request.fail(e);
            }
        };

        StorageOperation operation = StorageOperation.create()
                .setKey(storageKey, generation).setCompletion(completion);
        storageProcessor.sendSet(operation, false);
    }

    /**
     * Deletes generations 1 through currentGeneration one at a time, always moving on even when a
     * delete fails. For currentGeneration 3 it deletes 1, 2 and 3, then removes the key's
     * generation from the map and releases the generation+1 reservation taken by onDelete.
     */
    private void doObliterate(final String storageKey,
            final long generationToDelete, final long currentGeneration,
            final RestOperation deleteRequest) {
        if (generationToDelete > currentGeneration) {
            getLogger().finestFmt("obliterate %s %s", storageKey,
                    currentGeneration);
            long generation = currentGeneration + 1;
            PrimaryKey primaryKey = new PrimaryKey(storageKey, generation);
            this.currentGenerationMap.removeGeneration(storageKey,
                    currentGeneration, false);
            this.inProgressPosts.remove(primaryKey);
            deleteRequest.complete();
            return;
        }

        StorageRequestCompletion completion = new StorageRequestCompletion() {
            @Override
            public void completed(StorageOperation operation) {
                getLogger().finestFmt("deleted %s %s", storageKey,
                        generationToDelete);
                doObliterate(storageKey, generationToDelete + 1,
                        currentGeneration, deleteRequest);
            }

            @Override
            public void failed(Exception e, StorageOperation operation) {
                getLogger().finestFmt("did not delete %s %s: %s",
                        storageKey, generationToDelete, e);
                doObliterate(storageKey, generationToDelete + 1,
                        currentGeneration, deleteRequest);
            }
        };

        StorageOperation operation = StorageOperation.create()
                .setKey(storageKey, generationToDelete)
                .setCompletion(completion);
        storageProcessor.sendDelete(operation);
    }

    /**
     * A null value with a generation of 0 or less drops every cached generation of the key; with a
     * positive generation only that generation is dropped.
     */
    private void updateCache(String storageKey, long generation, String value) {
        if (this.storageCache != null) {
            if (value == null) {
                if (generation <= 0) {
                    this.storageCache.remove(storageKey);
                }
                else {
                    this.storageCache.delete(storageKey, generation);
                }
            }
            else {
                this.storageCache.set(storageKey, generation,
                        value);
            }
        }
    }

    @Override
    public void onShutdown() {
        // The groomer timer is cancelled before the processor is closed so that a pending run does
        // not send requests to a closed processor.
        TimerTask task = this.groomerTask;
        if (task != null) {
            task.cancel();
        }

        this.storageProcessor.close();

        getServer()
                .unRegisterWorker("shared/storage/configuration");
        super.onShutdown();
        getServer().setStorageUri(null);
    }

    /**
     * Scheduled once rather than periodically. The next run is scheduled only after
     * runStorageGroomer finishes, so runs never overlap and every path through
     * findAndDeleteExpiredItems must end in runStorageGroomer or grooming stops. The period is
     * 300000 ms.
     */
    private void scheduleGroomerTask() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                findAndDeleteExpiredItems();
            }
        };

        scheduleTaskOnce(runnable, GROOMER_PERIOD_IN_MILLIS);
    }

    protected void findAndDeleteExpiredItems() {
        URI configIndexUri = getServer().getConfigIndexUri();
        if (!RestServer.checkIsWorkerAvailable(configIndexUri)) {
            // skip finding expired items if the config index worker is
            // not available.
            runStorageGroomer();
            return;
        }

        // The flag stays set until the expired list is exhausted or the lookup fails.
        this.isFindExpiredTaskActive = true;
        StorageRequestCompletion completion = new StorageRequestCompletion() {
            @Override
            public void completed(StorageOperation operation) {
                deleteExpiredItems(operation.getExpiredItems());
            }

            @Override
            public void failed(Exception e, StorageOperation operation) {
                getLogger().warningFmt("Failed to find expired items: %s", e);
                isFindExpiredTaskActive = false;
                runStorageGroomer();
            }
        };

        StorageOperation operation = StorageOperation.create()
                .setCompletion(completion);
        storageProcessor.sendFindExpired(operation);
    }

    /**
     * Processes the expired list one entry at a time, removing from its head; each delete's
     * completion recurses for the next entry. When the list is empty, the groomer runs, which
     * reschedules this task.
     */
    private void deleteExpiredItems(final List<StorageOperation> expiredItems) {
        if (expiredItems == null || expiredItems.size() == 0) {
            this.isFindExpiredTaskActive = false;
            runStorageGroomer();
            return;
        }

        final StorageOperation operation = expiredItems.remove(0);

        final String storageKey = operation.getKey();
        final long generation = operation.getGeneration();
        // Reserves generation+1, the slot a post of the next generation or a deletion marker would
        // use, so the marker written below cannot race such a post.
        final PrimaryKey primaryKey = new PrimaryKey(storageKey,
                generation + 1);

        if (!this.inProgressPosts.add(primaryKey)) {
            // The next generation post is in progress. We can't delete this entry at this moment.
            getLogger().fineFmt("Can not delete %s %s at this instant because the next generation "
                    + " is being posted.", storageKey, generation);
            deleteExpiredItems(expiredItems);
            return;
        }

        // There are two special conditions:
        // 1. The expiring generation is the current one. If it is generation 1
        // the key is obliterated, otherwise a deletion marker is written before
        // the expired generation is deleted.
        // 2. The expiring generation has follow on generations. In this case,
        // we need to simply delete based on the generation because deleting by
        // key will destroy follow on generations.
        boolean doDelete = false;
        boolean markAndDelete = false;
        Long currentGeneration = this.currentGenerationMap.get(storageKey);

        // Cases: a current value equal to -generation is the deletion marker itself and is left
        // alone; a deleted key or a newer current generation lets this old generation be deleted
        // alone; an expired generation above the current one is only logged; the current
        // generation 1 is removed from the map and the index entirely; any other current
        // generation gets a marker at generation+1 first. A key absent from the map falls through
        // to the final else and is skipped.
        if (currentGeneration != null) {
            if (currentGeneration == -generation) {
                getLogger().warningFmt("Storage inconsistency: %s %s expired, "
                        + "but it's the current deletion marker!", storageKey,
                        generation);
            }
            else if (currentGeneration < 0 || currentGeneration > generation) {
                getLogger().finestFmt("groom %s %s", storageKey, generation);
                doDelete = true;
            }
            else if (currentGeneration < generation) {
                getLogger().warningFmt("Storage inconsistency: %s %s expired, "
                                       + "but current generation is %s!",
                                       storageKey, generation,
                                       currentGeneration);
            }
            else if (currentGeneration == 1) {
                getLogger().fineFmt("obliterate %s", storageKey);
                this.currentGenerationMap.remove(storageKey);
                deleteItemFromIndex(storageKey);
                doDelete = true;
            }
            else {
                markAndDelete = true;
            }
        }

        StorageRequestCompletion completion = new StorageRequestCompletion() {
            @Override
            public void completed(StorageOperation resource) {
                StorageWorker.this.inProgressPosts.remove(primaryKey);
                deleteExpiredItems(expiredItems);
            }

            @Override
            public void failed(Exception e, StorageOperation resource) {
                StorageWorker.this.inProgressPosts.remove(primaryKey);
                getLogger().fineFmt("failed to delete %s %s: %s",
                        resource.getKey(), resource.getGeneration(), e);
                deleteExpiredItems(expiredItems);
            }
        };
        // This completion releases the reservation and continues with the list whether the delete
        // is sent directly or after writing the marker.
        operation.setCompletion(completion);

        if (doDelete) {
            this.storageProcessor.sendDelete(operation);
        }
        else if (markAndDelete) {
            writeDeletedMarkerAndSendDelete(operation);
        }
        else {
            this.inProgressPosts.remove(primaryKey);
            deleteExpiredItems(expiredItems);
        }
    }

    /**
     * The marker is written at generation+1 before the expired generation is deleted, so readers
     * see a deleted key rather than a missing generation. The expired generation is deleted even
     * when the marker write fails.
     */
    private void writeDeletedMarkerAndSendDelete(
            final StorageOperation deleteOperation) {
        final String storageKey = deleteOperation.getKey();
        final long generation = deleteOperation.getGeneration() + 1;

        StorageRequestCompletion completion = new StorageRequestCompletion() {
            @Override
            public void completed(StorageOperation writeOperation) {
                StorageWorker.this.currentGenerationMap.addGeneration(
                        storageKey, generation, 0, true);
                deleteItemFromIndex(storageKey);
                StorageWorker.this.storageProcessor.sendDelete(deleteOperation);
            }

            @Override
            public void failed(Exception e, StorageOperation writeOperation) {
                getLogger().warningFmt("failed to write marker %s %s: %s",
                        storageKey, generation, e);
                StorageWorker.this.storageProcessor.sendDelete(deleteOperation);
            }
        };

        StorageOperation writeOperation = StorageOperation.create()
                .setKey(storageKey, generation).setCompletion(completion);
        this.storageProcessor.sendSet(writeOperation, false);
    }

    private void deleteItemFromIndex(String storageKey) {
        URI publicUri = RestHelper.makePublicUri(URI.create(storageKey));
        IndexWorkerRequest indexRequest = new IndexWorkerRequest();
        indexRequest.items.add(new IndexWorkerRequest.Item(publicUri.toString()));

        RestOperation deleteRequest = RestOperation.create()
                .setUri(getServer().getConfigIndexUri())
                .setBody(indexRequest);
        sendDelete(deleteRequest);
    }

    private void runStorageGroomer() {
        Runnable completion = new Runnable() {
            @Override
            public void run() {
                scheduleGroomerTask();
            }
        };

        this.storageGroomer.groom(this.groomerTable, completion);
    }

    /**
     * One day is 86400000 ms, which still fits in an int.
     */
    private static final int DELETED_KEY_GROOMER_PERIOD_IN_MILLIS = (int) TimeUnit.DAYS
            .toMillis(1);

    private void scheduleDeletedKeyGroomerTask() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                StorageDeletedKeyGroomer groomer = new StorageDeletedKeyGroomer(
                        storageProcessor, currentGenerationMap);
                groomer.groom(null);
            }
        };

        scheduleTask(runnable, true, DELETED_KEY_GROOMER_PERIOD_IN_MILLIS,
                DELETED_KEY_GROOMER_PERIOD_IN_MILLIS, -1);
    }
}
