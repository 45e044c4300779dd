/*
 * Local user group record whose members arrive as userReferences and are kept as userNames.
 */
package com.f5.rest.workers.authz;

import com.f5.rest.common.RestReference;

import java.util.List;
import java.util.Set;

public class LocalUserGroupsState extends UserGroupsState {
    public String description;
    public List<RestReference> userReferences;
    public Set<String> userNames;
}
