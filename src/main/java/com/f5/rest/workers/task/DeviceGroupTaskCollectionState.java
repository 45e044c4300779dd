/*
 * Collection state whose items are device group task items; it adds no members of its own.
 */
package com.f5.rest.workers.task;

import com.f5.rest.workers.CollectionState;

public
class DeviceGroupTaskCollectionState extends CollectionState<DeviceGroupTaskItemState> {
}
