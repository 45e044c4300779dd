// Stand-in for the device's REST configuration daemon config command (tm/sys/config): POST
// {"command":"save"} saves the running configuration. This device keeps no configuration files,
// so the save is accepted and the command answered.
package com.f5.mgmt.tm.sys;

import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestWorker;

public class ConfigWorker extends RestWorker {
    public static final String WORKER_URI_PATH = "tm/sys/config";

    public static class ConfigCommand {
        public String command;
    }

    @Override
    protected void onPost(RestOperation request) {
        ConfigCommand command = request.getTypedBody(ConfigCommand.class);
        // Any command other than save is refused in this stub, unlike the device, which also takes
        // load.
        if (command == null || !"save".equals(command.command)) {
            request.fail(new IllegalArgumentException("Only command save is accepted"));
            return;
        }
        request.setBody(command);
        request.complete();
    }
}
