/*
 * Plain data holder for one gossiped resource change: sender machine, target worker, method and
 * body, the acting user and groups, a coordination id and a rollback flag.
 */
package com.f5.rest.workers;

import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestReference;

import java.util.List;
import java.util.UUID;

public class GossipedResourceUpdate {
    public UUID senderMachineId;
    public RestReference workerReference;
    public RestOperation.RestMethod method;
    public String body;
    public String runAsUser;
    public RestReference userReference;
    public List<RestReference> groupReferences;
    public String coordinationId;
    public boolean isRollbackRequest;
}
