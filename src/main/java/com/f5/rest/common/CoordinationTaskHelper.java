/*
 * Sends PATCH requests to the local shared/coordinator worker about one coordination task.
 * commitTask and abortTask build the same body with the task id and isCommit set, differing only
 * in stage (UPDATING or FAILED) and referer. Both hand the outcome to the caller's completion
 * rather than returning it. makeLocalTaskUri builds the URI they share.
 */
package com.f5.rest.common;

import java.net.URI;

public class CoordinationTaskHelper {

  /**
   * Issues a PATCH request to the coordination task worker to commit changes for the given task id
   * 
   * @param currentServer
   * @param taskId
   * @param nextCompletion
   */
  public static void commitTask(RestServer currentServer, String taskId, RestRequestCompletion nextCompletion) {
    // Only id, isCommit and stage are set; every other field keeps its default.
    CoordinationTask patchBody = new CoordinationTask();
    patchBody.id = taskId;
    patchBody.isCommit = true;
    patchBody.stage = CoordinationTask.TaskStage.UPDATING;
    
    URI coordinationTaskWorkerUri = makeLocalTaskUri(currentServer, taskId);

    RestOperation patch = RestOperation.create().setUri(coordinationTaskWorkerUri).setBody(patchBody).setCompletion(nextCompletion)
        .setReferer("CoordinationTaskHelper.commitTask()");
    // The method returns nothing; the worker's reply reaches nextCompletion.
    RestRequestSender.sendPatch(patch);
  }
  
  /**
   * Issues a PATCH request to the coordination task worker to abort changes for the given task id
   * @param currentServer
   * @param taskId
   * @param nextCompletion
   */
  public static void abortTask(RestServer currentServer, String taskId, RestRequestCompletion nextCompletion) {
    CoordinationTask patchBody = new CoordinationTask();
    patchBody.id = taskId;
    patchBody.isCommit = true;
    // The FAILED stage is what separates this request from the one commitTask sends.
    patchBody.stage = CoordinationTask.TaskStage.FAILED;
    
    URI coordinationTaskWorkerUri = makeLocalTaskUri(currentServer, taskId);

    RestOperation patch = RestOperation.create().setUri(coordinationTaskWorkerUri).setBody(patchBody).setCompletion(nextCompletion)
        .setReferer("CoordinationTaskHelper.abortTask()");
    RestRequestSender.sendPatch(patch);
  }
    
  
  /**
   * Creates a URI to reference the given coordination task
   * 
   * @param taskId
   */
  public static URI makeLocalTaskUri(RestServer currentServer, String taskId) {
    // The task id becomes the path segment after shared/coordinator, so id "abc" targets
    // shared/coordinator/abc on this server.
    URI coordinationTaskWorkerUri = RestHelper.buildLocalUriSafe(currentServer, "shared/coordinator", taskId);
    return coordinationTaskWorkerUri;
  }
  
}
