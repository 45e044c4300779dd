/*
 * Stored form of one report result: a UUID acting as both primary and natural key, the owning user
 * checked by the authorization filter, the results themselves and the analytics module.
 */
package com.f5.rest.workers.analytics.avr;

import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestWorkerState;
import com.f5.rest.common.RestWorkerStateNaturalKey;
import com.f5.rest.common.RestWorkerStatePrimaryKey;

import java.net.URI;
import java.util.UUID;

public class AvrReportResultItemState extends RestWorkerState {

    @RestWorkerStatePrimaryKey
    @RestWorkerStateNaturalKey
    public UUID id;

    public URI parentTaskList;

    public RestReference creatorUserReference; // User who owns this result

    public AvrReportResults results;

    public String analyticsModule;  // Report category (e.g. network, sip)   
}
