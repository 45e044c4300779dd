/*
 * Stands in for the users worker at the MCP users path. It registers as a collection worker for
 * every sub-path and answers DELETE, PUT and POST locally. After setFail(true), all three fail
 * with an IOException. On PUT and POST, a supplied password is replaced by a letter-shifted
 * encryptedPassword and cleared before the body is returned.
 */
package com.f5.rest.workers;

import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.WellKnownPorts;

import java.io.IOException;
import java.util.ArrayList;

class MockMcpUsersEnumeratorWorker extends RestWorker {

    static final String WORKER_URI_PATH = WellKnownPorts.MCP_USERS_WORKER_URI_PATH;
    /**
     * Read by every handler, so a change through setFail applies to the next request.
     */
    boolean isFailingRequests = false;

    public void setFail(boolean isFail) {
        isFailingRequests = isFail;
    }

    @Override
    public void onStart(RestServer server) throws Exception {
        super.onStart(server);
        ArrayList<String> relativeUris = new ArrayList<String>();
        relativeUris.add("/*");
        getServer().registerCollectionWorker(relativeUris, this);
    }

    @Override
    public void onDelete(RestOperation request) {
        if (this.isFailingRequests) {
            request.fail(new IOException("Failed to delete."));
        } else {
            UsersWorkerState user = new UsersWorkerState();
            completeOperation(request, null, user, false, false);
        }
    }

    @Override
    public void onPut(RestOperation request) {
        if (this.isFailingRequests) {
            request.fail(new IOException("Failed to update."));
        } else {
            UsersWorkerState user = (UsersWorkerState) request
                    .getBody(UsersWorkerState.class);
            if (user.password != null) {
                user.encryptedPassword = mockEncryptPassword(user.password);
                // Cleared so the plain password is not echoed in the response body.
                user.password = null;
            }

            completeOperation(request, user, user, false, false);
        }
    }

    @Override
    public void onPost(RestOperation request) {
        if (this.isFailingRequests) {
            request.fail(new IOException("Failed to create."));
        } else {
            UsersWorkerState user = (UsersWorkerState) request
                    .getBody(UsersWorkerState.class);
            if (user.password != null) {
                user.encryptedPassword = mockEncryptPassword(user.password);
                user.password = null;
            }

            completeOperation(request, user, user, false, false);
        }
    }

    private static String mockEncryptPassword(String text) {
        char[] result = new char[text.length()];
        for (int idx = 0; idx < result.length; idx++) {
            char ch = text.charAt(idx);
            if (ch >= 'a' && ch <= 'z') {
                int v = ch - 'a';
                // Each letter moves one place forward with wraparound and other characters stay as
                // they are; "Zab9" becomes "Abc9".
                ch = (char) ('a' + (v + 1) % 26);
            }

            // A shifted lowercase letter is still lowercase, so this second test never shifts the
            // same character twice.
            if (ch >= 'A' && ch <= 'Z') {
                int v = ch - 'A';
                ch = (char) ('A' + (v + 1) % 26);
            }

            result[idx] = ch;
        }

        return new String(result);
    }
}
