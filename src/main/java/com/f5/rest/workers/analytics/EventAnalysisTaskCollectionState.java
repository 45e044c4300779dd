/*
 * Collection state whose items are event analysis task states; it adds no members of its own.
 */
package com.f5.rest.workers.analytics;

import com.f5.rest.workers.CollectionState;

public class EventAnalysisTaskCollectionState extends CollectionState<EventAnalysisTaskState> {

}
