/*
 * Collection state restricted to UserGroupsState elements or subtypes, adding no members.
 */
package com.f5.rest.workers.authn.providers;

import com.f5.rest.workers.CollectionState;
import com.f5.rest.workers.authz.UserGroupsState;

public class AuthProviderUserGroupsCollectionState<T extends UserGroupsState> extends CollectionState<T> {
}
