/*
 * Body of the group resolver: its current list of group entries, plus two fixed replicated-group
 * paths.
 */
package com.f5.rest.workers;

import com.f5.rest.common.RestWorkerState;

import java.util.List;

public class RestGroupResolverState extends RestWorkerState {
    public static final String REPLICATED_GROUP = "/mgmt/shared/replicated";
    public static final String COLLECTION_REPLICATED_GROUP = "/mgmt/shared/collection-replicated";

    public List<RestResolverGroupEntry> items;
}
