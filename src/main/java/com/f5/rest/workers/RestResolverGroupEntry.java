/*
 * A named group of worker references with a subscription flag; generation and lastUpdateMicros
 * come from the base state. The resolver keys groups by groupName and merges references into the
 * set on repeated posts.
 */
package com.f5.rest.workers;

import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestWorkerState;

import java.util.Set;

public class RestResolverGroupEntry extends RestWorkerState {
    public static final String FIELD_NAME_GROUPNAME = "groupName";
    public static final String FIELD_NAME_REFERENCES = "references";

    public boolean isSubscriptionRequired;

    public String groupName;

    public Set<RestReference> references;

    /**
     * Copies generation, name, timestamp and flag but not references, which the caller fills with
     * the inflated items.
     */
    public RestResolverExpandedGroupEntry toExpandedEntry() {
        RestResolverExpandedGroupEntry expandedEntry = new RestResolverExpandedGroupEntry();
        expandedEntry.generation = this.generation;
        expandedEntry.groupName = this.groupName;
        expandedEntry.lastUpdateMicros = this.lastUpdateMicros;
        expandedEntry.isSubscriptionRequired = this.isSubscriptionRequired;
        return expandedEntry;
    }
}
