/*
 * Record stored for each user. name is both its primary and natural key, password and
 * encryptedPassword are alternative forms, and oldPassword is used only to verify a change to the
 * caller's own password.
 */
package com.f5.rest.workers;

import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestWorkerState;
import com.f5.rest.common.RestWorkerStateNaturalKey;
import com.f5.rest.common.RestWorkerStatePrimaryKey;

import java.util.List;

public class UsersWorkerState extends RestWorkerState {
    @RestWorkerStateNaturalKey
    @RestWorkerStatePrimaryKey
    public String name;
    public String displayName;
    public String password;
    public String oldPassword;
    public String encryptedPassword;
    // TODO: add groupReferences of merged state (not client state)
    // to UsersState to cause GroupsResolver local cache to contain
    // sets of users for every group.  Then GroupsResolver can support
    // listing the groups a user belongs to.
    public List<RestReference> groupReferences;
}
