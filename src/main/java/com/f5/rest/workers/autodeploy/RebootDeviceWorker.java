/*
 * Exposes a REST endpoint that reports and changes the device's netboot setting and reboots the
 * device. GET reads the boot.netreboot db value through tmsh. It then asks the local
 * SysSoftwareStatusWorker for its volume list and completes the request inside that asynchronous
 * callback. POST first applies any netboot change, optionally with the disk-level fallback in
 * RebootMbrHelper. It then either completes with 200 or, when a reboot is requested, replies 202
 * and reboots, checking a named volume against the same software status list first. All shell work
 * goes through SystemShellHelper and tmsh.
 */
package com.f5.rest.workers.autodeploy;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestRequestSender;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.SystemShellHelper;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.workers.adc.ltm.SysSoftwareStatusCollectionState;
import com.f5.rest.workers.adc.ltm.SysSoftwareStatusState;
import com.f5.rest.workers.adc.ltm.SysSoftwareStatusWorker;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * REST API Endpoint for rebooting device
 * <p>
 * <code>GET</code> -  Returns the volumes list and current netboot status
 * <p>
 * <code>POST</code> -   POST command can perform following operations:
 * <ul>
 * <li>Enable/Disable netboot</li>
 * <li>Reboot the system on the activated or inactive volume after setting netboot value</li>
 * </ul>
 * <p/>
 * <code>POST</code> : JSON data format is given below:
 * <pre>{
 *     "netboot": enable,        // if not provided, there is no netboot set or unset operation
 *     "reboot": true,           // if not provided, there is no reboot operation
 *     "volumes": [
 *         {
 *             "volume": "HD1.1"
 *         }
 *     ]
 * }
 * </pre>
 * <p>
 *
 * @see RebootDeviceWorkerState
 */
public class RebootDeviceWorker extends RestWorker {

    public static final String WORKER_URI_PATH = WellKnownPorts.AUTODEPLOY_REBOOT_DEVICE_WORKER_URI_PATH;

    /**
     * Command prefix; modifyNetbootFlag appends the state word, giving for example "...
     * boot.netreboot value enable".
     */
    private static final String TMSH_MODIFY_NET_BOOT = "tmsh -a modify sys db boot.netreboot value ";
    /**
     * Run by getNetbootUsingTmsh, which searches the output for the enum names rather than parsing
     * it.
     */
    private static final String TMSH_LIST_NET_BOOT = "tmsh -a list sys db boot.netreboot value ";

    @Override
    public void onStart(RestServer server) throws Exception {
        super.setSynchronized(true);
        super.setPublic(true);
        super.onStart(server);
    }

    /**
     * Handle GET, return current netboot status and list of volumes
     *
     * @param getRequest HTTP GET operation
     */
    @Override
    public void onGet(RestOperation getRequest) {
        RebootDeviceWorkerState requestBody = new RebootDeviceWorkerState();
        // getNetbootUsingTmsh returns only the exact enum names, so valueOf always gets a known
        // constant. A tmsh error surfaces here as IllegalStateException.
        requestBody.netboot = RebootDeviceWorkerState.NetbootEnum.valueOf(getNetbootUsingTmsh());
        // getRequest is completed later, from the software status callback, either with 200 and
        // the filled state or as a failure.
        populateVolumesList(getRequest, requestBody);
    }

    /**
     * Handle POST operation on the URI to toggle netboot and reboot the system
     *
     * @param postRequest HTTP POST Request.
     */
    @Override
    public void onPost(RestOperation postRequest) {
        RebootDeviceWorkerState requestBody = postRequest.getTypedBody(RebootDeviceWorkerState.class);
        // A missing useMbrNetbootFallback is treated as false.
        boolean useMbrFallback = false;

        if (requestBody.useMbrNetbootFallback != null) {
            useMbrFallback = requestBody.useMbrNetbootFallback;
        }

        try {
            // A null netboot leaves the setting unchanged. The change is applied before any reboot
            // or volume check, so a later volume failure does not undo it.
            if (requestBody.netboot == RebootDeviceWorkerState.NetbootEnum.enable) {
                modifyNetboot(true, useMbrFallback);
            } else if (requestBody.netboot == RebootDeviceWorkerState.NetbootEnum.disable) {
                modifyNetboot(false, useMbrFallback);
            }
        } catch (SystemShellHelper.ProgramExecutionException ex) {
            // A failed netboot change ends the request before any reboot is attempted.
            postRequest.fail(new Exception("POST request failed", ex));
            return;
        }

        postRequest.setBody(null); // make sure we complete this request. we wont use the body.

        // Only an explicit true triggers a reboot; null or false gives a plain 200.
        if (requestBody.reboot != null && requestBody.reboot) {
            // The status is set before processPost, whose complete calls send the 202.
            postRequest.setStatusCode(202);
            processPost(postRequest, requestBody);
        } else {
            postRequest.setStatusCode(200);
            postRequest.complete();
        }
    }

    private void processPost(RestOperation postRequest, final RebootDeviceWorkerState requestBody) {
        // Null or empty volumes means reboot the active volume. Exactly one entry is looked up in
        // the software status list, and two or more are rejected.
        if (requestBody.volumes != null && !requestBody.volumes.isEmpty()) {
            if (requestBody.volumes.size() != 1) {
                postRequest.fail(new Exception("Volumes List must contain exactly one element"));
                return;
            }
            verifyVolumePresence(postRequest, requestBody.volumes.get(0).volume);
        } else {
            // Completed before the reboot command runs, so the 202 goes out first; a reboot
            // failure after this point can only be logged.
            postRequest.complete();
            try {
                // The null volume is never placed in the command, because passing true selects the
                // plain "tmsh -a reboot" form.
                rebootDevice(null, true);
            } catch (SystemShellHelper.ProgramExecutionException ex) {
                String stack = RestHelper.throwableStackToString(ex);
                getLogger().severeFmt("Device Reboot failed: %s", stack);
            }
        }
    }

    /**
     * GET and POST both use this request to the local SysSoftwareStatusWorker; the completion
     * receives its collection state asynchronously.
     */
    private void sendGetRequest(RestRequestCompletion completion) {
        URI uri = RestHelper.buildLocalUriSafe(getServer(), SysSoftwareStatusWorker.WORKER_URI_PATH);
        RestOperation getOp = RestOperation.create()
                .setUri(uri)
                .setCompletion(completion);
        RestRequestSender.sendGet(getOp);

    }

    private void populateVolumesList(RestOperation getRequest, final RebootDeviceWorkerState requestBody) {
        final RestOperation finalGetRequest = getRequest;

        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation response) {
                SysSoftwareStatusCollectionState collectionState = response.getTypedBody(SysSoftwareStatusCollectionState.class);
                List<BootVolume> resultList = new ArrayList<>();
                // Each status item is copied field by field into a BootVolume for the response.
                for (SysSoftwareStatusState state : collectionState.items) {
                    BootVolume bv = new BootVolume();
                    bv.product = state.product;
                    bv.status = state.status;
                    bv.volume = state.volume;
                    bv.active = state.active;
                    bv.build = state.build;
                    bv.version = state.version;
                    resultList.add(bv);
                }
                requestBody.volumes = resultList;
                // The GET reply is sent only here, after the volume list has arrived.
                finalGetRequest.setBody(requestBody)
                        .setStatusCode(200)
                        .complete();
            }

            @Override
            public void failed(Exception ex, RestOperation response) {
                // If the status query fails, the whole GET fails; the netboot value is not
                // returned on its own.
                finalGetRequest.fail(new Exception("Could not GET volumes list", ex));
            }
        };

        sendGetRequest(completion);
    }

    // if volume doesn't exist in the list then fail
    private void verifyVolumePresence(RestOperation operation, String volumeName) {
        final RestOperation finalOperation = operation;
        final String finalVolumeName = volumeName;

        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation response) {
                SysSoftwareStatusCollectionState collectionState = response.getTypedBody(SysSoftwareStatusCollectionState.class);
                for (final SysSoftwareStatusState state : collectionState.items) {
                    // The match is exact and case-sensitive, so "HD1.1" does not match "hd1.1".
                    if (finalVolumeName.equals(state.volume)) {
                        getLogger().fineFmt("Volume %s found", finalVolumeName);
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    finalOperation.complete();
                                    // The matched item's active flag decides between rebooting the
                                    // named volume and a plain reboot.
                                    rebootDevice(finalVolumeName, state.active);
                                } catch (SystemShellHelper.ProgramExecutionException ex) {
                                    getLogger().severeFmt("Device Reboot failed: %s", ex);
                                }
                            }
                        };
                        // We're in a network callback so schedule a task to execute the reboot asynchronously:
                        scheduleTaskOnce(runnable, 0);
                        // Returning here means the invalid-volume failure below runs only when no
                        // item matched.
                        return;
                    }
                }
                finalOperation.fail(new Exception("Invalid volume " + finalVolumeName));
            }

            @Override
            public void failed(Exception ex, RestOperation response) {
                finalOperation.fail(ex);
            }
        };

        sendGetRequest(completion);
    }

    // Use the passed in volume name
    //
    private void rebootDevice(String volumeName, boolean isActiveVolume) throws
            SystemShellHelper.ProgramExecutionException {

        // The default command names the target volume, for example "tmsh -a reboot volume HD1.2".
        String[] rebootCommand = new String[]{
                "tmsh",
                "-a",
                "reboot",
                "volume",
                volumeName
        };

        // If activating the default, it has no volume name, this will reboot the active volume
        if (isActiveVolume) {
            String[] rebootActiveVol = new String[]{
                    "tmsh",
                    "-a",
                    "reboot"
            };
            rebootCommand = rebootActiveVol;
        }
        // The command runs from the argument array; checkResult inspects the result, using the
        // printed array as the command label.
        SystemShellHelper.CommandState commandResult = SystemShellHelper.executeDirect(rebootCommand);
        SystemShellHelper.checkResult(Arrays.toString(rebootCommand), commandResult);
    }

    // Set sys db boot.netreboot value enable/disable
    //
    // With the MBR fallback, the disks' 510-511 boot signatures are also updated: always when disabling,
    // and when enabling only if setting the db value failed
    //
    private void modifyNetboot(boolean enable, boolean useMbrFallback) throws
            SystemShellHelper.ProgramExecutionException {

        // Worked cases: enable with fallback writes the MBR only if tmsh fails. Disable with
        // fallback starts true and writes the MBR after tmsh succeeds. A tmsh failure on disable
        // is rethrown, so the MBR is left alone. Without the fallback the MBR is never touched.
        boolean updateMbr = !enable && useMbrFallback;

        try {
            modifyNetbootFlag(enable);
        } catch (SystemShellHelper.ProgramExecutionException exc) {
            if (enable && useMbrFallback) {
                updateMbr = true;
            } else {
                // Without the fallback, or when disabling netboot, propagate the failure
                //
                throw exc;
            }
        }

        if (updateMbr) {
            // RebootMbrHelper logs its I/O errors instead of throwing them, so this step does not
            // fail the POST on such errors.
            RebootMbrHelper.modifyMbrForNetboot(enable);
        }
    }

    private void modifyNetbootFlag(boolean enable) throws SystemShellHelper.ProgramExecutionException {
        String state;
        if (enable) {
            state = "enable";
        } else {
            state = "disable";
        }
        // A failure raises ProgramExecutionException, which modifyNetboot may absorb when the MBR
        // fallback applies.
        SystemShellHelper.checkedExecute(TMSH_MODIFY_NET_BOOT + state);
    }

    private String getNetbootUsingTmsh() throws IllegalStateException {
        SystemShellHelper.CommandState tmshRet = SystemShellHelper.execute(TMSH_LIST_NET_BOOT);
        // A nonzero exit code becomes IllegalStateException carrying tmsh's stderr.
        if (tmshRet.errorCode != 0) {
            throw new IllegalStateException(String.format("Error (%d) while executing tmsh command to get netboot: %s",
                    tmshRet.errorCode, tmshRet.stdError));
        }
        String enableStr = RebootDeviceWorkerState.NetbootEnum.enable.toString();
        String disableStr = RebootDeviceWorkerState.NetbootEnum.disable.toString();
        // "disable" is checked first, so output containing both words reports disable.
        if (tmshRet.stdOutput.contains(disableStr)) {
            return disableStr;
        } else if (tmshRet.stdOutput.contains(enableStr)) {
            return enableStr;
        }
        throw new IllegalStateException("tmsh query for netboot did not return netboot value.");
    }
}
