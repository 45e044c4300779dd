/*
 * Stores groups of worker references by name in lookupMap and mirrors them into state.items for
 * GET. When a group asks for it, subscribes to each referenced worker, so that any notification
 * returns as a PATCH that bumps the group's generation. POST adds or merges a group, PUT posts
 * each group of a given state, and DELETE drops a group or some of its references. A $filter query
 * returns one group, optionally with its references inflated through shared/inflate.
 * workerToNotificationWorkerMap counts the subscribing references to each worker, so one
 * subscription is shared and is deleted only when its count reaches zero.
 */
package com.f5.rest.workers;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestRequestSender;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.RestWorkerState;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps named groups of worker references and optionally subscribes to
 * notifications from the referenced workers
 */
class RestGroupResolverWorker extends RestWorker {

    /**
     * Used for public registration and for the kind; the view worker also builds its local request
     * URI from it.
     */
    public static final String WORKER_URI_PATH = "shared/resolver/groups";

    /**
     * One per subscribed worker link: the URI returned when subscribing, and how many subscribing
     * group references share that subscription.
     */
    public static class NotificationEntry {
        public URI notificationWorkerUri;
        /**
         * Starts at 1 because an entry is created by the first reference that subscribes.
         */
        public long subscriptionCount = 1;
    }

    /**
     * Keyed by group name; its entry objects are the same ones placed in state.items, so in-place
     * changes show in GET without a rebuild.
     */
    private final Map<String, RestResolverGroupEntry> lookupMap = new HashMap<String, RestResolverGroupEntry>();
    private final Map<URI, NotificationEntry> workerToNotificationWorkerMap = new ConcurrentHashMap<URI, NotificationEntry>();

    private final RestGroupResolverState state = new RestGroupResolverState();

    /**
     * items must exist before the first buildStateFromMap call, which clears it.
     */
    public RestGroupResolverWorker() {
        state.items = new ArrayList<RestResolverGroupEntry>();
    }

    /**
     * Rebuilt from scratch after every add or removal, so item order follows the HashMap and not
     * insertion order.
     */
    private void buildStateFromMap() {
        state.items.clear();
        state.items.addAll(lookupMap.values());
    }

    @Override
    public void onStart(RestServer server) throws Exception {
        setMaxPendingOperations(20000);
        super.setSynchronized(true);
        super.onStart(server);

        super.registerPublicUri(WORKER_URI_PATH, null);
        super.makeKind(WORKER_URI_PATH, state);
        // getExampleState also builds its /example link from this selfLink.
        state.selfLink = makePublicUri(getUri());
    }

    @Override
    public void onShutdown() {
        // Passing false only lowers counts and sends no subscription DELETE; the map is then
        // cleared as a whole.
        for (Map.Entry<URI, NotificationEntry> e : workerToNotificationWorkerMap.entrySet()) {
            unSubscribeFromWorker(new RestReference(e.getKey()), false);
        }

        workerToNotificationWorkerMap.clear();
        super.onShutdown();
    }

    /**
     * This patch is sent when a subscribed worker notifies; it bumps the
     * generation of the known group
     */
    @Override
    protected void onPatch(RestOperation patch) {
        // A notification PATCH carries the whole group, as built by subscribeToWorkers.
        RestResolverGroupEntry body = (RestResolverGroupEntry) patch.getBody(RestResolverGroupEntry.class);
        RestResolverGroupEntry entry = lookupMap.get(body.groupName);
        // For a known group only generation and lastUpdateMicros change, e.g. generation 3 becomes
        // 4; the body's other fields are ignored.
        if (entry != null) {
            entry.generation++;
            entry.lastUpdateMicros = RestHelper.getNowMicrosUtc();
        } else {
            // An unknown group is echoed back without being stored.
            entry = body;
        }
        completePatch(patch, entry, state);
    }

    /**
     * This method registers a group and, if requested, subscribes to
     * notifications from the workers it references
     */
    @Override
    protected void onPost(RestOperation post) {
        RestResolverGroupEntry entry = (RestResolverGroupEntry) post.getBody(RestResolverGroupEntry.class);
        // Rejects a missing body, an empty groupName, or references that are null, empty or hold a
        // null link.
        if (!validateEntry(entry, false)) {
            post.fail(new IllegalArgumentException("body"));
            return;
        }

        boolean doSubscribe = false;
        boolean doUnSubscribe = false;

        RestResolverGroupEntry existingEntry = lookupMap.get(entry.groupName);
        if (existingEntry == null) {
            // if this is not a update, set the incoming entry as the existing entry
            lookupMap.put(entry.groupName, entry);
            existingEntry = entry;
            // Since the lookup map has no entries for this group,
            // use the subscription flag in the input
            doSubscribe = entry.isSubscriptionRequired;
        } else {
            if (!existingEntry.groupName.equals(entry.groupName)) {
                post.fail(new IllegalArgumentException("groupName mismatch"));
                return;
            }
            // For a stored group, a flag going from true to false unsubscribes, and a posted true
            // subscribes again even if already subscribed; the stored flag itself is not changed.
            if (existingEntry.isSubscriptionRequired && !entry.isSubscriptionRequired) {
                doUnSubscribe = true;
            } else if (entry.isSubscriptionRequired) {
                doSubscribe = true;
            }
        }

        // Update the lookup entry with the references added in this Post
        if (entry != existingEntry) {
            // Merged into the stored set, so a reference already present is not added twice, as
            // the set's equality decides.
            existingEntry.references.addAll(entry.references);
        }

        if (doUnSubscribe) {
            // Subscribing covers the whole merged group. E.g. stored {A} already subscribed plus a
            // post of {B} with the flag set gives A a count of 2 and a new entry for B.
            unSubscribeFromWorkers(existingEntry);
        } else if (doSubscribe) {
            try {
                subscribeToWorkers(existingEntry);
            } catch (Exception e) {
                // By this point the group has already been stored and merged.
                post.fail(e);
                return;
            }
        }

        buildStateFromMap();

        // Answered with the posted entry rather than the merged stored one.
        completeOperation(post, entry, state, false, false);
    }

    private void subscribeToWorkers(RestResolverGroupEntry group) throws Exception {
        // One completion is shared by every reference in this call. Each notification sends this
        // worker a PATCH carrying the group, which onPatch turns into a generation bump.
        RestRequestCompletion notification = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                RestOperation patch = RestOperation.create().setUri(getUri()).setBody(group);
                RestRequestSender.sendPatch(patch);
            }

            @Override
            public void failed(Exception ex, RestOperation request) {
                // Ignored
            }
        };

        for (RestReference ref : group.references) {
            // An existing subscription for this link is reused, and only its count rises.
            NotificationEntry notificationEntry = workerToNotificationWorkerMap.get(ref.link);
            if (notificationEntry == null) {
                notificationEntry = new NotificationEntry();
                RestOperation post = RestOperation.create().setUri(makeLocalUri(ref.link));
                // The returned notification worker URI is kept for the later DELETE.
                notificationEntry.notificationWorkerUri = RestRequestSender.sendPostForSubscription(post, getServer(),
                        notification);
                workerToNotificationWorkerMap.put(ref.link, notificationEntry);
            } else {
                notificationEntry.subscriptionCount++;
            }
        }
    }

    private void unSubscribeFromWorkers(RestResolverGroupEntry existingEntry) {
        for (RestReference ref : existingEntry.references) {
            unSubscribeFromWorker(ref, true);
        }
    }

    /**
     * Lowers the link's count by one; only when it reaches zero and removeEntry is true is the
     * entry dropped and the subscription deleted. E.g. a link shared by two groups goes 2 to 1,
     * then 1 to 0 with a DELETE. A link with no entry is ignored.
     */
    private void unSubscribeFromWorker(RestReference ref, boolean removeEntry) {
        RestOperation delete = RestOperation.create().setUri(makeLocalUri(ref.link));
        NotificationEntry entry = workerToNotificationWorkerMap.get(ref.link);
        if (entry == null) {
            return;
        }
        entry.subscriptionCount--;

        if (entry.subscriptionCount <= 0 && removeEntry) {
            workerToNotificationWorkerMap.remove(ref.link);
            try {
                RestRequestSender.sendDeleteForSubscription(delete, getServer(), entry.notificationWorkerUri);
            } catch (URISyntaxException e) {
                // A bad URI is only logged; the entry has already left the map.
                getLogger().info(e.toString());
            }
        }
    }

    /**
     * This put posts each group of the given state to this worker.
     *
     * A state without items clears all groups held by this worker.
     */
    @Override
    protected void onPut(RestOperation put) {
        final RestGroupResolverState newState = (RestGroupResolverState) put.getBody(RestGroupResolverState.class);
        if (newState == null) {
            put.fail(new IllegalArgumentException("body"));
            return;
        }

        // A missing or empty items list clears every group and answers at once with the new state;
        // subscription counts are not touched on this path.
        if (newState.items == null || newState.items.size() == 0) {
            lookupMap.clear();
            buildStateFromMap();
            completeOperation(put, newState, state, false, false);
            return;
        }
        // Counts outstanding group posts, and the PUT completes when it reaches zero; e.g. three
        // groups start it at 3, and the third success completes the PUT.
        final AtomicInteger remaining = new AtomicInteger(newState.items.size());
        RestRequestCompletion completion = new RestRequestCompletion() {

            @Override
            public void completed(RestOperation request) {
                if (remaining.decrementAndGet() == 0) {
                    completeOperation(put, newState, state, false, false);
                } else {
                    return;
                }
            }

            @Override
            public void failed(Exception ex, RestOperation request) {
                // The failure of any single group fails the whole PUT.
                put.fail(ex);
            }

        };
        // Each group goes straight through onPost, so groups missing from the new state are kept
        // and stored groups are merged.
        for (RestResolverGroupEntry entry : newState.items) {
            RestOperation postOrPatch = RestOperation.create().setBody(entry).setUri(getUri()).setCompletion(completion)
                    .setMethod(RestOperation.RestMethod.POST);
            onPost(postOrPatch);
        }
    }

    /**
     * isDelete skips the references checks, since a DELETE may name only the group.
     */
    private boolean validateEntry(RestResolverGroupEntry entry, boolean isDelete) {
        if (entry == null) {
            return false;
        }
        if (entry.groupName == null || entry.groupName.isEmpty()) {
            return false;
        }

        // if this is not a delete, then validate references
        if (!isDelete) {
            if (entry.references == null || entry.references.size() == 0) {
                return false;
            }
            for (RestReference r : entry.references) {
                if (r.link == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * This delete is used to remove groups, or references of a group, from the
     * group resolver
     *
     * Subscriptions are removed once no group references the worker anymore.
     */
    @Override
    protected void onDelete(RestOperation delete) {
        RestResolverGroupEntry entry = (RestResolverGroupEntry) delete.getBody(RestResolverGroupEntry.class);
        if (!validateEntry(entry, true)) {
            delete.fail(new IllegalArgumentException("body"));
            return;
        }
        RestResolverGroupEntry existingEntry = lookupMap.get(entry.groupName);
        // Without references the whole group is removed, and each of its references is
        // unsubscribed if the group had subscribed.
        if (entry.references == null) {
            lookupMap.remove(entry.groupName);
            if (existingEntry != null && existingEntry.isSubscriptionRequired) {
                unSubscribeFromWorkers(existingEntry);
            }
        } else if (existingEntry != null) {
            // Only references actually removed from the stored set lower a subscription count.
            for (RestReference resourceToDelete : entry.references) {
                if (existingEntry.references.remove(resourceToDelete) && existingEntry.isSubscriptionRequired) {
                    unSubscribeFromWorker(resourceToDelete, true);
                }
            }
            // A group left with no references is dropped.
            if (existingEntry.references.size() == 0) {
                lookupMap.remove(entry.groupName);
            }
        }
        // Runs even when nothing matched, and the reply echoes the request entry.
        buildStateFromMap();

        completeOperation(delete, entry, state, false, false);
    }

    /**
     * This query is equivalent to a GET of a particular group
     */
    @Override
    protected void onQuery(RestOperation query) {
        // Only a filter of the form groupName eq 'name' is handled; any other filter fails with
        // $filter.
        String filterValue = query.getParameter("$filter");
        if (filterValue != null && filterValue.startsWith("groupName")) {

            // Split on single spaces into exactly three parts, so a name containing a space fails
            // as badly formatted.
            String[] filterSegments = filterValue.split(" ");
            if (filterSegments.length != 3) {
                query.fail(new IllegalArgumentException("$filter: Filter value not in proper format"));
                return;
            }

            if (!filterSegments[1].equals("eq")) {
                query.fail(new IllegalArgumentException("$filter: Unsupported operator"));
                return;
            }

            String groupName = filterSegments[2];
            // Quotes become spaces and are then trimmed, so 'web' becomes web.
            groupName = groupName.replace('\'', ' ');
            groupName = groupName.trim();

            RestResolverGroupEntry group = lookupMap.get(groupName);
            if (group == null && filterSegments[1] != "eq") {
                RestResolverGroupEntry newGroup = new RestResolverGroupEntry();
                newGroup.groupName = groupName;
                query.setBody(newGroup);
                query.complete();
                return;
            }

            // Without $expand the stored group is returned as it is.
            String expandValue = query.getParameter("$expand");
            if (expandValue == null) {
                query.setBody(group);
                query.complete();
                return;
            }

            // references is the only property that can be expanded.
            if (!expandValue.equals("references")) {
                query.fail((new IllegalArgumentException("$expand")));
                return;
            }

            URI inflateWorker = makeLocalUri("shared/inflate");
            // The shared/inflate request lists each reference link as a string and asks for no
            // one-to-one mapping.
            RestQueryResponse inflateRequestBody = new RestQueryResponse();
            inflateRequestBody.isOneToOneResponseMappingRequired = false;
            for (RestReference ref : group.references) {
                inflateRequestBody.items.add(ref.link.toString());
            }
            // A clone of the query is sent, with its URI, body, authorization and completion set
            // below.
            RestOperation inflatePost = (RestOperation) query.clone();
            inflatePost.setUri(inflateWorker).setBody(inflateRequestBody)
                    .setBasicAuthorization(query.getBasicAuthorization()).setCompletion(new RestRequestCompletion() {
                        @Override
                        public void completed(RestOperation request) {
                            RestQueryInflatedResponse queryRsp = (RestQueryInflatedResponse) request
                                    .getBody(RestQueryInflatedResponse.class);
                            // The reply keeps the group's name, flag, generation and timestamp,
                            // with its references replaced by the inflated items.
                            RestResolverExpandedGroupEntry rspBody = group.toExpandedEntry();
                            rspBody.references = queryRsp.items;
                            query.setBody(rspBody);
                            query.complete();
                        }

                        @Override
                        public void failed(Exception ex, RestOperation request) {
                            query.fail(ex);
                        }
                    });
            sendPost(inflatePost);
            return;
        }
        query.fail(new IllegalArgumentException("$filter"));
    }

    /**
     * This get returns the current state of the lookup map
     */
    @Override
    protected void onGet(RestOperation get) {
        // Returns the mirrored state, as of the last add or removal.
        get.setBody(state);
        get.complete();
    }

    @Override
    protected RestWorkerState getExampleState() {
        // Sample for the example path: one group named some/group/name that references this
        // worker's public URI.
        RestGroupResolverState exampleState = new RestGroupResolverState();
        exampleState.kind = state.kind;
        exampleState.selfLink = RestHelper.extendUriSafe(state.selfLink, "/example");
        exampleState.items = new ArrayList<>();
        RestResolverGroupEntry exampleItem = new RestResolverGroupEntry();
        exampleItem.groupName = "some/group/name";
        exampleItem.references = new HashSet<RestReference>();
        exampleItem.references.add(new RestReference(makePublicUri(getUri())));
        exampleState.items.add(exampleItem);
        return exampleState;
    }
}
