package com.f5.rest.workers.snapshot;

import com.f5.rest.common.CompletionHandler;
import com.f5.rest.common.CoordinationTask;
import com.f5.rest.common.CoordinationTaskHelper;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestMultiRequestSender;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestOperation.RestMethod;
import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestServer;
import com.f5.rest.workers.CollectionState;
import com.f5.rest.workers.snapshot.RollbackTaskItemState.RollbackStep;
import com.f5.rest.workers.snapshot.SnapshotItemState.SnapshotResultElement;
import com.f5.rest.workers.snapshot.SnapshotItemState.SnapshotResultPerKind;
import com.f5.rest.workers.task.AbstractTaskCollectionWorker;
import com.f5.rest.workers.task.TaskItemState;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.TimeUnit;

/**
 *
 *  This service is responsible for restoring a snapshot.
 */
public class RollbackTaskCollectionWorker extends AbstractTaskCollectionWorker<RollbackTaskItemState, RollbackTaskCollectionWorker.RollbackTaskCollectionState> {
    /**
     * Collection state for rollback items. It adds no fields.
     */
    public static class RollbackTaskCollectionState extends CollectionState<RollbackTaskItemState> { }

    public static final String WORKER_URI_PATH = RestHelper.buildUriPath("shared/", "rollback-task");
    public static final int ROLLBACK_EXPIRATION_MINUTES = 5;

    private URI coordinatorUri;
    private String coordinationId;
    private SnapshotItemState snapshot;
    private PagedQueryState pagedQueryState;
    private Iterator<Entry<URI, SnapshotResultPerKind>> resultPerKindIterator;
    private Map<String, RestOperation> diffOperations;
    private RestMultiRequestSender diffPreProcessor;

    /**
     * Creates a new instance of this worker.
     */
    public RollbackTaskCollectionWorker() {
       super(RollbackTaskItemState.class, RollbackTaskCollectionState.class);
    }

    /**
     * Validates a rollback operation request
     * @param taskItem The rollback request to validate.
     */
    @Override
    public void validateTaskRequest(RollbackTaskItemState taskItem) throws Exception {
        // Every rollback needs a snapshot to load. Without one the request is rejected before any
        // step runs.
        if(RestReference.isNullOrEmpty(taskItem.snapshotReference)) {
            throw new IllegalArgumentException("Missing snapshot reference.");
        }
    }

    /**
     * Handles the workflow of a rollback operation request.
     * @param taskItem The rollback operation to be processed.
     * @param userData The current stage of the rollback operation.
     */
    @Override
    public void processTaskStep(RollbackTaskItemState taskItem, Object userData) {
        // Records the step on the task item before dispatching, so the item shows the stage
        // currently running.
        RollbackStep stage = (RollbackStep)userData;
        taskItem.step = stage;
        switch (stage) {
            case LOAD_SNAPSHOT:
                loadSnapshot(taskItem);
                break;
            case EVALUATE_CONFIG:
                evaluateConfig(taskItem);
                break;
            case RUN_PAGED_QUERY:
                runPagedQuery(taskItem);
                break;
            case RUN_DIFF_PREPROCESSOR:
                runDiffPreprocessor(taskItem);
                break;
            case CREATE_COORDINATION_TASK:
                createCoordinationTask(taskItem);
                break;
            case ABORT_COORDINATION_TASK:
                abortCoordinationTask(taskItem);
                break;
            case RUN_COORDINATION_TASK:
                runCoordinationTask(taskItem);
                break;
            case COMMIT_COORDINATION_TASK:
                commitCoordinationTask(taskItem);
                break;
            case COMPLETE_ROLLBACK:
                completeRollback(taskItem);
                break;
            default:
                // Any step without a case here, including IDLE, fails the rollback.
                failRollback(taskItem, String.format("Invalid rollback stage: %s.", taskItem.toString()));
                break;
        }
    }

    @Override
    public void onStart(RestServer server) throws Exception
    {
        // The worker is synchronized and not persisted. Rollback items are not kept across
        // restarts by this worker.
        super.setSynchronized(true);
        super.setPersisted(false);
        // The coordinator URI is used both for startup and as the POST target for new coordination
        // tasks.
        this.coordinatorUri = this.buildLocalUri("shared/coordinator");
        this.completeStart(RollbackTaskItemState.class, this.coordinatorUri);
    }

    /**
     * Sets the state to STARTED for the current rollback and sends status update so the rollback starts.
     * @param taskItem - the rollback request which is in the CREATED state and needs to be started.
     */
    @Override
    protected void startTask(RollbackTaskItemState taskItem) {
        taskItem.status = TaskItemState.Status.STARTED;
        // An existing start time is kept, so a task that is started again keeps its original start
        // time.
        if (taskItem.startTime == null) {
            taskItem.startTime = new Date();
        }
        // The status update carries LOAD_SNAPSHOT, which becomes the first step passed to
        // processTaskStep.
        super.sendStatusUpdate(taskItem, RollbackStep.LOAD_SNAPSHOT);
    }

    /**
     * Loads a snapshot from the snapshot's URI and sets the current snapshot.
     * @param taskItem The rollback operation
     */
    private void loadSnapshot(final RollbackTaskItemState taskItem) {
        RestRequestCompletion completion = new RestRequestCompletion() {

            @Override
            public void completed(RestOperation operation) {
                SnapshotItemState snapshot = operation.getTypedBody(SnapshotItemState.class);
                if (snapshot == null) {
                    failed(new IllegalStateException("Invalid snapshot"), operation);
                    return;
                }

                // save snapshot and results
                RollbackTaskCollectionWorker.this.snapshot = snapshot;
                if (snapshot.resultPerKind == null) {
                    failed(new IllegalStateException(
                            String.format("No results found in snapshot %s", snapshot.id)), operation);
                    return;
                }

                // initiate process of results
                resultPerKindIterator = snapshot.resultPerKind.entrySet().iterator();
                diffOperations = new HashMap<String, RestOperation>();
                // The pre-processor is created once per loaded snapshot. GETs are added to it
                // during paged queries and in runDiffPreprocessor, and it is started only once.
                diffPreProcessor = RestMultiRequestSender
                        .create(new CompletionHandler<Void>() {
                            @Override
                            public void completed(Void operation) {
                                processTaskStep(
                                        taskItem,
                                        RollbackStep.CREATE_COORDINATION_TASK);
                            }

                            @Override
                            public void failed(Exception ex, Void operation) {
                                failRollback(
                                        taskItem,
                                        String.format(
                                                "Failed to pre-process diff-operations for snapshot %s: %s",
                                                snapshot.id, RestHelper.throwableStackToString(ex)));
                            }
                        }, getLogger());
                processTaskStep(taskItem, RollbackStep.EVALUATE_CONFIG);
            }

            @Override
            public void failed(Exception ex, RestOperation operation) {
                failRollback(taskItem, String.format("Failed to load snapshot %s: %s",
                        taskItem.snapshotReference.link,
                        RestHelper.throwableStackToString(ex)));
            }
        };

        sendGet(
                RestOperation.create().setUri(makeLocalUriWithQuery(taskItem.snapshotReference.link)).setCompletion(completion));
    }

    /**
     * Processes the rollback's current snapshot by extracting the diff operations and determining the location of
     * collections requiring diff resolution
     *
     * @param taskItem The rollback operation being processed.
     */
    private void evaluateConfig(final RollbackTaskItemState taskItem)
    {
        // Once every kind in the snapshot has been paged through, the collected diff operations
        // are pre-processed.
        if(!resultPerKindIterator.hasNext()) {
            processTaskStep(taskItem, RollbackStep.RUN_DIFF_PREPROCESSOR);
            return;
        }

        // evaluate the config at the next URI
        Entry<URI, SnapshotResultPerKind> entry =  resultPerKindIterator.next();

        // Add diff operations from this snapshot result
        addDiffOperations(entry.getValue().resultElementList);
        final URI uri = makeLocalUri(entry.getKey());
        // A one-item page is requested only to read totalItems, which sizes the PagedQueryState
        // for the full scan.
        makePagedQueryRequest(taskItem, uri, 1, 0, new RestRequestCompletion() {
            @Override
            public void completed(RestOperation operation) {
                try {
                    JsonElement jsonObject = getJsonField(operation.getParsedBody(), "totalItems");
                    pagedQueryState = new PagedQueryState(uri, jsonObject.getAsInt());
                    processTaskStep(taskItem, RollbackStep.RUN_PAGED_QUERY);
                } catch (Exception ex) {
                    failed(new IllegalStateException(
                        String.format("Failed to retrieve the number of paged-query items for '%s': %s",
                            uri, RestHelper.throwableStackToString(ex))), operation);
                }
            }

            @Override
            public void failed(Exception ex, RestOperation operation) {
                failRollback(taskItem,
                    String.format(
                        "Failed to initiate the '%s' stage for snapshot '%s': %s",
                        RollbackStep.EVALUATE_CONFIG.name(), snapshot.id,
                        RestHelper.throwableStackToString(ex)));
            }
        });
    }

    /**
     * Creates a new coordination task to run the rollback operation.
     * @param taskItem - the rollback request to run using this coordination task.
     */
    private void createCoordinationTask(final RollbackTaskItemState taskItem) {
        CoordinationTask task = new CoordinationTask();
        task.description = String.format("Creating rollback coordination task for snapshot %s", snapshot.id);

        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation taskRequest) {
                // The id is kept in a field. failRollback aborts the coordination task only once
                // this is set.
                coordinationId = taskRequest.getTypedBody(CoordinationTask.class).id;
                processTaskStep(taskItem, RollbackStep.RUN_COORDINATION_TASK);
            }

            @Override
            public void failed(Exception ex, RestOperation taskRequest) {
                // The response body may not hold a task. In that case the message reports a null
                // id.
                CoordinationTask task = taskRequest.getTypedBody(CoordinationTask.class);
                String coordinationId = task == null ? null : task.id;
                failRollback(taskItem, String.format("Failed to create rollback coordination task %s for snapshot %s: %s",
                        coordinationId, snapshot.id, RestHelper.throwableStackToString(ex)));
            }
        };

        RestOperation taskRequest = RestOperation.create().setUri(this.coordinatorUri).setBody(task).setCompletion(completion);
        sendPost(taskRequest);
    }

    /**
     * Iterates over a snapshot's results and adds diff operations for every resource referenced in the results.
     * @param resultElements A snapshot's result set.
     */
    private void addDiffOperations(List<SnapshotResultElement> resultElements)
    {
        // Results without a generation reference are skipped. Each one that has a reference starts
        // as a POST to re-create it, keyed by its local URI.
        for(SnapshotResultElement item : resultElements) {
            if(item.generationReference == null) {
                continue;
            }
            URI uri = item.generationReference.link;
            diffOperations.put(makeLocalUri(uri).toString(),
                    RestOperation.create().setUri(makeLocalUriWithQuery(uri)).setMethod(RestMethod.POST));
        }
    }

    /**
     * Issues a paged-query request to the current resource.
     * @param taskItem The rollback operation being processed.
     */
    private void runPagedQuery(final RollbackTaskItemState taskItem) {
        RestRequestCompletion completion = new RestRequestCompletion() {

            @Override
            public void completed(RestOperation operation) {
                try {
                    JsonElement jsonObject = getJsonField(operation.getParsedBody(), "items");
                    processPagedQueryResults(taskItem, jsonObject.getAsJsonArray());
                    // When more pages remain, processPagedQueryResults has already dispatched the
                    // next RUN_PAGED_QUERY. Only the final page returns to EVALUATE_CONFIG for the
                    // next kind.
                    if (pagedQueryState.isDone()) {
                        processTaskStep(taskItem, RollbackStep.EVALUATE_CONFIG);
                    }
                } catch (Exception ex) {
                    failed(new IllegalStateException(
                            String.format("Failed to retrieve paged-query items for %s", pagedQueryState.uri)), operation);
                }
            }

            @Override
            public void failed(Exception ex, RestOperation operation) {
                failRollback(
                        taskItem,
                        String.format("Failed paged-query request. URI: %s: %s", pagedQueryState.uri,
                                RestHelper.throwableStackToString(ex)));
            }
        };

        makePagedQueryRequest(
                taskItem, pagedQueryState.uri, pagedQueryState.top, pagedQueryState.skip, completion);
    }

    /**
     * Performs a pre-processing step for each POST diff operation saved in the diffOperations map. This preprocessing
     * step starts by fetching a copy of the resources referenced in the diff operations. On completion of the GET
     * requests, the generation field of each resource is reset and each operation is updated with the clean body and
     * the appropriate HTTP method.
     * @param taskItem The rollback operation being processed.
     */
    private void runDiffPreprocessor(final RollbackTaskItemState taskItem) {
        // pre-process each diff-operation
        for (Entry<String, RestOperation> diffOp : diffOperations.entrySet()) {
            RestOperation op = diffOp.getValue();
            if (!op.getMethod().equals(RestMethod.POST)) {
                continue;
            }
            preProcessDiffOperation(taskItem, op.getUri(), RestMethod.POST);
        }

        getLogger().fineFmt("Running diff pre-processor for snapshot %s", snapshot.id);
        // When every queued fetch completes, the handler built in loadSnapshot advances to
        // CREATE_COORDINATION_TASK.
        diffPreProcessor.start();
    }

    /**
     * Runs the created coordination task.
     * @param taskItem - The rollback task being processed.
     */
    private void runCoordinationTask(final RollbackTaskItemState taskItem) {
        getLogger().fineFmt("Running rollback coordination task %s for snapshot %s", coordinationId, snapshot.id);

        RestMultiRequestSender coordinatedBatch = RestMultiRequestSender
                .create(new CompletionHandler<Void>() {
                            @Override
                    public void completed(Void operation) {
                        processTaskStep(taskItem, RollbackStep.COMMIT_COORDINATION_TASK);
                    }

                            @Override
                            public void failed(Exception ex, Void operation) {
                                // failRollback aborts the coordination task.
                                failRollback(
                                        taskItem,
                                        String.format("Failed rollback operation with coordination ID %s for snapshot %s: %s",
                                                coordinationId, snapshot.id, RestHelper.throwableStackToString(ex)));
                            }
                }, getLogger(), diffOperations.size());

        // Set coordination-specific fields in the requests and reset with new completion
        long expirationMillis = RestHelper.getCurrentTimeInMillis() + TimeUnit.MINUTES.toMillis(ROLLBACK_EXPIRATION_MINUTES);
        for (Entry<String, RestOperation> entry : diffOperations.entrySet()) {
            // Each operation is cloned, stamped with the coordination id, expiration and referer,
            // and stored back under the same key. Its completion forwards to the batch.
            RestOperation op = (RestOperation) entry.getValue().clone();
            op = op.setCoordinationId(coordinationId).setExpiration(new Date(expirationMillis))
                    .setReferer(getUri().toString()).setCompletion(new RestRequestCompletion() {
                        @Override
                        public void completed(RestOperation operation) {
                    coordinatedBatch.completed(operation);
                        }

                        @Override
                        public void failed(Exception ex, RestOperation operation) {
                    coordinatedBatch.failed(ex, operation);
                        }
                    });
            diffOperations.put(entry.getKey(), op);
            coordinatedBatch.add(op);
        }

        coordinatedBatch.start();
    }

    /**
     * Commits a running coordination task.
     * @param taskItem The running rollback task.
     */
    private void commitCoordinationTask(final RollbackTaskItemState taskItem) {
        getLogger().fineFmt("Committing rollback coordination task %s for snapshot %s", coordinationId, snapshot.id);

        CoordinationTaskHelper.commitTask(getServer(), coordinationId, new RestRequestCompletion() {
            @Override
            public void completed(RestOperation operation) {
                processTaskStep(taskItem, RollbackStep.COMPLETE_ROLLBACK);
            }

            @Override
            public void failed(Exception ex, RestOperation operation) {
                failRollback(
                        taskItem,
                        String.format("Failed to commit rollback coordination task %s for snapshot %s: %s", coordinationId,
                                snapshot.id, RestHelper.throwableStackToString(ex)));
            }
        });
    }

    /**
     * Aborts a running coordination task.
     * @param taskItem The running rollback task.
     */
    private void abortCoordinationTask(final RollbackTaskItemState taskItem) {
        getLogger().fineFmt("Aborting rollback coordination task %s for snapshot %s", coordinationId, snapshot.id);

        CoordinationTaskHelper.abortTask(getServer(), coordinationId, new RestRequestCompletion() {
            @Override
            public void completed(RestOperation operation) {
                // Aborting is itself a failure path, so a successful abort still ends the rollback
                // as failed, with no extra message.
                failRollback(taskItem, null);
            }

            @Override
            public void failed(Exception ex, RestOperation operation) {
                failRollback(
                        taskItem,
                        String.format("Failed to abort rollback coordination task %s for snapshot %s: %s", coordinationId,
                                snapshot.id, RestHelper.throwableStackToString(ex)));
            }
        });
    }

    /**
     * Completes the running rollback operation.
     * @param taskItem - The rollback task to be completed.
     */
    private void completeRollback(final RollbackTaskItemState taskItem) {
        coordinationId = null;
        taskItem.status = TaskItemState.Status.FINISHED;
        taskItem.endTime = new Date();
        super.sendStatusUpdate(taskItem);
    }

    /**
     * Fails rollback with the given error message and aborts the coordination task, if one exists.
     * @param taskItem - The rollback task to fail.
     * @param errorMessage - The error message for the rollback task failure.
     */
    private void failRollback(RollbackTaskItemState taskItem, final String errorMessage) {
        // The task is marked failed before the abort is sent, so the abort result does not delay
        // the failure status.
        super.failTask(taskItem, errorMessage);
        // Before the coordination task exists there is nothing to abort, so only the task failure
        // is recorded.
        if (coordinationId == null || coordinationId.isEmpty()) {
            // job not created or started yet
            return;
        }
        // Aborted once only: a failed abort fails the rollback again, which must not abort again.
        final String coordinationId = this.coordinationId;
        this.coordinationId = null;
        RestRequestCompletion abortCoordinationCompletion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation op) {
                getLogger().finestFmt("Coordination task %s for rollback %s successfully aborted", coordinationId, taskItem.id
                        .toString());
            }

            @Override
            public void failed(Exception ex, RestOperation op) {
                // A failed abort is reported by failing the rollback again, with the abort error.
                failRollback(taskItem, String.format("Failed to abort coordination task %s for rollback %s: %s", coordinationId,
                        taskItem.id.toString(), RestHelper.throwableStackToString(ex)));
            }
        };
        CoordinationTaskHelper.abortTask(getServer(), coordinationId, abortCoordinationCompletion);
    }

    /**
     * Extracts the generation value from the URI.
     * @param uri A URI with a query parameter containing the generation.
     * @return The generation as a string or null if the generation field is not set in the URI
     */
    private String getGenerationFromUri(URI uri) {
        HashMap<String, String> queryParams = new HashMap<String, String>();
        // Only the raw query is parsed. A URI without a query returns null.
        RestHelper.parseRequestKeyValuePairs(uri.getRawQuery(), queryParams, "&");
        return queryParams.get("generation");
    }

    /**
     * Retrieves the specified field from the provided JSON object
     *
     * @param jsonObject JSON object instance
     * @param name Field name
     * @return JSON element specified by the name field
     * @throws Exception If the json object is invalid or does not contain the field.
     */
    private JsonElement getJsonField(JsonElement jsonObject, String name) throws Exception {
        return getJsonFields(jsonObject, name)[0];
    }

    /**
     * Retrieves the specified fields from the provided JSON object
     *
     * @param jsonObject JSON object instance
     * @param names Field names
     * @return JSON elements specified by the field names
     * @throws Exception If the json object is invalid or does not contain any of the given fields.
     */
    private JsonElement[] getJsonFields(JsonElement jsonObject, String... names) throws Exception {
        // All named fields must be present. The first missing one throws, and a null or non-object
        // element also throws.
        if (jsonObject != null && jsonObject.isJsonObject()) {
            JsonObject json = jsonObject.getAsJsonObject();

            JsonElement[] fields = new JsonElement[names.length];
            for (int i = 0; i < names.length; i++) {
                JsonElement field = json.get(names[i]);
                if (field == null) {
                    throw new IllegalStateException(String.format("Invalid JSON field: %s", names[i]));
                }
                fields[i] = field;
            }

            return fields;
        }
        throw new IllegalStateException("Invalid JSON object");
    }

    /**
     * Makes a local URI that keeps the query of the given URI.
     * @param uri The base URI of the resource
     * @return The generated URI with a query string
     */
    public URI makeLocalUriWithQuery(URI uri) {
        return RestHelper.makeLocalUri(uri, this.getServer().getPort(), true);
    }

    /**
     * Makes a local URI that keeps the query of the given URI string.
     * @param uriString The base URI string of the resource
     * @return The generated URI with a query string or null if an error occurred.
     */
    public URI makeLocalUriWithQuery(String uriString) {
        URI uri;
        try {
            uri = new URI(uriString);
        } catch (URISyntaxException e) {
            // Bad syntax returns null instead of throwing, so callers must handle a null URI.
            return null;
        }
        return RestHelper.makeLocalUri(uri, this.getServer().getPort(), true);
    }

    /**
     * @param taskItem - the current rollback operation which will be aborted on failed request
     * @param uri - the base URI to which the query parameters are added.
     * @param top - the $top query parameter of the paged query
     * @param skip - the $skip query parameter of the paged query
     * @param completion - the completion callback used to complete the request
     */
    private void makePagedQueryRequest(RollbackTaskItemState taskItem, URI uri, int top, int skip, RestRequestCompletion completion){
        try {
           URI queryUri = new URI(uri.toString()
                    + (uri.getRawQuery() == null ? '?' : '&')
                    + "$top" + '=' + String.valueOf(top) + '&'
                    + "$skip" + '=' + String.valueOf(skip) );

            RestOperation query = RestOperation.create()
                    .setUri(queryUri)
                    .setCompletion(completion);
            sendGet(query);
        } catch (Exception ex) {
            failRollback(
                    taskItem,
                    String.format("Failed to create paged-query request for URI '%s': %s", uri,
                            RestHelper.throwableStackToString(ex)));
        }
    }

    /**
     * Pre-processes the request body and type of the corresponding diff-operation
     *
     * @param taskItem - the current rollback operation which will be aborted on failed requests
     * @param link - the URI corresponding to the service document for this operation
     * @param method - specifies the REST method to be used by this operation. Valid values are POST and PUT.
     */
    private void preProcessDiffOperation(final RollbackTaskItemState taskItem, URI link, final RestMethod method) {
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation operation) {
                // This completion runs when diffPreProcessor is started, after all paged queries
                // have finished. The map entry is mutated in place rather than replaced.
                RestOperation op = diffOperations.get(makeLocalUri(link).toString());

                // URI of the complete version of the prev resource state
                String uriPath = op.getUri().getRawPath();

                try {
                    // reset the generation value of the fetched state
                    resetGenerationField(operation);

                    switch (method) {
                        case POST:
                            // For POST the target is the parent collection: the last path segment
                            // is stripped, so a path ".../items/abc" is posted to ".../items".
                            // Only the raw path is used, so the query of the fetched URI is not
                            // carried over.
                            op.setUri(RestHelper.buildLocalUri(getServer(),
                                    uriPath.substring(0, uriPath.lastIndexOf("/"))));
                            break;
                        case PUT:
                            op.setUri(RestHelper.buildLocalUri(getServer(), uriPath));
                            break;
                        default:
                            failed(new IllegalStateException(String.format(
                                    "Unsupported REST method: %s", method.name())), operation);
                            return;
                    }
                } catch (Exception ex) {
                    failed(ex, operation);
                    return;
                }

                // The method is switched only after a successful fetch. Until then the entry keeps
                // the method it was queued with.
                // The parsed body is the one resetGenerationField changed.
                op.setBody(operation.getParsedBody().toString())
                    .setMethod(method);
                // The pre-processor counts this fetch as done only once the entry is rewritten.
                diffPreProcessor.completed(operation);
            }

            @Override
            public void failed(Exception ex, RestOperation operation) {
                failRollback(
                        taskItem,
                        String.format(
                                "Failed to pre-process diff-operation URI %s for snapshot %s: %s",
                                link, snapshot.id, RestHelper.throwableStackToString(ex)));
            }
        };

        URI uri = diffOperations.get(makeLocalUri(link).toString()).getUri();
        // Only queues the GET. Nothing is sent until runDiffPreprocessor calls
        // diffPreProcessor.start().
        diffPreProcessor.add(RestOperation.create().setCompletion(completion).setUri(uri).setMethod(RestMethod.GET));
    }

    /**
     * Processes the result of a paged-query request. This function is responsible for looking at the result of the
     * paged-query and determining whether a new diff-operation is to be generated.
     *
     * @param taskItem - the rollback operation being processed
     * @param items - the result of the paged query request
     */
    private void processPagedQueryResults(RollbackTaskItemState taskItem, JsonArray items) {
        if (items == null) {
            failRollback(taskItem,
                    String.format("Failed to retrieve paged-query results for URI %s in snapshot %s",
                            pagedQueryState.uri, snapshot.id));
            return;
        }

        // An empty page after the scan is complete needs no processing and must not move the
        // offset.
        if (items.size() == 0 && pagedQueryState.isDone()) {
            return;
        }

        JsonElement[] fields;
        for (JsonElement state : items) {
            try {
                fields = getJsonFields(state, "generation", "selfLink");

                // generate the absolute path to the service-document
                URI uri = makeLocalUriWithQuery(fields[1].getAsString());
                processPagedQueryItem(taskItem, fields[0].getAsLong(), uri.toString());
            } catch (Exception ex) {
                failRollback(taskItem,
                        String.format("Failed to extract JSON fields in paged-query results for URI %s in snapshot %s: %s",
                                pagedQueryState.uri, snapshot.id, RestHelper.throwableStackToString(ex)));
                return;
            }
        }

        // Advances by top only after every item on the page has been handled. An item that fails
        // extraction ends the page and fails the rollback.
        pagedQueryState.next();
        if (!pagedQueryState.isDone()) {
            processTaskStep(taskItem, RollbackStep.RUN_PAGED_QUERY);
        }
    }

    /**
     * Analyzes a paged-query item and determines the necessary changes to be made to the diff-operations list.
     * Deletion, update and new-diff-operation changes are made if the diff-operations do not contain an entry
     * corresponding to the current paged-query item.
     *
     * @param taskItem - the rollback operation being processed
     * @param generation - the generation value of the current paged-query item
     * @param selfLink - the URI corresponding to the current paged-query item
     */
    private void processPagedQueryItem(RollbackTaskItemState taskItem, long generation, String selfLink) {
        String key = makeLocalUri(selfLink).toString();
        // Diff operations are keyed by makeLocalUri of the link. A live item must use the same
        // form to find its snapshot entry.
        if (!diffOperations.containsKey(key)) {
            /*
             * No diff-operation corresponding to the current paged-query
             * item means that a new diff-operation must be created in order
             * to delete the resource
             */
            diffOperations.put(key, RestOperation.create().setUri(makeLocalUri(selfLink)).setMethod(RestMethod.DELETE));
            return;
        }

        URI uri = diffOperations.get(key).getUri();
        String gid = getGenerationFromUri(uri);
        // Compares the live generation with the generation query parameter on the snapshot URI.
        // When that parameter is absent, gid is null, the comparison fails, and the item goes to
        // PUT pre-processing.
        if (Long.toString(generation).equals(gid)) {
        /*
         * Corresponding diff-operation is redundant because its
         * generation value matches the current paged-query item
         */
            diffOperations.remove(key);
            return;
        }

        // Queues a fetch of the snapshot version so it can be written back over the live resource
        // with PUT. Marked PUT now, so runDiffPreprocessor does not also queue it as a POST.
        diffOperations.get(key).setMethod(RestMethod.PUT);
        preProcessDiffOperation(taskItem, uri, RestMethod.PUT);
    }

    /**
     * Sets the JSON generation field of the service-state corresponding to the current snapshot-resource.
     *
     * @param response - the REST operation containing the service-state for the latest version of the snapshot resource
     * @throws Exception - thrown if the body of the response is not a valid JSON object
     */
    private void resetGenerationField(RestOperation response) throws Exception {
        JsonElement state = response.getParsedBody();
        if (!state.isJsonObject()) {
            throw new IllegalStateException("Invalid JSON object");
        }

        JsonObject jsonObject = state.getAsJsonObject();
        jsonObject.addProperty("generation", 0);
    }

    /**
     * Helper object responsible for managing paged-query requests behind the scene.
     */
    private static class PagedQueryState {
        private static final int DEFAULT_PAGED_QUERY_SIZE = 100;

        // specifies the URI of the collection being queried.
        URI uri;

        // specifies the total number of entries in this paged query. This is
        // a constant.
        int count;

        // specifies the number of items that are to be retrieved per paged
        // query request.
        int top;

        // specifies the offset from the first item
        private int skip;

        /**
         * count comes from totalItems and is fixed for the life of this state.
         */
        PagedQueryState(URI uri, int count) {
            this.uri = uri;
            this.count = count;
            // top is min(count, 100). For count 250, pages are fetched at skip 0, 100 and 200,
            // then next() moves to 300, clamps to 250 and isDone() becomes true. For count 0, top
            // is 0 and the state is done before any page is requested.
            this.top = (count > DEFAULT_PAGED_QUERY_SIZE ? DEFAULT_PAGED_QUERY_SIZE : count);
            this.skip = 0;
        }

        boolean isDone() {
            return skip >= count;
        }

        void next() {
            skip += top;

            // clamp the offset to the total number of entries
            if (skip > count) {
                skip = count;
            }
        }
    }
}
