/*
 * Handles a POST by running a direct mv that moves the saved device id file from its .bak name
 * back to its live name. The request completes when the command exits with 0 and fails with a
 * FileNotFoundException on any other exit code.
 */
package com.f5.rest.workers.system;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.SystemShellHelper;

import java.io.FileNotFoundException;

/**
 * Moves the backed up machine id file back to its original location.
 */
public class UcsBackupConfigRestoreWorker extends RestWorker {

    public static final String WORKER_URI_PATH = RestHelper.buildUriPath("tm/", "shared/", "sys", "config-restore");

    /**
     * Constructs a public, non-replicated worker.
     */
    public UcsBackupConfigRestoreWorker() {
        setPublic(true);
        setReplicated(false);
    }

    @Override
    public void onPost(RestOperation patch) {
        final String[] restoreMachiceId = new String[] {
                "mv",
                "/config/f5-rest-device-id.bak",
                "/config/f5-rest-device-id"
        };
        SystemShellHelper.CommandState commandResult = SystemShellHelper.executeDirect(restoreMachiceId);
        if (0 == commandResult.errorCode) {
            patch.complete();
        } else {
            patch.fail(new FileNotFoundException("f5-rest-id file not Fount"));
        }
    }
}
