/*
 * Exposes the device's default boot volume as a public REST resource. A GET runs switchboot -d and
 * returns its trimmed output; a PATCH first checks the requested name against the volumes listed
 * by the local software status worker, and only then runs switchboot -b. Both handlers defer their
 * work to a scheduled task and finish the request from there, so each path completes or fails the
 * REST operation once. Nothing is cached: every call reads or writes the system through the shell.
 */
package com.f5.rest.workers.autodeploy;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestRequestSender;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.SystemShellHelper;
import com.f5.rest.common.SystemShellHelper.CommandState;
import com.f5.rest.common.SystemShellHelper.ProgramExecutionException;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.workers.adc.ltm.SysSoftwareStatusCollectionState;
import com.f5.rest.workers.adc.ltm.SysSoftwareStatusState;
import com.f5.rest.workers.adc.ltm.SysSoftwareStatusWorker;

import java.net.URI;
import java.util.Arrays;

/**
 * A worker that modifies and returns the default boot volume.
 */
public class DefaultBootVolumeWorker extends RestWorker {

    public static final String WORKER_URI_PATH = RestHelper.buildUriPath(
            WellKnownPorts.AUTODEPLOY_PATH_PREFIX,
            "default-boot-volume");

    /**
     * Initialization of DefaultBootVolumeWorker.
     */
    @Override
    public void onStart(RestServer startServer) throws Exception {
        // The public flag is set before delegating to the base onStart, so it is already in place
        // while the base startup runs.
        super.setPublic(true);
        super.onStart(getServer());
    }

    /**
     * Handle Get operation.
     * @param request Get operation
     */
    @Override
    public void onGet(final RestOperation request) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // getDefaultVolume throws when switchboot fails; the catch turns that into a
                    // failed request, and the return keeps complete from also being called.
                    request.setBody(getDefaultVolume());
                } catch (Exception ex) {
                    request.fail(ex);
                    return;
                }
                request.complete();
            }
        };
        // The shell command runs in a task scheduled with zero delay rather than inline in the
        // handler.
        scheduleTaskOnce(runnable, 0);
    }

    /**
     * Handle Patch operation.
     * @param request Patch operation
     */
    @Override
    public void onPatch(final RestOperation request) {
        final DefaultBootVolumeState operation = request.getTypedBody(DefaultBootVolumeState.class);

        // Only a missing defaultVolume is rejected here, before any task is scheduled; whether the
        // name is a real volume is checked later against the volume list.
        if (operation.defaultVolume == null) {
            request.fail(new Exception("Default Boot Volume cannot be null"));
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // verifyVolumePresence only sends the lookup request, and the PATCH is
                    // completed or failed later in its completion, so this catch sees only errors
                    // raised while building or sending that request.
                    verifyVolumePresence(request, operation.defaultVolume);
                } catch (Exception ex) {
                    getLogger().severeFmt("Setting default boot volume failed: %s", ex);
                    request.fail(ex);
                }
            }
        };
        scheduleTaskOnce(runnable, 0);
    }

    /**
     * Validate the provided volume against the Collection of Software Volumes.
     *
     * @param operation The provided operation.
     * @param volumeName The volume to switch to.
     */
    private void verifyVolumePresence(final RestOperation operation, final String volumeName) {

        // The volume list comes from the local software status worker, not from switchboot.
        final URI uri = RestHelper.buildLocalUriSafe(getServer(), SysSoftwareStatusWorker.WORKER_URI_PATH);

        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation op) {
                SysSoftwareStatusCollectionState s = op.getTypedBody(SysSoftwareStatusCollectionState.class);
                // The first item whose volume equals the requested name wins, and the return means
                // later duplicates are never reached. For example, with items for HD1.1 and HD1.2,
                // a PATCH of HD1.2 runs switchboot once and completes, while HD1.3 falls through
                // to the Invalid volume failure.
                for (SysSoftwareStatusState state : s.items) {
                    if (volumeName.equals(state.volume)) {
                        try {
                            getLogger().fineFmt("Volume %s found", volumeName);
                            // The request is completed only after switchboot -b succeeds; a
                            // ProgramExecutionException fails it instead.
                            setDefaultVolume(volumeName);
                            operation.complete();
                            return;
                        } catch (ProgramExecutionException ex) {
                            operation.fail(ex);
                            return;
                        }
                    }
                }
                // Reached when no listed volume matches, including when the list is empty.
                operation.fail(new Exception("Invalid volume " + volumeName));
            }
            @Override
            public void failed(Exception ex, RestOperation op) {
                // A failed lookup fails the original PATCH with the same exception, and switchboot
                // is not run.
                operation.fail(ex);
            }
        };

        RestOperation getOp = RestOperation.create()
                .setUri(uri)
                .setCompletion(completion);
        RestRequestSender.sendGet(getOp);
    }

    /**
     * Execute command to retrieve the default boot volume.
     *
     * @return DefaultBootVolumeState containing the default boot volume.
     * @throws ProgramExecutionException
     */
    private DefaultBootVolumeState getDefaultVolume() throws ProgramExecutionException {
        // With -d, switchboot reports the current default, and that output is taken as the volume
        // name once trimmed.
        String[] command = { "/usr/bin/switchboot", "-d" };
        CommandState commandResult = SystemShellHelper.executeDirect(command);
        // checkResult throws ProgramExecutionException on a failed run, so a state is built only
        // from successful output.
        SystemShellHelper.checkResult(Arrays.toString(command), commandResult);

        DefaultBootVolumeState volumeState = new DefaultBootVolumeState();
        // selfLink and kind are derived from this worker's own URI, so the response carries the
        // usual worker-state fields.
        volumeState.selfLink = makePublicUri(getUri());
        volumeState.kind = RestHelper.makeKind(getUri().getPath(), DefaultBootVolumeState.class);
        volumeState.defaultVolume = commandResult.stdOutput.trim(); // Remove extra new line
        return volumeState;
    }

    /**
     * Execute command to set the default boot volume.
     *
     * @param defaultVolume The volume to set.
     * @throws ProgramExecutionException
     */
    private void setDefaultVolume(String defaultVolume) throws ProgramExecutionException {
        // The volume name is passed as a separate array element to executeDirect, not spliced into
        // a command string.
        String[] command = { "/usr/bin/switchboot", "-b", defaultVolume };
        CommandState modifyResult = SystemShellHelper.executeDirect(command);
        SystemShellHelper.checkResult(Arrays.toString(command), modifyResult);
        getLogger().fineFmt("Default volume set to %s", defaultVolume);
    }

}
