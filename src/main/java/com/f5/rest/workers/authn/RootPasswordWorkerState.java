/*
 * Request body with the current and replacement root password.
 */
package com.f5.rest.workers.authn;

import com.f5.rest.common.RestWorkerState;

public class RootPasswordWorkerState extends RestWorkerState {
    public String oldPassword;
    public String newPassword;
}
