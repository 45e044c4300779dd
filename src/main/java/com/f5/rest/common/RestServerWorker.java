/*
 * Answers a GET with a freshly built snapshot of how the server's URIs are spread over its
 * registered mappings. It reads the port and mapping list from the server and counts plain and
 * collection URIs, overall and per mapping. Worker classes are grouped by how many mappings each
 * owns. The state becomes the response body, and the request is completed in the same call.
 */
package com.f5.rest.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class RestServerWorker extends RestWorker {
    public static class RestServerState extends RestWorkerState {
        public int port;
        public long workerCount;
        public long uriCount;
        public long uriCollectionCount;
        public long totalUriCount;
        public long minTotalUrisPerWorker;
        public long maxTotalUrisPerWorker;
        public List<RestServer.MappingPaths> uriMappings;
        public List<WorkerClassCount> workerClassCounts = new ArrayList<>();

        /**
         * Groups every worker class that owns the same number of mappings; compareTo orders groups
         * by that count, ascending.
         */
        public static class WorkerClassCount implements Comparable<WorkerClassCount>{
            public long count;
            public WorkerClassCount(String workerClass, long count) {
                this.count = count;
                this.workerClass.add(workerClass);
            }
            public int compareTo(WorkerClassCount compare) {
                return Long.compare(this.count, compare.count);
            }
            public Set<String> workerClass = new HashSet<String>();  // merely a list of like worker counts
        }

    }

    public RestServerWorker() {
        super();
        this.setPublic(true);
    }

    @Override
    public void onGet(RestOperation request) {
        RestServerState state = new RestServerState();
        state.lastUpdateMicros = RestHelper.getCurrentTimeInMillis();
        RestServer server = this.getServer();
        state.port = server.getPort();
        state.uriMappings = server.getUriMapping();
        state.workerCount = state.uriMappings.size();
        // Starting from the int extremes lets the first mapping set both bounds; with no mappings
        // they stay at these extremes.
        state.minTotalUrisPerWorker  = Integer.MAX_VALUE;
        state.maxTotalUrisPerWorker = Integer.MIN_VALUE;

        // AtomicLong serves as a mutable counter, so repeat classes are incremented in place
        // without putting the entry again.
        Map<String, AtomicLong> countByWorkerClass = new HashMap<String,AtomicLong>();
        for (RestServer.MappingPaths mp : state.uriMappings){
            AtomicLong count = countByWorkerClass.get(mp.workerClass);
            if (count==null){
                countByWorkerClass.put(mp.workerClass, new AtomicLong(1L));
            } else {
                count.incrementAndGet();
            }
            if (mp.uris != null){
                state.uriCount += mp.uris.size();
            }
            if (mp.collectionUris != null){
                state.uriCollectionCount += mp.collectionUris.size();
            }
            // A null list counts as zero, so a mapping with neither list yields 0 and pulls the
            // minimum down to 0.
            int totalUriCount = (mp.uris==null? 0 : mp.uris.size()) +
                    (mp.collectionUris==null? 0 : mp.collectionUris.size());

            if (totalUriCount < state.minTotalUrisPerWorker){
                state.minTotalUrisPerWorker=totalUriCount;
            }
            if (totalUriCount > state.maxTotalUrisPerWorker){
                state.maxTotalUrisPerWorker=totalUriCount;
            }
        }
        state.totalUriCount = state.uriCount + state.uriCollectionCount;

        // Folds the per-class counts into groups: e.g. A=2, B=1, C=2 gives {2: A, C} and {1: B}.
        // Sorting then gives [{1: B}, {2: A, C}].
        for (Map.Entry<String, AtomicLong> entry : countByWorkerClass.entrySet()) {
            boolean countFound = false;
            for (RestServerState.WorkerClassCount wcc : state.workerClassCounts){
                // At most one group can match, because a new group is only added when no existing
                // one has this count.
                if (wcc.count == entry.getValue().get()){
                    wcc.workerClass.add(entry.getKey());
                    countFound = true;
                }
            }
            if (!countFound) {
                state.workerClassCounts.add(new RestServerState.WorkerClassCount(entry.getKey(), entry.getValue().get()));
            }

        }
        Collections.sort(state.workerClassCounts);
        request.setBody(state);
        request.complete();
    }

}
