/*
 * Manages a persisted, non-replicated collection of sandboxes, each backed by a separately spawned
 * JVM process whose progress is reported through the sandbox's status field. A POST stores the
 * item as CREATING_JVM_PROCESS and answers at once. A scheduled task then spawns the process,
 * patches the status to VERIFYING_JVM_PROCESS and starts an availability monitor on the new
 * process's diagnostics URI, which ends in SANDBOX_ACTIVE or JVM_CREATION_FAILED. Every status
 * change goes through patchSandboxStatus, which PATCHes this worker's own child URI. Process
 * handles live only in an in-memory map that both the creation task and DELETE touch.
 */
package com.f5.rest.workers;

import com.f5.rest.common.CompletionHandler;
import com.f5.rest.common.RestAvailabilityMonitor;
import com.f5.rest.common.RestCollectionWorker;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.SystemShellHelper;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A REST collection worker that creates and tracks sandboxes, each backed by its own JVM process.
 */
public class SandboxCollectionWorker extends RestCollectionWorker<SandboxState, SandboxCollectionState> {

    public static final String SANDBOX_COLLECTION_WORKER_URI_PATH = "shared/sandboxes";
    /**
     * Maps a sandbox id to the process that backs it. Every access is synchronized on the map
     * itself because the creation task and DELETE both use it. Unlike the sandbox state, it is
     * never persisted.
     */
    private final Map<UUID, Process> idToProcessMap = new HashMap<>();

    public SandboxCollectionWorker() {
        super(SandboxState.class,SandboxCollectionState.class);
        // Sandbox state is stored but not replicated, while process handles are held only in
        // memory, so a stored sandbox can exist with no entry in idToProcessMap.
        super.setPersisted(true);
        super.setReplicated(false);
    }

    /**
     * Create an instance of a Sandbox. This involves the following:
     *
     * 1. Validate that host parameters are given
     * 2. Set the status to creating_jvm_process and accept the request
     * 3. Asynchronously spawn a new java process with the provided host parameters
     * 4. Set the status to verifying_jvm_process
     * 5. Poll diagnostics on localhost and the provided rest port until it is available
     * 6. Once available, set the status to sandbox_active.
     *
     * The creator of the sandbox can check status by polling the sandbox status field.
     *
     * @param post The operation originating from the service client
     */
    @Override
    public void onPost(final RestOperation post) {
        final SandboxState item = super.getStateFromRequest(post);
        // Rejecting here, before super.onPost, means no sandbox is stored for a request without
        // host parameters.
        if (item.hostParams == null) {
            post.fail(new IllegalArgumentException("hostParams must be specified"));
            return;
        }
        // Copies the sandbox id into the host parameters, so the process is created with the id of
        // the sandbox it backs.
        item.hostParams.sandboxId = item.id;
        item.status = SandboxState.Status.CREATING_JVM_PROCESS;
        post.setBody(item);
        // 202 rather than 200, because the process is started later and clients follow progress
        // through the status field.
        post.setStatusCode(HttpURLConnection.HTTP_ACCEPTED);
        // The base class stores the item and replies with this body. Process creation is scheduled
        // only after this, so the status PATCHes that follow address the entry created here.
        super.onPost(post);
        // Process creation runs in a scheduled task, so the POST is answered without waiting for
        // the JVM to start.
        super.scheduleTask(new Runnable() {
            @Override
            public void run() {
                createJavaProcessForSandbox(item);
            }
        }, 0, 1);
    }

    /**
     * Spawns the process, records its handle, then advances the status. A throw anywhere on that
     * path, including from createProcess itself, ends in JVM_CREATION_FAILED instead of
     * propagating.
     */
    protected void createJavaProcessForSandbox(SandboxState item) {
        try {
            // Create the java process for this sandbox
            RestWorkerHost.createProcess(item.hostParams);

            // keep track of the process handle so it can be destroyed on delete
            addSandboxProcessToInMemoryMap(item.id, item.hostParams.process);

            // Update the sandbox state now that process has been created
            patchSandboxStatus(item, SandboxState.Status.VERIFYING_JVM_PROCESS, new RestRequestCompletion() {
                // The availability check starts only after the VERIFYING_JVM_PROCESS patch
                // succeeds, so SANDBOX_ACTIVE is never sent before it.
                @Override
                public void completed(RestOperation operation) {
                    // Process started, so check for availability now
                    checkSandboxAvailabilityAndUpdateStatus(item);
                }

                // A failed status PATCH is only logged. The availability check is then never
                // started, so the sandbox gets no final status from this path while the process
                // keeps running.
                @Override
                public void failed(Exception ex, RestOperation operation) {
                    // Updating the status failed, so just log it
                    SandboxCollectionWorker.super.getLogger()
                            .warningFmt("Failure updating status to %s, for sandbox %s: %s", item.status, item.id, RestHelper.throwableStackToString(ex));
                }
            });
        } catch (Throwable e) {
            // The full stack trace becomes failureMessage, so a client polling the sandbox can see
            // why creation failed.
            item.failureMessage = RestHelper.throwableStackToString(e);
            // If anything fails at any point, mark the creation as failed along with the details of why
            patchSandboxStatus(item, SandboxState.Status.JVM_CREATION_FAILED, null);
        }
    }

    protected void checkSandboxAvailabilityAndUpdateStatus(SandboxState item) {
        // Before signaling that the sandbox is complete, we wait for the
        // new JVM to start up and then signal that the sandbox has been created
        URI newJvmRestDiagWorkerUri = RestHelper.buildUri("http",
                "localhost",
                item.hostParams.port,
                "shared/diagnostics");

        // issue queries to check if the URI is available
        RestAvailabilityMonitor newJvmWorkerMonitor = super.createAvailabilityMonitor(newJvmRestDiagWorkerUri);
        // Success patches SANDBOX_ACTIVE. Failure goes through extractFailureAndPatchStatus, which
        // prefers the process's error output when the process has already exited with a nonzero
        // code.
        newJvmWorkerMonitor.setAllAvailableCompletion(new CompletionHandler<Void>() {
            @Override
            public void completed(Void operation) {
                // If the URI is available, then set the status to active from now
                patchSandboxStatus(item, SandboxState.Status.SANDBOX_ACTIVE, null);
            }

            @Override
            public void failed(Exception ex, Void operation) {
                // If it is not available, then set the state correspondingly.
                extractFailureAndPatchStatus(item, ex);
            }
        }).start();
    }

    /**
     * Keeps the process handle of a sandbox in an in-memory map keyed by the sandbox id.
     * This map does not survive a restart of this worker.
     *
     * @param id the sandbox id
     * @param process the process backing the sandbox
     */
    protected void addSandboxProcessToInMemoryMap(UUID id, Process process) {
        synchronized (idToProcessMap) {
            idToProcessMap.put(id, process);
        }
    }

    /**
     * Removes and kills the process for a sandbox. An id with no entry, such as after a restart or
     * when createProcess threw, returns without doing anything.
     */
    protected void removeSandboxProcessFromInMemoryMap(UUID id) {
        Process p = null;
        // Only the map removal is under the lock, so destroying the processes does not hold up
        // other map access.
        synchronized (idToProcessMap) {
            p = idToProcessMap.remove(id);
            if (p == null) {
                return;
            }
        }
        // The process is the /bin/sh that started the JVM: stop the JVM under it as well.
        p.descendants().forEach(ProcessHandle::destroy);
        p.destroy();
    }


    /**
     * This deletes a sandbox immediately and marks the sandbox state as deleted.
     *
     * @param delete
     */
    @Override
    public void onDelete(RestOperation delete) {
        // Removes the process first, then replies 202 with status DELETED before the status PATCH
        // is sent, so the client never waits on that PATCH. This method does not remove the stored
        // entry; it patches it to DELETED.
        SandboxState item = super.getStateFromRequest(delete);
        this.removeSandboxProcessFromInMemoryMap(item.id);
        item.status = SandboxState.Status.DELETED;
        delete.setBody(item);
        delete.setStatusCode(HttpURLConnection.HTTP_ACCEPTED);
        delete.complete();
        patchSandboxStatus(item, SandboxState.Status.DELETED, null);
    }

    /**
     * Every status change ends here. The method mutates item in place, stamps the generation the
     * collection currently holds for this child, and PATCHes the whole item to getUri() extended
     * by the id. Callers pass a null completion for statuses after which nothing follows.
     */
    protected void patchSandboxStatus(SandboxState item, SandboxState.Status status, RestRequestCompletion completion) {
        item.status = status;
        item.generation = super.getGenerationForChildKey(item.id.toString());

        // Update the state of the sandbox worker itself now
        RestOperation selfPatch = RestOperation.create()
                .setBody(item)
                .setUri(RestHelper.extendUriSafe(this.getUri(), item.id.toString()))
                .setCompletion(completion);

        super.sendPatch(selfPatch);
    }

    /**
     * Starts with the monitor's exception as failureMessage and replaces it with the process's
     * stderr when the process has exited nonzero. exitValue throws IllegalThreadStateException
     * while the process is still running. That throw, like any other here, is ignored, so a
     * running process keeps the exception text.
     */
    protected void extractFailureAndPatchStatus(SandboxState item, Exception ex) {
        item.failureMessage = RestHelper.throwableStackToString(ex);
        try {
            // read the error stream and provide the error stack for the client as the process has failed
            if (item.hostParams.process.exitValue() != 0) {
                item.failureMessage = SystemShellHelper.readInputStream(item.hostParams.process.getErrorStream());
            }
        } catch (Throwable ignore) {
        }
        patchSandboxStatus(item, SandboxState.Status.JVM_CREATION_FAILED, null);
    }
}
