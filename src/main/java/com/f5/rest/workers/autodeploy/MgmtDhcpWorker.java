/*
 * Reads and sets the management interface DHCP setting through tmsh. GET lists sys global-settings
 * mgmt-dhcp and maps the text to an ENABLED or DISABLED state. PATCH maps the requested state back
 * to the tmsh keyword, modifies the setting and then saves the system config. Each handler runs
 * its shell work in a scheduled task and completes or fails the request from there.
 */
package com.f5.rest.workers.autodeploy;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.SystemShellHelper;
import com.f5.rest.common.SystemShellHelper.CommandState;
import com.f5.rest.common.SystemShellHelper.ProgramExecutionException;

import java.util.Arrays;

/**
 * The MgmtDhcpWorker is a singleton worker that handles GET and PATCH
 * operations on the mgmt_dhcp property in BIGIP.
 *
 */
public class MgmtDhcpWorker extends RestWorker {
    public static final String WORKER_URI_PATH = RestHelper.buildUriPath(
            "cm/",
            "autodeploy/mgmt-dhcp");

    /**
     * These are the keywords as tmsh prints and accepts them; the same strings both parse list
     * output and build the modify command.
     */
    private static final String ENABLE_DHCP = "enabled";
    private static final String DISABLE_DHCP = "disabled";

    /**
     * Initialization of MgmtDhcpWorker.
     */
    @Override
    public void onStart(RestServer startServer) throws Exception {
        super.setPublic(true);
        super.onStart(getServer());
    }

    /**
     * Handle GET operation.
     * @param request GET operation
     */
    @Override
    public void onGet(final RestOperation request) {
        final RestOperation req = request;
        final Runnable runnable = new Runnable() {
            public void run() {
                try {
                    req.setBody(getMgmtDhcpState());
                } catch (Exception ex) {
                    req.fail(ex);
                    return;
                }
                req.complete();
            }
        };
        // The tmsh call runs in a scheduled task rather than inline; any exception fails the
        // request, and the early return keeps complete from also being called.
        scheduleTask(runnable, true, 0, 0, 1);
    }

    /**
     * Handle PATCH operation.
     * @param request PATCH operation
     */
    @Override
    public void onPatch(final RestOperation request) {
        final RestOperation req = request;
        final Runnable runnable = new Runnable() {
            public void run() {
                // The body is parsed inside the task, so a missing or unrecognized state reaches
                // setMgmtDhcpState as null.
                MgmtDhcpWorkerState operation = req.getTypedBody(MgmtDhcpWorkerState.class);
                try {
                    setMgmtDhcpState(operation.state);
                } catch (Exception ex) {
                    req.fail(ex);
                    return;
                }
                req.complete();
            }
        };
        scheduleTask(runnable, true, 0, 0, 1);
    }

    /**
     * Run `tmsh -a list sys global-settings mgmt-dhcp` and build a DHCP
     * state based on the ensuing output.
     *
     * @return MgmtDhcpState containing DHCP state on the BIGIP.
     * @throws ProgramExecutionException
     */
    private static MgmtDhcpWorkerState getMgmtDhcpState() throws ProgramExecutionException {
        String[] command = {"tmsh", "-a", "list", "sys", "global-settings", "mgmt-dhcp"};
        CommandState commandResult = SystemShellHelper.executeDirect(command);
        SystemShellHelper.checkResult(Arrays.toString(command), commandResult);

        MgmtDhcpWorkerState dhcpState = new MgmtDhcpWorkerState();
        // Matching is by substring over the whole output: text containing mgmt-dhcp enabled gives
        // ENABLED, and mgmt-dhcp disabled gives DISABLED. If neither appears, state stays null and
        // the GET still succeeds with that null.
        if (commandResult.stdOutput.contains("mgmt-dhcp " + ENABLE_DHCP)) {
            dhcpState.state = MgmtDhcpWorkerState.DhcpState.ENABLED;
        } else if (commandResult.stdOutput.contains("mgmt-dhcp " + DISABLE_DHCP)) {
            dhcpState.state = MgmtDhcpWorkerState.DhcpState.DISABLED;
        }
        return dhcpState;
    }

    /**
     * Run `tmsh -a modify sys global-settings mgmt-dhcp {state}` to set the mgmt state, and save the config.
     *
     * @param dhcpState Value to assign to `mgmt-dhcp` (one of `enabled` or `disabled`)
     * @throws ProgramExecutionException
     */
    private static void setMgmtDhcpState(MgmtDhcpWorkerState.DhcpState dhcpState) throws ProgramExecutionException {
        String toggleState;
        // A null state returns before any command runs, so a PATCH without a state completes
        // without changing anything.
        if (dhcpState == MgmtDhcpWorkerState.DhcpState.ENABLED) {
            toggleState = ENABLE_DHCP;
        } else if (dhcpState == MgmtDhcpWorkerState.DhcpState.DISABLED) {
            toggleState = DISABLE_DHCP;
        } else {
            return;
        }

        String[] tmshCommand = {"tmsh", "-a", "modify", "sys", "global-settings", "mgmt-dhcp", toggleState};
        CommandState modifyResult = SystemShellHelper.executeDirect(tmshCommand);
        SystemShellHelper.checkResult(Arrays.toString(tmshCommand), modifyResult);

        // The save runs only after the modify succeeded, because checkResult throws on failure; a
        // failed save fails the PATCH but does not undo the modify.
        String[] saveCommand = {"tmsh", "-a", "save", "sys", "config"};
        CommandState saveResult = SystemShellHelper.executeDirect(saveCommand);
        SystemShellHelper.checkResult(Arrays.toString(saveCommand), saveResult);
    }

}
