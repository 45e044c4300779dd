/*
 * A group entry whose references are the inflated objects returned by shared/inflate instead of
 * links.
 */
package com.f5.rest.workers;

import com.f5.rest.common.RestWorkerState;

import java.util.List;

public class RestResolverExpandedGroupEntry extends RestWorkerState {
    public String groupName;
    public boolean isSubscriptionRequired;
    public List<Object> references;
}
