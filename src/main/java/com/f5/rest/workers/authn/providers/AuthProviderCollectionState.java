/*
 * Collection state whose items are AuthProviderState records; it adds no fields of its own.
 */
package com.f5.rest.workers.authn.providers;

import com.f5.rest.workers.CollectionState;

public class AuthProviderCollectionState extends CollectionState<AuthProviderState> {
}
