/*
 * Collection wrapper holding the stored local user group records.
 */
package com.f5.rest.workers.authz;

import com.f5.rest.workers.CollectionState;

public class LocalUserGroupsCollectionState extends CollectionState<LocalUserGroupsState> {
}
