/*
 * Carries the state of a coordination task: its stage, timing, description, id, participating
 * workers and validation counts. failure and operationsPendingValidation are transient, so
 * serialization that honours the modifier leaves them out.
 */
package com.f5.rest.common;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CoordinationTask extends RestWorkerState {
  public enum TaskStage {
    CREATED, STARTED, UPDATING, VALIDATING, COMPLETED, FAILED;
  }

  public TaskStage stage;
  public Long creationTimeUtcMicros;
  public String description;
  public transient Exception failure;
  public String id;
  public Set<RestReference> workerReferences;
  public Map<URI, Integer> validationStatusPerWorker;
  public int validatedOperationCount;
  transient List<RestOperation> operationsPendingValidation = new ArrayList<>();
  public URI localLink;
  public boolean isCommit;
}
