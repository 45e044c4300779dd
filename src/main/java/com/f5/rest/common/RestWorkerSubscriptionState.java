package com.f5.rest.common;

import com.f5.rest.workers.analytics.filter.EventExpressionParser;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Class modeling a worker state that maintains subscription information used for service notifies
 * 
 */
public class RestWorkerSubscriptionState extends RestWorkerState {
    public Set<URI> subscribers;

    public Map<URI, Integer> failuresPerSubscriber;

    /**
     * Map of subscriber URI and the filter associated with the subscription
     */
    public Map<URI, String> notificationFilters;

    /**
     * Transient, so these parsers are not serialized with the state, unlike notificationFilters.
     */
    transient HashMap<URI, EventExpressionParser> notificationExpressionParsers;
}
