/*
 * Pulls gossip-managed state from a remote host over HTTP and merges it into the host listening on
 * localPort, as a chain of asynchronous requests. copyStateFrom records the remote address, merge
 * mode and request to finish, then runCopier dispatches one Step at a time. The steps fetch the
 * remote gossip listing, push local device groups to the remote, and diff every remote collection
 * against its local copy, writing one item per request. The rest workers follow, then conflicts
 * are posted and the request is completed. Each completion callback names the next step, so the
 * instance fields carry all state between callbacks, and collections that depend on pending or
 * failed collections are deferred to later passes.
 */
package com.f5.rest.workers.gossip;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestLogger;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestOperation.RestMethod;
import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestRequestSender;
import com.f5.rest.common.RestWorkerState;
import com.f5.rest.common.RestWorkerStateDifferenceResult;
import com.f5.rest.common.RestWorkerStateDifferencer;
import com.f5.rest.common.RestWorkerStateDifferencerParams;
import com.f5.rest.workers.gossip.GossipConflictState.ConflictType;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Copy state from a remote gossip via HTTP.
 * 
 * Runs a state machine in an anonymous completions to pull collections and rest workers from
 * the remote host.
 */
public class RemoteStateCopier {
    private static RestLogger LOGGER = new RestLogger(RemoteStateCopier.class,"");

    /**
     * Mode to control how we merge state between the local and remote hosts.
     *
     */
    public enum Mode {
        // when there is a non-monotonic merge, keep the local state and
        // record a conflict in gossip-conflicts
        PreferRemote,

        // When there is a non-monotonic merge, keep the local state and
        // record a conflict only if the generations tie.
        PreferHighGeneration,

        // When there is a non-monotonic merge, put the remote resources
        // and delete the extra local resources.
        TakeRemote,
    }

    // Tolerance for lastUpdateMicros differences between the local and remote hosts.
    public static final long VALID_LAST_UPDATE_EPSILON = TimeUnit.HOURS.toMicros(1);

    /**
     * Steps in run order: GetRemoteWorkers, CopyLocalDeviceGroups, then GetRemoteCollection,
     * GetLocalCollection and ProcessNextResource repeat per collection, then ProcessNextRestWorker
     * repeats per worker, then Done; a failed gossip fetch jumps straight to Done.
     */
    private enum Step {
        GetRemoteWorkers,
        CopyLocalDeviceGroups,
        GetRemoteCollection,
        GetLocalCollection,

        // uses a difference result to process the next item to put, post or delete
        ProcessNextResource,

        // uses the list of rest workers to process the next rest worker
        ProcessNextRestWorker,

        Done,    
    }

    /**
     * Sent as the identity on every request to the remote host, and handed to
     * LocalDeviceGroupCopier.
     */
    private String groupName;
    /**
     * Port that RestHelper.makeLocalUri uses to turn a remote path into the matching local URI for
     * every local read and write.
     */
    private Integer localPort;

    // stepkeeper
    private URI deviceUri;
    /**
     * Completed by doCleanup at the end of a run; its URI is also sent as the referer on every
     * local POST, PUT and DELETE.
     */
    private RestOperation requestToComplete;
    private Mode mode;

    // collection stepkeeper
    private List<RestReference> remoteCollections;
    /**
     * Collections deferred or failed in the current pass; these become the queue of the next pass.
     */
    private List<RestReference> failedCollections;
    /**
     * Conflicts found since the last clear; getRemoteCollection clears it before each collection,
     * and postGossipConflicts sends it after a collection finishes and again at Done.
     */
    private List<GossipConflictState> conflicts;
    private RestReference currentReference;
    private JsonElement currentRemoteCollection;
    private JsonElement currentLocalCollection;
    private RestWorkerStateDifferenceResult currentDifferences;
    /**
     * Collections fully merged in the current pass; a pass that ends with this at zero made no
     * progress, so the remaining failures are not retried.
     */
    private int collectionsProcessed;

    // rest worker stepkeeper
    private List<RestReference> remoteRestWorkers;

    /**
     * Only stores the identity and local port; the per-run lists are created when the gossip
     * listing arrives, so the copier does nothing until copyStateFrom is called.
     */
    RemoteStateCopier(String groupName, Integer localPort) {
        this.groupName = groupName;
        this.localPort = localPort;
    }

    /**
     * Returns as soon as the first request is sent; the outcome is reported only through
     * requestToComplete, which doCleanup completes when the Done step is reached, including after
     * a failed gossip fetch.
     */
    public void copyStateFrom(URI deviceUri, Mode mode, RestOperation requestToComplete) {
        this.deviceUri = deviceUri;
        this.mode = mode;
        this.requestToComplete = requestToComplete;
        runCopier(Step.GetRemoteWorkers);
    }

    /**
     * Dispatches a step. Each step either sends a request whose completion calls runCopier with
     * the following step, or calls runCopier directly. Runs of collections skipped without a
     * request therefore recurse on the current stack rather than returning.
     */
    private void runCopier(Step step) {
        switch (step) {
            case GetRemoteWorkers:
                getRemoteWorkers();
                break;

            case CopyLocalDeviceGroups:
                copyLocalDeviceGroups();
                break;

            case GetRemoteCollection:
                getRemoteCollection();
                break;

            case GetLocalCollection:
                getLocalCollection();
                break;

            case ProcessNextResource:
                processNextResource();
                break;

            case ProcessNextRestWorker:
                processNextRestWorker();
                break;

            case Done:
                doCleanup();
                break;
        }
    }

    /**
     * Reads the remote gossip state and builds the work lists for the later steps. Only the path
     * of each advertised link is kept and joined onto deviceUri, so the later GETs go to the host
     * named in deviceUri. A null body ends the run at Done.
     */
    private void getRemoteWorkers() {
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                GossipWorkerState gossipState = request.getTypedBody(GossipWorkerState.class);
                if (gossipState == null) {
                    LOGGER.severeFmt("Bad response from %s", request.getUri());
                    runCopier(Step.Done);
                    return;
                }

                remoteCollections = new ArrayList<RestReference>();
                if (gossipState.collectionWorkerReferences != null) {
                    for (RestReference reference : gossipState.collectionWorkerReferences) {
                        // Collection entries without a reference, a link or a path are dropped;
                        // the rest-worker loop below checks only the reference and the link.
                        if (reference == null || reference.link == null ||
                            reference.link.getPath() == null)
                        {
                            continue;
                        }

                        URI remoteUri = RestHelper.extendUriSafe(deviceUri, reference.link.getPath());
                        remoteCollections.add(new RestReference(remoteUri));
                    }
                }

                // These per-run fields are created only on a successful listing; the failure paths
                // go to Done without them, which is why postGossipConflicts checks for null.
                failedCollections = new ArrayList<RestReference>();
                conflicts = new ArrayList<GossipConflictState>();
                collectionsProcessed = 0;

                remoteRestWorkers = new ArrayList<RestReference>();
                if (gossipState.restWorkerReferences != null) {
                    for (RestReference reference : gossipState.restWorkerReferences) {
                        if (reference == null || reference.link == null) {
                            continue;
                        }

                        URI remoteUri = RestHelper.extendUriSafe(deviceUri, reference.link.getPath());
                        remoteRestWorkers.add(new RestReference(remoteUri));
                    }
                }

                runCopier(Step.CopyLocalDeviceGroups);
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                LOGGER.severeFmt("Failed to get gossip state from %s: %s",
                        request.getUri(), exception);
                runCopier(Step.Done);
            }
        };

        // Gossip listing lives under mgmt/shared/gossip on the remote host.
        URI gossipUri = RestHelper.extendUriSafe(deviceUri, "mgmt", "shared/gossip");
        RestOperation request = RestOperation.createIdentified(this.groupName)
                .setUri(gossipUri).setCompletion(completion);
        RestRequestSender.sendGet(request);
    }

    // Copy the local device group resources to the remote host, then continue
    // with the remote collections whether or not that succeeded.
    private void copyLocalDeviceGroups() {
        // Both outcomes continue with the collections; a failed device-group copy is only logged
        // as a warning.
        final Step nextStep = Step.GetRemoteCollection;
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                runCopier(nextStep);
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                LOGGER.warningFmt("Failed to post local devices to %s: %s",
                        deviceUri, exception);
                runCopier(nextStep);
            }
        };
        LocalDeviceGroupCopier copier = new LocalDeviceGroupCopier(this.groupName, this.localPort);
        copier.copyLocalDeviceGroupsTo(deviceUri, completion);
    }

    /**
     * Starts one collection. Conflicts are cleared first, so conflicts recorded for a collection
     * that later failed are not posted. A collection whose parent path is already in the failed
     * list is deferred with it rather than fetched.
     */
    private void getRemoteCollection() {
        conflicts.clear();
        currentReference = selectNextRemoteCollection();
        if (currentReference == null) {
            doneWithRemoteCollections();
            return;
        }

        // skip remote collection if its parent is in the failed list
        if (isChildOfReferenceInList(currentReference, failedCollections)) {
            failCurrentCollection();
            return;
        }

        LOGGER.finestFmt("process %s", currentReference.link);
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                currentRemoteCollection = request.getParsedBody();
                analyzeCurrentRemoteCollection();
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                LOGGER.warningFmt("Failed to get remote collection %s: %s",
                        request.getUri(), exception);
                failCurrentCollection();
            }
        };
        RestOperation request = RestOperation.createIdentified(this.groupName)
                .setUri(currentReference.link).setCompletion(completion);
        RestRequestSender.sendGet(request);
    }

    /*
     * select the next remote collection, favoring one that does not have a parent in the list
     */
    private RestReference selectNextRemoteCollection() {
        // Rotates the queue at most once through its full length. The head is removed before the
        // parent test, so a reference never matches itself. Example: [/a/b, /a] removes /a/b,
        // finds /a still queued and appends it, giving [/a, /a/b]; then /a has no queued prefix
        // and is returned. Returns null when the queue is empty, or when every entry has a queued
        // prefix, as with two entries of the same path.
        int numCollections = remoteCollections.size();
        RestReference reference;
        for (int idx = 0; idx < numCollections; idx++) {
            reference = remoteCollections.remove(0);

            // no parent left in the list
            if (!isChildOfReferenceInList(reference, remoteCollections)) {
                return reference;
            }

            // just cycle through them and try the next one
            remoteCollections.add(reference);
        }

        return null;
    }

    /*
     * true if the reference's path starts with the path of any reference in the list
     */
    private boolean isChildOfReferenceInList(RestReference reference, List<RestReference> referenceList) {
        // A plain string prefix test with no segment boundary, so /a/bc counts as a child of /a/b,
        // and an equal path counts as a child too.
        for (RestReference parent : referenceList) {
            if (reference.link.getPath().startsWith(parent.link.getPath())) {
                return true;
            }
        }

        return false;
    }

    /*
     * fail the current collection if it references resources in a collection that is
     * still pending or has failed, so it is retried after that collection.
     */
    private void analyzeCurrentRemoteCollection() {
        // A null body from the remote fails the collection. Otherwise every RestReference found in
        // the collection JSON is gathered and checked against the pending and failed lists. The
        // current collection has already been removed from the pending list, so references to its
        // own items do not defer it.
        if (currentRemoteCollection == null) {
            failCurrentCollection();
            return;
        }

        List<RestReference> referenceList = new ArrayList<RestReference>();
        JsonRestReferenceFieldExtractor extractor =
                new JsonRestReferenceFieldExtractor();
        // Fills referenceList with the references found anywhere in the remote collection body.
        extractor.processJsonElement(currentRemoteCollection, referenceList);

        if (haveReferenceToCollection(referenceList, remoteCollections)) {
            failCurrentCollection();
            return;
        }

        if (haveReferenceToCollection(referenceList, failedCollections)) {
            failCurrentCollection();
            return;
        }

        runCopier(Step.GetLocalCollection);
    }

    /*
     * check a list of references to see if any are items of a collection in the collection list
     */
    private boolean haveReferenceToCollection(
            List<RestReference> referenceList, List<RestReference> collectionList)
    {
        // Takes each referenced resource's parent path by cutting at the last slash. For example,
        // /mgmt/shared/pools/p1 gives /mgmt/shared/pools, and it matches a collection only on
        // exact equality. Paths whose only slash is the leading one, or that have no slash, give
        // idx 0 or -1 and are skipped.
        for (RestReference reference : referenceList) {
            String resourcePath = reference.link.getPath();
            int idx = resourcePath.lastIndexOf("/");
            if (idx <= 0) {
                continue;
            }

            String collectionPath = resourcePath.substring(0, idx);
            for (RestReference collectionReference : collectionList) {
                if (collectionPath.equals(collectionReference.link.getPath())) {
                    LOGGER.fineFmt("%s depends on %s",
                                currentReference.link.getPath(),
                                collectionReference.link.getPath());
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Reads the same collection path from the local host; this request uses RestOperation.create
     * instead of the group identity used for remote reads.
     */
    private void getLocalCollection() {
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                currentLocalCollection = request.getParsedBody();
                processCurrentCollection();
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                LOGGER.warningFmt("Failed to get local collection %s: %s",
                        request.getUri(), exception);
                failCurrentCollection();
            }
        };

        RestOperation request = RestOperation.create()
                .setUri(RestHelper.makeLocalUri(currentReference.link, this.localPort))
                .setCompletion(completion);
        RestRequestSender.sendGet(request);
    }

    /**
     * Diffs the local collection (state A) against the remote one (state B), matching entries of
     * the items array by selfLink. As consumed below, itemsAdded holds remote-only items and
     * itemsDeleted holds local-only items. itemsChanged holds remote versions, paired by index
     * with the local versions in itemsChangedFrom.
     */
    private void processCurrentCollection() {
        if (currentLocalCollection == null) {
            failCurrentCollection();
            return;
        }

        // create configuration for a difference operation
        RestWorkerStateDifferencerParams config = new RestWorkerStateDifferencerParams();
        config.isCollection = true;
        config.ignoreRestWorkerStateFields = true;
        config.primaryKeysPerProperty = new HashMap<String, String>();
        config.primaryKeysPerProperty.put("items", "selfLink");
    
        // start the difference operation
        RestWorkerStateDifferencer differ = RestWorkerStateDifferencer.create()
                .setParams(config)
                .setStateA(currentLocalCollection)
                .setStateB(currentRemoteCollection);
        try {
            currentDifferences = differ.start().getResult();
        } catch (Exception exception) {
            LOGGER.warningFmt("RestWorkerStateDifferencer failed: %s",
                    exception);
            failCurrentCollection();
            return;
        }

        runCopier(Step.ProcessNextResource);
    }

    /**
     * Issues at most one write per call. Each write's completion re-enters this step, and the
     * difference lists are drained by remove(0), so re-entry resumes where the last call left off.
     * Adds are handled first, then changes, then deletes. Items that fail to parse are logged and
     * skipped. When all lists are empty, the collection's conflicts are posted and the next
     * collection starts.
     */
    private void processNextResource() {
        while (currentDifferences.itemsAdded.size() > 0) {
            JsonObject remoteItem;
            URI selfLink;
            try {
                // Remote-only items are created locally by POSTing them to the collection, not to
                // their selfLink.
                remoteItem = (JsonObject) currentDifferences.itemsAdded.remove(0);
                selfLink = new URI(remoteItem.get("selfLink").getAsString());
            } catch (Exception exception) {
                LOGGER.warningFmt("failed to process an add in %s: %s",
                        currentReference.link, exception);
                continue;
            }

            postItemInCurrentCollection(remoteItem, selfLink);
            return;
        }

        while (currentDifferences.itemsChanged.size() > 0) {
            JsonObject remoteItem;
            JsonObject localItem;
            long remoteGeneration;
            long localGeneration;
            long remoteTimestamp;
            long localTimestamp;
            URI selfLink;
            try {
                // Both paired lists are advanced together so the remote and local versions of one
                // item stay aligned.
                remoteItem = (JsonObject) currentDifferences.itemsChanged.remove(0);
                localItem = (JsonObject) currentDifferences.itemsChangedFrom.remove(0);
                remoteGeneration = remoteItem.get("generation").getAsNumber().longValue();
                localGeneration = localItem.get("generation").getAsNumber().longValue();
                remoteTimestamp = remoteItem.get("lastUpdateMicros").getAsNumber().longValue();
                localTimestamp = localItem.get("lastUpdateMicros").getAsNumber().longValue();
                selfLink = new URI(remoteItem.get("selfLink").getAsString());
            } catch (Exception exception) {
                LOGGER.warningFmt("failed to process a change in %s: %s",
                        currentReference.link, exception);
                continue;
            }

            // compare by last update time first, then by generation
            int remoteStatus =
                    compareRemoteToLocal(remoteGeneration, localGeneration,
                                         remoteTimestamp, localTimestamp);
            if (remoteStatus > 0) {
                // always put if the remote is newer than the local
                putItemInCurrentCollection(remoteItem, selfLink, localGeneration, remoteGeneration);
                return;
            }

            // sync task has encountered a non-monotonic state switch, report it
            switch (mode) {
                case PreferRemote:
                    LOGGER.fineFmt("conflict %s %s %s", selfLink, remoteGeneration, localGeneration);
                    addConflict(remoteStatus == 0 ? ConflictType.CONFLICT : ConflictType.TAKE_REMOTE_FAILED,
                            currentReference, RestMethod.PUT, remoteItem, localItem, null);
                    break;

                case PreferHighGeneration:
                    if (remoteStatus == 0) {
                        LOGGER.fineFmt("conflict %s at %s", selfLink, localGeneration);
                        addConflict(ConflictType.CONFLICT, currentReference, RestMethod.PUT,
                                    remoteItem, localItem, null);
                    }
                    break;

                case TakeRemote:
                    putItemInCurrentCollection(remoteItem, selfLink, localGeneration, remoteGeneration);
                    return;
            }
        }

        // Local-only items are removed only in TakeRemote mode. PreferRemote logs them, and
        // PreferHighGeneration has no case, so it leaves them silently.
        while (currentDifferences.itemsDeleted.size() > 0) {
            JsonObject localItem;
            URI selfLink;
            try {
                localItem = (JsonObject) currentDifferences.itemsDeleted.remove(0);
                selfLink = new URI(localItem.get("selfLink").getAsString());
            } catch (Exception exception) {
                LOGGER.warningFmt("failed to process a delete in %s: %s",
                        currentReference.link, exception);
                continue;
            }

            // sync task has encountered a non-monotonic state switch, report it
            switch (mode) {
                case PreferRemote:
                    // do nothing
                    LOGGER.fineFmt("extra local resource %s", selfLink);
                    break;

                case TakeRemote:
                    deleteItemInCurrentCollection(localItem, selfLink);
                    return;
            }
        }

        postGossipConflicts();
        collectionsProcessed += 1;
        runCopier(Step.GetRemoteCollection);
    }

    /**
     * Compare remote to local state. Timestamps further apart than
     * VALID_LAST_UPDATE_EPSILON decide the result; otherwise the generations
     * are compared.
     */
    static int compareRemoteToLocal(long remoteGeneration, long localGeneration,
            long remoteTimestamp, long localTimestamp)
    {
        // The window is one hour in microseconds (3,600,000,000). Differences must exceed it
        // strictly, so timestamps exactly one hour apart still fall through to the generation
        // comparison.
        if (remoteTimestamp > localTimestamp + VALID_LAST_UPDATE_EPSILON) {
            // remote is definitely newer
            return 1;
        }

        if (remoteTimestamp + VALID_LAST_UPDATE_EPSILON < localTimestamp) {
            // remote is definitely older
            return -1;
        }

        // Within the window the result is the sign of the generation comparison: 0 on a tie, which
        // callers treat as a conflict.
        return Long.compare(remoteGeneration, localGeneration);
    }

    /**
     * A failed POST fails the whole collection, abandoning its remaining differences until the
     * next pass; a success moves on to the next resource.
     */
    private void postItemInCurrentCollection(final JsonObject item, final URI selfLink) {
        LOGGER.fineFmt("post %s", selfLink);
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                runCopier(Step.ProcessNextResource);
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                LOGGER.warningFmt("Failed to post to %s: %s", request.getUri(), exception);
                failCurrentCollection();
            }
        };

        RestOperation request = RestOperation.create()
                .setUri(RestHelper.makeLocalUri(currentReference.link, this.localPort))
                .setCompletion(completion)
                .setParsedBody(item)
                .setReferer(requestToComplete.getUri().toString());
        RestRequestSender.sendPost(request);
    }

    /**
     * Writes the remote item to its selfLink on the local host, after replacing its generation
     * with currentGeneration, the generation the local copy holds. The item object is changed in
     * place and reused for any follow-up PUT.
     */
    private void putItemInCurrentCollection(final JsonObject item, final URI selfLink,
            long currentGeneration, final long newGeneration)
    {
        LOGGER.fineFmt("put %s", selfLink);

        item.remove("generation");
        item.addProperty("generation", currentGeneration);

        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                // keep putting until the local generation reaches the remote one
                RestWorkerState currentState = request.getTypedBody(RestWorkerState.class);
                // Repeats the PUT with the generation just returned until it reaches the remote
                // one. Example: local 3, remote 5 sends generation 3, gets back 4, sends 4, gets
                // back 5 and stops. In TakeRemote mode with an older remote, one PUT already
                // reaches newGeneration.
                if (currentState.generation < newGeneration) {
                    putItemInCurrentCollection(item, selfLink, currentState.generation, newGeneration);
                } else {
                    runCopier(Step.ProcessNextResource);
                }
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                LOGGER.warningFmt("Failed to put %s: %s", selfLink, exception);
                failCurrentCollection();
            }
        };

        RestOperation request = RestOperation.create()
                .setUri(RestHelper.makeLocalUri(selfLink, this.localPort))
                .setCompletion(completion)
                .setParsedBody(item)
                .setReferer(requestToComplete.getUri().toString());
        RestRequestSender.sendPut(request);
    }

    /**
     * A DELETE failure does not fail the collection: it is recorded as an UPDATE_FAILED conflict
     * and processing continues with the next resource.
     */
    private void deleteItemInCurrentCollection(
            final JsonObject localItem, final URI selfLink) {
        LOGGER.fineFmt("delete %s", selfLink);

        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                runCopier(Step.ProcessNextResource);
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                LOGGER.warningFmt("Failed to delete %s: %s", selfLink, exception);
                // record a conflict and continue with the next resource
                addConflict(ConflictType.UPDATE_FAILED, currentReference,
                        RestMethod.DELETE, null, localItem, exception);
                runCopier(Step.ProcessNextResource);
            }
        };

        RestOperation request = RestOperation.create()
                .setUri(RestHelper.makeLocalUri(selfLink, this.localPort))
                .setCompletion(completion)
                .setReferer(requestToComplete.getUri().toString());
        RestRequestSender.sendDelete(request);
    }

    /**
     * States are stored as their JSON text and the exception as its stack trace string; null
     * arguments leave those fields unset, and method is null for a worker whose comparison threw.
     */
    private void addConflict(ConflictType type, RestReference workerReference, RestMethod method,
            JsonElement remoteItem, JsonElement localItem, Exception exception) {
        GossipConflictState conflict = new GossipConflictState();
        conflict.type = type;
        conflict.workerReference = workerReference;
        conflict.method = method;
        if (remoteItem != null) {
            conflict.remoteState = remoteItem.toString();
        }
        if (localItem != null) {
            conflict.localState = localItem.toString();
        }
        if (exception != null) {
            conflict.exception = RestHelper.throwableStackToString(exception);
        }

        conflicts.add(conflict);
    }

    /**
     * Each conflict is posted with no completion, so failures of these POSTs are not seen. The
     * list is not cleared here; getRemoteCollection clears it before the next collection.
     */
    private void postGossipConflicts() {
        if (this.conflicts == null) {
            // can happen if remote workers are not initialized
            return;
        }

        // Relative path that makeLocalUri resolves against the local port.
        URI uri = URI.create("shared/gossip-conflicts");
        for (GossipConflictState conflict : this.conflicts) {
            RestOperation request = RestOperation.create()
                    .setUri(RestHelper.makeLocalUri(uri, this.localPort))
                    .setBody(conflict);
            RestRequestSender.sendPost(request);
        }
    }

    /**
     * The failed reference is retried in a later pass if this pass merged at least one collection.
     */
    private void failCurrentCollection() {
        failedCollections.add(currentReference);
        runCopier(Step.GetRemoteCollection);
    }

    /**
     * Ends a pass and picks the next one. Leftover entries that selectNextRemoteCollection could
     * never pick are moved to the failed list. With no failures, or with no progress in this pass,
     * it moves on to the rest workers. Otherwise the failed list becomes the new queue. Each
     * further pass must merge at least one collection, and its queue holds only that pass's
     * failures, so the queue keeps shrinking and the passes end.
     */
    private void doneWithRemoteCollections() {
        // collections still pending depend on each other; mark them failed
        if (remoteCollections.size() > 0) {
            LOGGER.severeFmt("Circular dependency on %s collections.", remoteCollections.size());
            while (remoteCollections.size() > 0) {
                RestReference reference = remoteCollections.remove(0);
                LOGGER.warningFmt("unprocessed: %s", reference.link);
                failedCollections.add(reference);
            }
        }

        if (failedCollections.size() == 0) {
            runCopier(Step.ProcessNextRestWorker);
            return;
        }

        // give up on the failed collections if nothing was processed in this pass
        if (collectionsProcessed == 0) {
            for (RestReference failedReference : failedCollections) {
                LOGGER.severeFmt("Failed to synchronize from %s to this host: %s",
                        deviceUri.getHost(), failedReference.link.getPath());
            }
            runCopier(Step.ProcessNextRestWorker);
            return;
        }

        // do another pass to deal with inter-collection dependencies
        remoteCollections = failedCollections;
        failedCollections = new ArrayList<RestReference>();

        // clear the member variables for good measure
        currentReference = null;
        currentRemoteCollection = null;
        currentLocalCollection = null;
        currentDifferences = null;
        collectionsProcessed = 0;

        runCopier(Step.GetRemoteCollection);
    }

    /**
     * Takes the next remote worker, reads its remote state with the group identity, then hands
     * that state to getLocalRestWorkerState; an empty list ends the run at Done.
     */
    private void processNextRestWorker() {
        if (remoteRestWorkers.size() == 0) {
            runCopier(Step.Done);
            return;
        }

        currentReference = remoteRestWorkers.remove(0);
        LOGGER.fineFmt("process %s", currentReference.link);
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                getLocalRestWorkerState(request.getParsedBody());
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                LOGGER.warningFmt("Failed to get remote worker %s: %s",
                        request.getUri(), exception);
                failCurrentRestWorker();
            }
        };
        RestOperation request = RestOperation.createIdentified(groupName)
                .setUri(currentReference.link).setCompletion(completion);
        RestRequestSender.sendGet(request);
    }

    private void getLocalRestWorkerState(final JsonElement remoteState) {
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                // A thrown comparison is recorded as an UPDATE_FAILED conflict with no method, and
                // the worker is skipped.
                JsonElement localState = request.getParsedBody();
                boolean shouldUpdate;

                try {
                    shouldUpdate = shouldUpdateRestWorker(remoteState, localState);
                } catch (Exception exception) {
                    LOGGER.warningFmt("Failed to compare %s: %s", request.getUri(), exception);
                    addConflict(ConflictType.UPDATE_FAILED, currentReference,
                            null, remoteState, localState, exception);
                    failCurrentRestWorker();
                    return;
                }

                if (shouldUpdate) {
                    putRestWorkerState(remoteState, localState);
                } else {
                    runCopier(Step.ProcessNextRestWorker);
                }
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                LOGGER.warningFmt("Failed to get local worker %s: %s",
                        request.getUri(), exception);
                failCurrentRestWorker();
            }
        };

        RestOperation request = RestOperation.create()
                .setUri(RestHelper.makeLocalUri(currentReference.link, this.localPort))
                .setCompletion(completion);
        RestRequestSender.sendGet(request);
    }

    /**
     * Unlike collection items, workers are judged by generation alone, and lastUpdateMicros is
     * ignored in the diff. Equal states are never written. A higher remote generation is always
     * written. Otherwise the mode decides, and only TakeRemote writes. A missing generation field
     * throws, which the caller records as a conflict. The diff result is kept in
     * currentDifferences.
     */
    private boolean shouldUpdateRestWorker(JsonElement remoteState, JsonElement localState)
        throws Exception
    {
        currentDifferences = RestWorkerStateDifferencer.create()
            .setIgnoreLastUpdateMicros(true)
            .setCollection(false)
            .setStateA(localState)
            .setStateB(remoteState)
            .start()
            .getResult();
    
        // if there is no change, it should not be put
        if (currentDifferences.result == RestWorkerStateDifferenceResult.EqualityResult.EQUAL) {
            return false;
        }

        long remoteGeneration = remoteState.getAsJsonObject().get("generation")
                .getAsNumber().longValue();
        long localGeneration = localState.getAsJsonObject().get("generation")
                .getAsNumber().longValue();
        if (remoteGeneration > localGeneration) {
            return true;
        }

        // handle non-monotonic state as specified in the mode
        switch (mode) {
            case PreferRemote:
                // Reached only with an equal or higher local generation: a higher local one is
                // TAKE_REMOTE_FAILED, a tie is CONFLICT.
                addConflict(localGeneration > remoteGeneration ?
                        ConflictType.TAKE_REMOTE_FAILED : ConflictType.CONFLICT,
                        currentReference, RestMethod.PUT,
                        remoteState, localState, null);
                break;

            case PreferHighGeneration:
                if (localGeneration == remoteGeneration) {
                    addConflict(ConflictType.CONFLICT,
                            currentReference, RestMethod.PUT,
                            remoteState, localState, null);
                }
                break;

            case TakeRemote:
                // we know that the worker differed above
                return true;
        }

        // default behavior is to not put a remote state that cannot be synchronized.
        return false;
    }

    /**
     * Sends the remote state unchanged in a single PUT; unlike putItemInCurrentCollection, the
     * generation is not rewritten and not checked afterwards.
     */
    private void putRestWorkerState(final JsonElement remoteState, final JsonElement localState) {
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                runCopier(Step.ProcessNextRestWorker);
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                LOGGER.warningFmt("Failed put to %s: %s", request.getUri(), exception);
                addConflict(ConflictType.UPDATE_FAILED, currentReference,
                        request.getMethod(), remoteState, localState, exception);
                failCurrentRestWorker();
            }
        };

        RestOperation request = RestOperation.create()
                .setUri(RestHelper.makeLocalUri(currentReference.link, this.localPort))
                .setParsedBody(remoteState)
                .setCompletion(completion)
                .setReferer(requestToComplete.getUri().toString());
        RestRequestSender.sendPut(request);
    }

    /**
     * A failed worker is not retried; the run simply moves on to the next one.
     */
    private void failCurrentRestWorker() {
        // currently ignore failures
        runCopier(Step.ProcessNextRestWorker);
    }

    /**
     * Posts the conflicts gathered during the rest-worker phase, then completes the original
     * request with whatever body it already carries.
     */
    private void doCleanup() {
        postGossipConflicts();
        requestToComplete.complete();
    }
}
