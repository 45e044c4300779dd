/*
 * Collection state restricted to UsersState elements or subtypes, adding no members.
 */
package com.f5.rest.workers.authn.providers;

import com.f5.rest.workers.CollectionState;
import com.f5.rest.workers.authz.UsersState;

public class AuthProviderUsersCollectionState<T extends UsersState> extends CollectionState<T> {
}
